// Stand-in for the host platform's user source manager: user sources defined in the settings.
//
// Settings (lists are comma-separated):
//   usersource.<name>.users                 the users of user source <name>
//   usersource.<name>.user.<user>.roles     the user's roles
//   usersource.<name>.user.<user>.email     the user's e-mail address(es)
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class UserSourceManager {

    private final Properties settings;

    public UserSourceManager(Properties settings) {
        this.settings = settings;
    }

    /** The named user source, or null when the settings define none of that name. */
    public UserSourceProfile getProfile(String name) {
        String users = settings.getProperty("usersource." + name + ".users");
        if (name == null || users == null) {
            return null;
        }
        List<User> list = new ArrayList<>();
        for (String username : split(users)) {
            String prefix = "usersource." + name + ".user." + username;
            List<ContactInfo> contacts = new ArrayList<>();
            for (String email : split(settings.getProperty(prefix + ".email", ""))) {
                contacts.add(new ContactInfo(ContactType.EMAIL.getContactType(), email));
            }
            list.add(new User(username, split(settings.getProperty(prefix + ".roles", "")), contacts));
        }
        return new UserSourceProfile(name, list);
    }

    private static List<String> split(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}

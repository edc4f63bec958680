// Stand-in for the host platform's UserSourceProfile: a named source of users.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.user.User;

import java.util.Collection;
import java.util.List;

public class UserSourceProfile {

    private final String name;
    private final List<User> users;

    public UserSourceProfile(String name, List<User> users) {
        this.name = name;
        this.users = List.copyOf(users);
    }

    public String getName() {
        return name;
    }

    public Collection<User> getUsers() {
        return users;
    }
}

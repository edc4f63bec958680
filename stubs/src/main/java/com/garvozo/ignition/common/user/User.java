// Stand-in for the host platform's User: a user of a user source, with roles and contact infos.
package com.garvozo.ignition.common.user;

import java.util.Collection;
import java.util.List;

public class User {

    private final Collection<String> roles;
    private final List<ContactInfo> contactInfo;

    public User(String username, Collection<String> roles, List<ContactInfo> contactInfo) {
        this.roles = List.copyOf(roles);
        this.contactInfo = List.copyOf(contactInfo);
    }

    public Collection<String> getRoles() {
        return roles;
    }

    public List<ContactInfo> getContactInfo() {
        return contactInfo;
    }
}

// Stand-in for the host platform's user contact types.
package com.garvozo.ignition.common.user;

public enum ContactType {
    EMAIL("email");

    private final String contactType;

    ContactType(String contactType) {
        this.contactType = contactType;
    }

    /** The type's name as contact infos hold it. */
    public String getContactType() {
        return contactType;
    }
}

// Stand-in for the host platform's ContactInfo: one way to reach a user, e.g. an e-mail address.
package com.garvozo.ignition.common.user;

public class ContactInfo {

    private final String contactType;
    private final String value;

    /** {@code contactType} is e.g. {@code ContactType.EMAIL.getContactType()}. */
    public ContactInfo(String contactType, String value) {
        this.contactType = contactType;
        this.value = value;
    }

    public String getContactType() {
        return contactType;
    }

    public String getValue() {
        return value;
    }
}

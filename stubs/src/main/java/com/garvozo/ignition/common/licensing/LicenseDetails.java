// Stand-in for the host platform's licence details: the named details an activated licence carries.
package com.garvozo.ignition.common.licensing;

public interface LicenseDetails {

    /** The detail value (e.g. of "edition"), or null. */
    String getLicenseDetail(String name);
}

// Stand-in for the host platform's module licence: the details an activated licence carries.
package com.garvozo.ignition.common.licensing;

import java.util.Map;

public final class ModuleLicense implements LicenseDetails {

    private final Map<String, String> details;

    public ModuleLicense(Map<String, String> details) {
        this.details = Map.copyOf(details);
    }

    /** The detail value, or null. */
    @Override
    public String getLicenseDetail(String name) {
        return details.get(name);
    }
}

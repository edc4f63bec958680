// Stand-in for the host platform's licence state. The stand-in host only ever creates the
// trial state of a gateway that was never activated: mode Trial and no module licence.
package com.garvozo.ignition.common.licensing;

public final class LicenseState {

    private final LicenseMode mode;
    private final ModuleLicense moduleLicense;

    private LicenseState(LicenseMode mode, ModuleLicense moduleLicense) {
        this.mode = mode;
        this.moduleLicense = moduleLicense;
    }

    /** The state of a gateway that was never activated. */
    public static LicenseState trial() {
        return new LicenseState(LicenseMode.Trial, null);
    }

    public LicenseMode getLicenseMode() {
        return mode;
    }

    /** The module's licence, null when the module is not licensed. */
    public ModuleLicense getModuleLicense() {
        return moduleLicense;
    }
}

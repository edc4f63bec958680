// Stand-in for the legacy editor's entry class: the host's licence state, which decides the preview watermark.
package com.reportmill.base;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;

public class ReportMill {
    /** The text drawn across previewed pages while the licence is not activated. */
    public static final String WATERMARK = "Trial";

    private static LicenseState licenseState;

    public static void setLicenseState(LicenseState state) {
        licenseState = state;
    }

    /** True unless the host's licence state is activated. */
    public static boolean isWatermarked() {
        return licenseState == null || licenseState.getLicenseMode() != LicenseMode.Activated;
    }
}

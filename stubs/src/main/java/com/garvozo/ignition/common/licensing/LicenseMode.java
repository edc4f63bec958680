// Stand-in for the host platform's licence modes.
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Trial,
    Activated,
    Invalid
}

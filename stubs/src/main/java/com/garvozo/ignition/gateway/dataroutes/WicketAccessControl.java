// Stand-in for the host's older route access rules: each section maps to the web permission it needs.
package com.garvozo.ignition.gateway.dataroutes;

public enum WicketAccessControl {
    STATUS_SECTION(PermissionType.READ);

    private final PermissionType permission;

    WicketAccessControl(PermissionType permission) {
        this.permission = permission;
    }

    public PermissionType getPermission() {
        return permission;
    }
}

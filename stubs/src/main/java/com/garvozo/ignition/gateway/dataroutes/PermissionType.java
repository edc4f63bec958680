// Stand-in for the host's web permission kinds; which ones a caller holds comes from the setting `web.permissions`.
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType {
    READ, WRITE
}

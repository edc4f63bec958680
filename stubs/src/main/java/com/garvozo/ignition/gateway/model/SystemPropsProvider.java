// Stand-in for the host platform's type of a module's system-properties set, as accepted by
// SystemPropsRegistry.
package com.garvozo.ignition.gateway.model;

public interface SystemPropsProvider {
}

// Stand-in for the host platform's redundancy manager. The stand-in gateway runs alone, so it is
// always the active node.
package com.garvozo.ignition.gateway.model;

public class RedundancyManager {

    public boolean isActive() {
        return true;
    }
}

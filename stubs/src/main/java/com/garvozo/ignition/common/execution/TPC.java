// Stand-in for the host platform's thread process context (TPC): remembers, per thread, which
// subsystem the current work runs for, and restores the earlier value on unset().
package com.garvozo.ignition.common.execution;

public final class TPC {

    private static final ThreadLocal<String> SYSTEM = new ThreadLocal<>();

    private TPC() {
    }

    public static TPCUnset setSystem(String system) {
        String previous = SYSTEM.get();
        SYSTEM.set(system);
        return new TPCUnset(previous);
    }

    public static final class TPCUnset {
        private final String previous;

        private TPCUnset(String previous) {
            this.previous = previous;
        }

        public void unset() {
            if (previous == null) {
                SYSTEM.remove();
            } else {
                SYSTEM.set(previous);
            }
        }
    }
}

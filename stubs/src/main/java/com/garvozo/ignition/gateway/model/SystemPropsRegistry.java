// Stand-in for the host platform's registry of modules' system-properties sets.
package com.garvozo.ignition.gateway.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SystemPropsRegistry {

    private static final List<SystemPropsProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private SystemPropsRegistry() {
    }

    public static void add(SystemPropsProvider props) {
        if (!PROVIDERS.contains(props)) {
            PROVIDERS.add(props);
        }
    }
}

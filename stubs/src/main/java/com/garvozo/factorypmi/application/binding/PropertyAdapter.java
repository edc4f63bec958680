// Stand-in for the Vision module's property adapter: what drives one property of one component (a binding).
package com.garvozo.factorypmi.application.binding;

import java.awt.Component;

public interface PropertyAdapter {
    Component getTarget();

    String getTargetProperty();

    void startup();

    void shutdown();
}

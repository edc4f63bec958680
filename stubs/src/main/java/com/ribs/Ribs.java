// Stand-in for the legacy toolkit's UI helper access: autosizing rules for components in an RJPanel.
package com.ribs;

import java.awt.Component;

import javax.swing.JComponent;

public class Ribs {
    private static final Helper HELPER = new Helper();

    /** The helper of a UI owner (one shared helper serves all owners). */
    public static Helper getHelper(Object owner) {
        return HELPER;
    }

    public static class Helper {

        /**
         * Sets how a component follows its RJPanel's resizing: "HHH,VVV", per axis the leading margin, the size
         * and the trailing margin, each '-' (fixed) or '~' (takes a share of the growth).
         */
        public void setAutosizing(Component component, String autosizing) {
            ((JComponent) component).putClientProperty(RJPanel.AUTOSIZING, autosizing);
            if (component.getParent() != null) {
                component.getParent().revalidate();
            }
        }
    }
}

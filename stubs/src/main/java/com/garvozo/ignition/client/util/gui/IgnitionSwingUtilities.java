// Stand-in for the host client's Swing helpers.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public final class IgnitionSwingUtilities {

    private IgnitionSwingUtilities() {
    }

    /** The borders nested from the outside in: the first is outermost. */
    public static Border compoundBorder(Border... borders) {
        Border result = null;
        for (int i = borders.length - 1; i >= 0; i--) {
            result = result == null ? borders[i] : BorderFactory.createCompoundBorder(borders[i], result);
        }
        return result;
    }

    /** The nearest ancestor of the component (or the component itself) of the class, or null. */
    public static <T> T getAncestorOfClass(Class<T> type, Component component) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }
}

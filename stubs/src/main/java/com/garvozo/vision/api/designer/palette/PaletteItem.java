// Stand-in for the Vision designer's palette item: something the user places on a window as a new component.
package com.garvozo.vision.api.designer.palette;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface PaletteItem {
    String getDisplayName();

    String getShortDescription();

    Icon getIcon();

    /** A new component to place on a window. */
    JComponent createComponent() throws Exception;
}

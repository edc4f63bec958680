// Stand-in for the Vision designer's palette group: a named, iconed list of palette items.
package com.garvozo.vision.api.designer.palette;

import java.util.List;
import javax.swing.Icon;

public interface PaletteItemGroup {
    String getName();

    Icon getIcon();

    List<PaletteItem> getPaletteItems();
}

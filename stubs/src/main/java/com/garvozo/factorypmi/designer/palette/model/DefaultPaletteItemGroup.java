// Stand-in for the Vision designer's palette group model: a named group with an icon and its items in order.
package com.garvozo.factorypmi.designer.palette.model;

import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class DefaultPaletteItemGroup implements PaletteItemGroup {
    private final String name;
    private Icon icon;
    private final List<PaletteItem> items = new ArrayList<>();

    public DefaultPaletteItemGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void addPaletteItem(PaletteItem item) {
        items.add(item);
    }

    @Override
    public List<PaletteItem> getPaletteItems() {
        return new ArrayList<>(items);
    }

    @Override
    public String toString() {
        return name;
    }
}

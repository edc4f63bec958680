// Stand-in for the host client's enum renderer: shows the bundle text "<prefix>.<constant name>" of each enum value
// (the value itself when no bundle holds that key).
package com.garvozo.ignition.client.util.gui.i18n;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LocalizedEnumListCellRenderer extends DefaultListCellRenderer {

    private final String prefix;

    public LocalizedEnumListCellRenderer(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        Object text = value;
        if (value instanceof Enum<?> e) {
            String key = prefix + "." + e.name();
            String localized = BundleUtil.i18n(key);
            text = localized.equals(key) ? e.toString() : localized;
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}

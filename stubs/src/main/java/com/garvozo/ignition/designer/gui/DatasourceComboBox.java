// Stand-in for the host designer's database chooser: a drop-down of the gateway's database
// connections; with the default entry, "" (shown "<default>") stands for the project's default.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.designer.HostDesignerContext;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DatasourceComboBox extends JPanel {

    private static final String DEFAULT_LABEL = "<default>";

    private final JComboBox<String> dropdown = new JComboBox<>();

    public DatasourceComboBox(boolean includeDefault) {
        super(new BorderLayout());
        if (includeDefault) {
            dropdown.addItem(DEFAULT_LABEL);
        }
        HostDesignerContext context = HostDesignerContext.current();
        if (context != null) {
            context.getDatasourceNames().forEach(dropdown::addItem);
        }
        add(dropdown, BorderLayout.CENTER);
    }

    public JComboBox<String> getDropdown() {
        return dropdown;
    }

    /** The chosen connection's name; "" for the default. */
    public String getSelectedDatasource() {
        Object item = dropdown.getSelectedItem();
        return item == null || DEFAULT_LABEL.equals(item) ? "" : item.toString();
    }

    /** Selects the named connection; an unknown name is added so it is kept. */
    public void setSelectedDatasource(String name) {
        if (name == null || name.isEmpty()) {
            if (dropdown.getItemCount() > 0 && DEFAULT_LABEL.equals(dropdown.getItemAt(0))) {
                dropdown.setSelectedIndex(0);
            }
            return;
        }
        for (int i = 0; i < dropdown.getItemCount(); i++) {
            if (dropdown.getItemAt(i).equalsIgnoreCase(name)) {
                dropdown.setSelectedIndex(i);
                return;
            }
        }
        dropdown.addItem(name);
        dropdown.setSelectedItem(name);
    }

    public void addItemListener(ItemListener listener) {
        dropdown.addItemListener(listener);
    }

    public void removeItemListener(ItemListener listener) {
        dropdown.removeItemListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dropdown.setEnabled(enabled);
    }
}

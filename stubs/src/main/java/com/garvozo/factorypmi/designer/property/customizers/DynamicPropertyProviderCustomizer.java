// Stand-in for the Vision designer's dynamic property customizer: adds and removes entries of a component's
// "dynamicProps" map (name, type, value) and writes the map back on commit.
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("rawtypes")
public class DynamicPropertyProviderCustomizer extends JPanel implements VisionCustomizer {
    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
        DynamicPropertyProviderCustomizer.class, "Custom Properties", "dynamic-props-customizer", null,
        "Add or remove custom properties of the component.", null);

    private static final Class<?>[] TYPES = {String.class, Integer.class, Long.class, Double.class, Boolean.class,
        java.util.Date.class, java.awt.Color.class, com.garvozo.ignition.common.Dataset.class};

    private Component component;
    private final TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>();
    private final List<String> removed = new ArrayList<>();
    private final Model model = new Model();
    private final JTable table = new JTable(model);

    public DynamicPropertyProviderCustomizer() {
        super(new BorderLayout());
    }

    @Override
    public void setObjects(List beans) {
        if (beans.size() != 1) {
            add(new JLabel("Select exactly one component."), BorderLayout.CENTER);
            return;
        }
        component = (Component) beans.get(0);
        try {
            for (Map.Entry<String, DynamicPropertyDescriptor> e : DynamicPropertyUtil.getDynamicProps(component).entrySet()) {
                DynamicPropertyDescriptor d = e.getValue();
                props.put(e.getKey(), new DynamicPropertyDescriptor(d.getName(), d.getDescription(), d.getPropertyType(), d.getValue()));
            }
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            component = null;
            add(new JLabel(e.getMessage()), BorderLayout.CENTER);
            return;
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addButton = new JButton("Add");
        JButton removeButton = new JButton("Remove");
        addButton.addActionListener(e -> addProperty());
        removeButton.addActionListener(e -> removeProperty(table.getSelectedRow()));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Adds a property; the value starts as the type's empty value (null for objects). */
    public void addProperty(String name, Class<?> type) {
        if (name == null || !name.matches("\\w+") || props.containsKey(name)
                || DynamicPropertyUtil.classHasProperty(component.getClass(), name)) {
            throw new IllegalArgumentException("Invalid or used property name: " + name);
        }
        Object init = null;
        if (type == String.class) {
            init = "";
        } else if (type == Boolean.class) {
            init = Boolean.FALSE;
        } else if (type == Integer.class) {
            init = 0;
        } else if (type == Long.class) {
            init = 0L;
        } else if (type == Double.class) {
            init = 0d;
        }
        props.put(name, new DynamicPropertyDescriptor(name, "", type, init));
        removed.remove(name);
        model.fireTableDataChanged();
    }

    private void addProperty() {
        JTextField name = new JTextField(12);
        JComboBox<Class<?>> type = new JComboBox<>(TYPES);
        JPanel p = new JPanel();
        p.add(name);
        p.add(type);
        if (JOptionPane.showConfirmDialog(this, p, "Add property", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            try {
                addProperty(name.getText(), (Class<?>) type.getSelectedItem());
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }

    private void removeProperty(int row) {
        if (row < 0) {
            return;
        }
        String name = new ArrayList<>(props.keySet()).get(row);
        try {
            DynamicPropertyUtil.checkRemovalLegality(component, name, null);
            props.remove(name);
            removed.add(name);
            model.fireTableDataChanged();
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    public TreeMap<String, DynamicPropertyDescriptor> getProperties() {
        return props;
    }

    @Override
    public boolean externalScroll() {
        return true;
    }

    @Override
    public boolean tryCommit() {
        if (component == null) {
            return false;
        }
        try {
            DynamicPropertyUtil.setDynamicProps(component, new TreeMap<>(props));
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, "Cannot set the properties: " + e);
            return false;
        }
        BindingRoot root = (BindingRoot) SwingUtilities.getAncestorOfClass(BindingRoot.class, component);
        if (root != null) {
            removed.forEach(name -> root.getInteractionController().removePropertyAdapter(component, name));
        }
        return true;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void setContext(DesignerContext context) {
    }

    @Override
    public void setOwner(JDialog owner) {
        owner.setTitle(VALUE_DESCRIPTOR.getName());
    }

    private class Model extends AbstractTableModel {
        public int getRowCount() { return props.size(); }
        public int getColumnCount() { return 3; }
        public String getColumnName(int c) { return new String[]{"Name", "Type", "Value"}[c]; }

        public Object getValueAt(int row, int col) {
            DynamicPropertyDescriptor d = new ArrayList<>(props.values()).get(row);
            return col == 0 ? d.getName() : col == 1 ? d.getPropertyType().getSimpleName() : d.getValue();
        }
    }
}

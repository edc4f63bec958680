/*
 * Edits a working copy of a report panel's dynamic properties in a two-column table of names and
 * type names, with toolbar actions to add and delete entries. Adds and deletes change only the
 * copied map and a list of removed names. After each change the table model rebuilds its sorted
 * row keys and gives the template a new data source built from the map. commitChanges then removes
 * the interaction adapter for each name deleted during the session, and getProperties hands the
 * edited map to the caller.
 */
package com.garvozo.factorypmi.plugins.reporting.customizers;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.plugins.reporting.components.ReportPanel;
import com.garvozo.factorypmi.plugins.reporting.components.report.DataSetDataSource;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.reportmill.base.RMDocument;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings({"unchecked"})
public class ReportPropertyEditor extends JPanel {

    ReportPanel rp;
    RMDocument editingTemplate;
    // Working copy keyed by property name; the table rows, the template's data source and
    // getProperties all read this one map.
    TreeMap<String, DynamicPropertyDescriptor> properties;
    // Names removed in this session and not re-added; commitChanges drops the property adapter for
    // each one.
    List<String> deletedProps;
    JTable table;
    PropertyTableModel model;

    public ReportPropertyEditor(ReportPanel rp, RMDocument editingTemplate) {
        super(new BorderLayout());
        this.rp = rp;
        this.editingTemplate = editingTemplate;
        properties = copyPropertyMap(rp.getDynamicProps());
        deletedProps = new ArrayList<>();
        initComponents();

    }

    // Shallow copy: the new TreeMap holds the same descriptor objects, so adding or removing keys
    // here leaves the panel's own map unchanged.
    private TreeMap<String, DynamicPropertyDescriptor> copyPropertyMap(TreeMap<String, DynamicPropertyDescriptor> map) {
        TreeMap<String, DynamicPropertyDescriptor> copy = new TreeMap<>();

        //don't do a clone
        copy.putAll(map);

        return copy;
    }

    // Removes each deleted name's property adapter through the panel's nearest BindingRoot
    // ancestor; if the panel has no such ancestor, nothing is removed.
    void commitChanges() {

        BindingRoot root = IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, rp);

        if (root != null) {
            for (String name : deletedProps) {
                root.getInteractionController().removePropertyAdapter(rp, name);
            }
        }

    }


    protected void doAdd() {
        NewPropertyPanel panel = new NewPropertyPanel();
        int ret = JOptionPane.showOptionDialog(this, panel, "Add new property", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

        if (ret == JOptionPane.OK_OPTION) {
            String name = panel.name.getText();
            Class type = (Class) panel.box.getSelectedItem();

            // The checks run in this order and only the first failure is reported, so a name
            // already in the working copy or already a bean property of the panel's class is
            // rejected before the empty and character checks.
            if (properties.containsKey(name) || DynamicPropertyUtil.classHasProperty(rp.getClass(), name)) {

                ErrorUtil.showError("Name '" + name + "' already in use.");
            } else if (name == null || name.isEmpty()) {
                ErrorUtil.showError("Please choose a name");
            } else if (!Pattern.matches("[\\w]*", name)) //check for special characters
            {
                ErrorUtil.showError("This name is invalid. Please use only letters and numbers.");
            } else {
                // The new descriptor starts at TypeUtilities' initial value for the chosen type;
                // update then refreshes the rows and the template's data source.
                properties.put(name, new DynamicPropertyDescriptor(name, "", type, TypeUtilities.getInitValueForClass(type)));
                model.update();
                // Re-adding a name deleted earlier in the session takes it off the pending
                // deletions, so commitChanges keeps its adapter.
                deletedProps.remove(name);
            }
        }

    }

    protected void doDelete() {
        int row = table.getSelectedRow();
        if (row != -1) {
            // No row sorter is set on the table, so the selected view row indexes the model's
            // sorted key list directly.
            String name = (String) model.getValueAt(row, 0);

            if (ErrorUtil.showConfirm(this, "Are you sure that you want to delete property '" + name + "'?", "Confirm Delete")) {
                try {
                    // Throws IllegalArgumentException when the property may not be removed; the
                    // message is shown, and the map and deletion list stay unchanged.
                    DynamicPropertyUtil.checkRemovalLegality(rp, name, null);
                    properties.remove(name);
                    deletedProps.add(name);
                    model.update();

                } catch (IllegalArgumentException ex) {
                    ErrorUtil.showError(ex.getMessage());
                }

            }

        }

    }

    protected void initComponents() {
        model = new PropertyTableModel();

        table = new JTable(model);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Dynamic Properties"), scrollPane.getBorder()));
        JToolBar tbar = new DefaultToolBar(SwingConstants.VERTICAL);
        Action add = new AbstractAction("Add", VectorIcons.get("add")) {

            public void actionPerformed(ActionEvent e) {

                doAdd();
            }
        };

        Action del = new AbstractAction("Delete", VectorIcons.get("delete")) {

            public void actionPerformed(ActionEvent e) {

                doDelete();
            }
        };

        tbar.add(add);
        tbar.add(del);

        add(scrollPane, BorderLayout.CENTER);
        add(tbar, BorderLayout.EAST);
    }

    class PropertyTableModel extends AbstractTableModel {

        List<String> orderedKeys;

        public PropertyTableModel() {
            update();
        }

        /**
         * Every add and delete goes through here: it rebuilds the sorted key list from the map,
         * tells the table that all data changed, and replaces the template's data source so it
         * matches the current property set.
         */
        void update() {
            orderedKeys = new ArrayList<>();
            orderedKeys.addAll(properties.keySet());
            Collections.sort(orderedKeys);
            this.fireTableDataChanged();
            editingTemplate.setDataSource(new DataSetDataSource(properties));

        }

        @Override
        public int getRowCount() {


            return orderedKeys.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int row, int col) {

            if (col == 0) {
                return orderedKeys.get(row);
            } else {
                // The type column shows the class's simple name, for example Integer rather than
                // java.lang.Integer.
                return properties.get(orderedKeys.get(row)).getPropertyType().getSimpleName();
            }

        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "Name";
            } else {
                return "Type";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    static class NewPropertyPanel extends JPanel {
        private static final Class[] classOptions = {Dataset.class, Integer.class, Long.class, Short.class, Float.class, Double.class, Boolean.class, String.class, Date.class};

        JComboBox box;
        JTextField name;

        public NewPropertyPanel() {
            // Three columns (a right-aligned label, a 5dlu gap, and a field at least 100dlu wide
            // that grows) and three rows (name, a 5dlu gap, type).
            FormLayout layout = new FormLayout("right:pref, 5dlu, " + "fill:max(pref;100dlu):grow(1)", "pref,5dlu, pref");
            CellConstraints cc = new CellConstraints();

            PanelBuilder builder = new PanelBuilder(layout, this);
            builder.setDefaultDialogBorder();

            box = new JComboBox(classOptions);
            box.setSelectedIndex(0);
            box.setRenderer(new Renderer());

            name = new JTextField(15);

            builder.addLabel("Name", cc.xy(1, 1));
            builder.addLabel("Type", cc.xy(1, 3));
            builder.add(name, cc.xy(3, 1));
            builder.add(box, cc.xy(3, 3));

            name.requestFocusInWindow();
        }

        /**
         * Shows each combo entry by its class's simple name instead of the Class.toString text.
         */
        class Renderer extends ComboListCellRenderer {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                setText(((Class) value).getSimpleName());

                return this;
            }
        }
    }

    // Returns the live working map, not a copy, so callers see and share every pending edit.
    public Map<String, DynamicPropertyDescriptor> getProperties() {
        return properties;
    }

}

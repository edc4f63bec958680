// Stand-in for the Vision designer's property sheet: a two-column table of one component's properties as its
// bean info lists them (hidden ones left out), editing values as text, choices for enumerated properties, and
// the property's own editor (double-click) where the bean info names one.
package com.garvozo.factorypmi.designer.property;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.vision.api.designer.beans.BeanInfoLookup;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class PropertySheet extends JPanel {
    private final Predicate<PropertyDescriptor> filter;
    private final List<PropertyDescriptor> rows = new ArrayList<>();
    private final Model model = new Model();
    private Object bean;

    private final JTable table = new JTable(model) {
        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            String[] names = enumNames(rows.get(row));
            if (names == null && isBoolean(rows.get(row))) {
                names = new String[]{"true", "false"};
            }
            return names != null ? new DefaultCellEditor(new JComboBox<>(names)) : super.getCellEditor(row, column);
        }
    };

    public PropertySheet(Predicate<PropertyDescriptor> filter) {
        super(new BorderLayout());
        this.filter = filter;
        add(new JScrollPane(table), BorderLayout.CENTER);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0 && rows.get(row).getPropertyEditorClass() != null) {
                    openEditor(rows.get(row));
                }
            }
        });
    }

    public Object getBean() {
        return bean;
    }

    public void setBean(Object bean) {
        this.bean = bean;
        rows.clear();
        if (bean != null) {
            PropertyDescriptor[] all = BeanInfoLookup.find(bean.getClass()).getPropertyDescriptors();
            for (PropertyDescriptor pd : all == null ? new PropertyDescriptor[0] : all) {
                if (!pd.isHidden() && pd.getReadMethod() != null && filter.test(pd)) {
                    rows.add(pd);
                }
            }
        }
        model.fireTableDataChanged();
    }

    public List<PropertyDescriptor> getProperties() {
        return new ArrayList<>(rows);
    }

    /** Sets a property from its text form (the enumerated name for choices). */
    public void setText(PropertyDescriptor pd, String text) throws Exception {
        Object value;
        String[] names = enumNames(pd);
        if (names != null) {
            Object[] en = (Object[]) pd.getValue("enumerationValues");
            int i = java.util.Arrays.asList(names).indexOf(text);
            value = i < 0 ? null : en[i * 3 + 1];
        } else {
            PropertyEditor editor = editorFor(pd);
            if (editor == null) {
                throw new IllegalArgumentException(pd.getDisplayName() + " cannot be edited as text");
            }
            editor.setAsText(text);
            value = editor.getValue();
        }
        pd.getWriteMethod().invoke(bean, value);
        model.fireTableDataChanged();
    }

    private void openEditor(PropertyDescriptor pd) {
        try {
            PropertyEditor editor = editorFor(pd);
            editor.setValue(pd.getReadMethod().invoke(bean));
            int answer = JOptionPane.showConfirmDialog(this, editor.getCustomEditor(), pd.getDisplayName(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer == JOptionPane.OK_OPTION && pd.getWriteMethod() != null) {
                pd.getWriteMethod().invoke(bean, editor.getValue());
                model.fireTableDataChanged();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Cannot edit " + pd.getDisplayName() + ": " + e);
        }
    }

    private PropertyEditor editorFor(PropertyDescriptor pd) {
        PropertyEditor editor = pd.getPropertyEditorClass() != null ? pd.createPropertyEditor(bean)
            : PropertyEditorManager.findEditor(pd.getPropertyType());
        if (editor instanceof ConfiguratorEditorSupport) {
            ((ConfiguratorEditorSupport) editor).init(pd);
        }
        return editor;
    }

    private static String[] enumNames(PropertyDescriptor pd) {
        Object[] en = (Object[]) pd.getValue("enumerationValues");
        if (en == null) {
            return null;
        }
        String[] names = new String[en.length / 3];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) en[i * 3];
        }
        return names;
    }

    private static boolean isBoolean(PropertyDescriptor pd) {
        return pd.getPropertyType() == boolean.class || pd.getPropertyType() == Boolean.class;
    }

    private String text(PropertyDescriptor pd) {
        try {
            Object value = pd.getReadMethod().invoke(bean);
            Object[] en = (Object[]) pd.getValue("enumerationValues");
            for (int i = 0; en != null && i < en.length; i += 3) {
                if (en[i + 1].equals(value)) {
                    return (String) en[i];
                }
            }
            PropertyEditor editor = pd.getPropertyEditorClass() == null ? editorFor(pd) : null;
            if (editor != null && value != null) {
                editor.setValue(value);
                return editor.getAsText();
            }
            return String.valueOf(value);
        } catch (Exception e) {
            return "?";
        }
    }

    private class Model extends AbstractTableModel {
        public int getRowCount() { return rows.size(); }
        public int getColumnCount() { return 2; }
        public String getColumnName(int c) { return c == 0 ? "Property" : "Value"; }

        public Object getValueAt(int row, int col) {
            PropertyDescriptor pd = rows.get(row);
            if (col == 0) {
                Object cat = pd.getValue(CommonBeanInfo.CATEGORY);
                return (cat == null ? "" : cat + " / ") + pd.getDisplayName();
            }
            return text(pd);
        }

        public boolean isCellEditable(int row, int col) {
            PropertyDescriptor pd = rows.get(row);
            return col == 1 && pd.getWriteMethod() != null && pd.getPropertyEditorClass() == null
                && (enumNames(pd) != null || editorFor(pd) != null);
        }

        public void setValueAt(Object value, int row, int col) {
            try {
                setText(rows.get(row), String.valueOf(value));
            } catch (Exception e) {
                JOptionPane.showMessageDialog(PropertySheet.this, "Invalid value: " + e.getMessage());
            }
        }
    }
}

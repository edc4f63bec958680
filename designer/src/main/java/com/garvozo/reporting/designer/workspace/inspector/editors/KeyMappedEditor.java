/*
 * Table cell editor for a key-mapped property: a text field plus a search button that opens a
 * DataKeyPopup for the property's shape. A key picked in the popup is converted by the property to
 * its relative form and written into the field, and editing is stopped so the table takes the
 * field text as the value.
 */
package com.garvozo.reporting.designer.workspace.inspector.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.inspector.AnnotatedProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * A custom editor for KeyMapped properties.
 *
 */
@SuppressWarnings("serial")
public class KeyMappedEditor extends AbstractCellEditor implements TableCellEditor {
    private final ReportingResourceEditor editor;
    private final AnnotatedProperty property;
    private final JPanel panel;
    private final JTextField field;

    public KeyMappedEditor(ReportingResourceEditor editor, AnnotatedProperty aProp) {
        this.editor = editor;
        this.property = aProp;

        field = new JTextField();
        field.setBorder(null);

        panel = new JPanel(new BorderLayout());
        panel.add(field, BorderLayout.CENTER);
        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);

        JideToolbarButton button = new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        button.setBackground(Color.WHITE);
        panel.add(button, BorderLayout.EAST);

        // The popup adds its own listener to the button, so this instance needs no field; its
        // onKeySelected runs later on the event queue.
        new DataKeyPopup(editor, aProp.getShape(), button) {
            @Override
            protected void onKeySelected(String s) {
                field.setText(property.getRelativeDataKey(s));
                // Ends the edit so the table stores the relative key without the user confirming
                // it.
                fireEditingStopped();
            }
        };
    }

    @Override
    public Object getCellEditorValue() {
        return field.getText();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {

        // A null cell value becomes an empty field rather than the text "null".
        field.setText(value == null ? "" : value.toString());
        return panel;
    }
}

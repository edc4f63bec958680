/*
 * Table cell editor and renderer for a number format string, pairing a borderless text field with
 * a button that opens a NumberFormatPopup. The popup hands a chosen pattern to setFormatString,
 * which fills the field and stops editing, so the table stores the field text.
 */
package com.garvozo.reporting.designer.workspace.inspector.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.table.FormatSetter;
import com.garvozo.ignition.designer.gui.table.NumberFormatPopup;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * A TableCell editor component that wraps a text field and a button to show the number formatting popup.
 */
@SuppressWarnings("serial")
public class NumberFormatEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, FormatSetter {


    private final JPanel panel;
    private final JTextField field = new JTextField();

    public NumberFormatEditor() {
        field.setBorder(null);

        JButton popup = new JideToolbarButton(VectorIcons.get("percent"), null);
        // Constructed with this editor as its FormatSetter and the button it opens from; no
        // reference to it is kept here.
        new NumberFormatPopup(this, popup);

        panel = new JPanel(new MigLayout("ins 0"));

        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);

        // The field takes the spare width, while the button is fixed at 18 by 18 pixels.
        panel.add(field, "push, grow");
        panel.add(popup, "w 18!, h 18!");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {


        // The renderer and editor paths fill the same field, so the panel shows whichever cell was
        // last rendered or edited.
        field.setText(TypeUtilities.toString(value));

        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

        field.setText(TypeUtilities.toString(value));

        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        return field.getText();
    }

    public void setFormatString(String format) {
        field.setText(format);
        // fireEditingStopped tells the table to read getCellEditorValue, which now holds the
        // popup's format.
        fireEditingStopped();
    }
}

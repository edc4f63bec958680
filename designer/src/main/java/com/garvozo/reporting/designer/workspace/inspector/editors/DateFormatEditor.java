/*
 * Table cell editor and renderer for a date format string: a borderless text field plus a calendar
 * button that opens a DateFormatPopup. The popup writes a chosen pattern back through
 * setFormatString, which ends editing so the table reads the field text as the new value.
 */
package com.garvozo.reporting.designer.workspace.inspector.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.table.DateFormatPopup;
import com.garvozo.ignition.designer.gui.table.FormatSetter;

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

@SuppressWarnings("serial")
public class DateFormatEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, FormatSetter {


    private final JPanel panel;
    private final JTextField field = new JTextField();
    private DateFormatPopup popup;

    public DateFormatEditor() {
        field.setBorder(null);

        final JButton popup = new JideToolbarButton(VectorIcons.get("calendar"), null);
        // The popup gets this editor as its FormatSetter and the button it opens from; no
        // reference to it is kept here.
        new DateFormatPopup(this, popup);

        panel = new JPanel(new MigLayout("ins 0"));

        panel.setOpaque(true);
        panel.setBackground(Color.WHITE);

        panel.add(field, "push, grow");
        panel.add(popup, "w 18!, h 18!");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {


        // Renderer and editor share the same panel and field, so each call just loads the cell
        // value into the field as text.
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
        // Stopping the edit makes the table commit getCellEditorValue, which is now the format
        // just set, without the user pressing Enter.
        fireEditingStopped();
    }
}

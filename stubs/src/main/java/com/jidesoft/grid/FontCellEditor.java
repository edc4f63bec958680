// Stand-in for JIDE's commercial com.jidesoft.grid: edits a font cell as text "family-STYLE-size" (java.awt.Font.decode).
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Font;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class FontCellEditor extends AbstractCellEditor implements TableCellEditor {
    /**
     * The editor is a plain text field that takes the text Font.decode reads, while JIDE's font
     * editor is a combo box whose popup is a font chooser.
     */
    private final JTextField field = new JTextField();

    public FontCellEditor() {
        field.addActionListener(e -> stopCellEditing());
    }

    /** Shows the given font (a java.awt.Font) in the editor. */
    public void setCellEditorValue(Object value) {
        field.setText(value instanceof Font font ? encode(font) : "");
    }

    /** The edited font. */
    @Override
    public Object getCellEditorValue() {
        return Font.decode(field.getText().trim());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        setCellEditorValue(value);
        return field;
    }

    private static String encode(Font font) {
        String style = switch (font.getStyle()) {
            case Font.BOLD -> "BOLD";
            case Font.ITALIC -> "ITALIC";
            case Font.BOLD | Font.ITALIC -> "BOLDITALIC";
            default -> "PLAIN";
        };
        return font.getFamily() + "-" + style + "-" + font.getSize();
    }
}

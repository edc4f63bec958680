// Stand-in for the host client's "do it on the next event-thread turn" helpers.
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.swing.JideSplitPane;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class Later {

    private Later() {
    }

    public static void setDividerLocation(JideSplitPane pane, int dividerIndex, int location) {
        SwingUtilities.invokeLater(() -> pane.setDividerLocation(dividerIndex, location));
    }

    /** Selects the row and scrolls to it, when the list has it. */
    public static void select(JList<?> list, int index) {
        SwingUtilities.invokeLater(() -> {
            if (index >= 0 && index < list.getModel().getSize()) {
                list.setSelectedIndex(index);
                list.ensureIndexIsVisible(index);
            }
        });
    }

    /** Selects the row and scrolls to it, when the table has it. */
    public static void select(JTable table, int row) {
        SwingUtilities.invokeLater(() -> {
            if (row >= 0 && row < table.getRowCount()) {
                table.getSelectionModel().setSelectionInterval(row, row);
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
            }
        });
    }

    public static void focus(JComponent component) {
        SwingUtilities.invokeLater(component::requestFocusInWindow);
    }

    public static void selectAll(JTextComponent field) {
        SwingUtilities.invokeLater(field::selectAll);
    }
}

// Stand-in for the host designer's copy/paste table model: copies the model's rows to the
// clipboard as tab-separated text (a header line of column names first) and pastes such text
// back as a dataset.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.navtree.model.NavTree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractCopyPasteableTableModel extends AbstractTableModel {

    private final Action copyAction = new AbstractAction("Copy", IconUtil.getIcon("copy")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            NavTree.clipboard().setContents(new StringSelection(toText(doCopy())), null);
        }
    };

    private final Action pasteAction = new AbstractAction("Paste", IconUtil.getIcon("paste")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                String text = (String) NavTree.clipboard().getData(DataFlavor.stringFlavor);
                Dataset ds = fromText(text);
                if (ds != null) {
                    doPaste(ds);
                }
            } catch (Exception ignored) {
                // nothing pasteable on the clipboard
            }
        }
    };

    /** The rows to copy. */
    public abstract Dataset doCopy();

    /** Takes pasted rows. */
    public abstract void doPaste(Dataset dataset);

    public Action getCopyAction() {
        return copyAction;
    }

    public Action getPasteAction() {
        return pasteAction;
    }

    public JPopupMenu getPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(copyAction);
        menu.add(pasteAction);
        return menu;
    }

    /** Binds Ctrl+C and Ctrl+V of the table to copy and paste. */
    public void updateActionMap(JTable table) {
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl C"), "copy");
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ctrl V"), "paste");
        table.getActionMap().put("copy", copyAction);
        table.getActionMap().put("paste", pasteAction);
    }

    private static String toText(Dataset ds) {
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < ds.getColumnCount(); c++) {
            sb.append(c > 0 ? "\t" : "").append(ds.getColumnName(c));
        }
        for (int r = 0; r < ds.getRowCount(); r++) {
            sb.append('\n');
            for (int c = 0; c < ds.getColumnCount(); c++) {
                Object v = ds.getValueAt(r, c);
                sb.append(c > 0 ? "\t" : "").append(v == null ? "" : v);
            }
        }
        return sb.toString();
    }

    private static Dataset fromText(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String[] lines = text.split("\r?\n");
        String[] header = lines[0].split("\t", -1);
        Class<?>[] types = new Class<?>[header.length];
        Arrays.fill(types, String.class);
        DatasetBuilder builder = DatasetBuilder.newBuilder().colNames(header).colTypes(types);
        for (int i = 1; i < lines.length; i++) {
            Object[] row = Arrays.copyOf(lines[i].split("\t", -1), header.length, Object[].class);
            builder.addRow(row);
        }
        return builder.build();
    }
}

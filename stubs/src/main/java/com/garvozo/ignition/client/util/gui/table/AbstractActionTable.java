// Stand-in for the host client's table with add / edit / delete actions in a tool bar beside it. Edit runs on a
// double click too; edit and delete are enabled while a row is selected (and isDeleteEnabled allows it).
package com.garvozo.ignition.client.util.gui.table;

import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public abstract class AbstractActionTable extends JPanel {

    protected final Action add = action("words.add", JideToolbarButton.ADD_ICON, () -> add());
    protected final Action edit = action("words.edit", JideToolbarButton.EDIT_ICON, () -> edit(selectedRow()));
    protected final Action delete = action("words.delete", JideToolbarButton.DELETE_ICON,
        () -> delete(selectedRow()));
    protected final JTable table;

    protected AbstractActionTable(TableModel model) {
        super(new BorderLayout());
        table = newTable(model);
        for (int c = 0; c < table.getColumnCount(); c++) {
            int width = getPreferredColumnWidth(c);
            if (width > 0) {
                table.getColumnModel().getColumn(c).setPreferredWidth(width);
            }
        }
        table.getSelectionModel().addListSelectionListener(e -> updateEnabled());
        table.getModel().addTableModelListener(e -> updateEnabled());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && edit.isEnabled()) {
                    edit(table.getSelectedRow());
                }
            }
        });
        JComponent toolbar = JideToolbarButton.newVerticalToolbar(getActions());
        add(toolbar, BorderLayout.WEST);
        add(new JScrollPane(table), BorderLayout.CENTER);
        updateEnabled();
    }

    /** The table over the model; subclasses may configure their own. */
    protected JTable newTable(TableModel model) {
        return new JTable(model);
    }

    /** The actions of the tool bar. */
    protected Action[] getActions() {
        return new Action[]{add, delete};
    }

    protected abstract void add();

    protected void edit(int row) {
    }

    protected abstract void delete(int row);

    /** Whether the selected row may be deleted. */
    protected boolean isDeleteEnabled(int row) {
        return row >= 0;
    }

    /** The preferred width of the column, or 0 for the table's default. */
    protected int getPreferredColumnWidth(int column) {
        return 0;
    }

    private int selectedRow() {
        return table.getSelectedRow();
    }

    private void updateEnabled() {
        int row = table.getSelectedRow();
        edit.setEnabled(row >= 0);
        delete.setEnabled(row >= 0 && isDeleteEnabled(row));
    }

    private static Action action(String key, Icon icon, Runnable run) {
        return new AbstractAction(BundleUtil.i18n(key), icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
    }
}

/*
 * A Swing panel showing an editable two-column table of tag path and data key alias rows, backed
 * by a list held in an inner table model. Toolbar actions add, delete and reorder rows, and a
 * selection listener enables delete, up and down to match the single selected row. A transfer
 * handler inserts dropped qualified paths or plain strings at the drop row, and the model's copy
 * and paste actions move rows through a Dataset. Callers load rows with setSelectedTags and read
 * them back with getSelectedTags, which hands out the model's own list reference.
 */
package com.garvozo.reporting.designer.workspace.data.queries.selectedtags;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.gui.AbstractCopyPasteableTableModel;
import com.garvozo.reporting.common.data.TagPathAliasObject;
import com.garvozo.rm.base.RMKey;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * A Panel that displays the selected tags & dataKeyAlias. The tag path can be
 * manually entered or dropped onto the panel.
 */
public class SelectedTagsPanel extends JPanel {

    private JTable selectedTable;
    private transient SelectedTagTableModel model;
    /**
     * Appends a placeholder row and selects it; that selection change runs the list listener,
     * which enables delete and the move actions.
     */
    private transient Action addAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            model.add("tag path", "data key alias");
            // The model has already fired the insert, so the row count includes the new row and
            // this index is its position.
            int index = selectedTable.getRowCount() - 1;
            selectedTable.getSelectionModel().setSelectionInterval(index, index);
        }
    };
    /**
     * Starts disabled and is only enabled by SelectedTagsListListener once a row is selected.
     */
    private transient Action deleteAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // deleteRow queues a reselection with invokeLater, so clearing here runs first and the
            // queued call then selects the row above the deleted one.
            model.deleteRow(selectedTable.getSelectedRow());
            selectedTable.clearSelection();
        }
    };
    private transient Action upAction = new BaseAction("Actions.Up", JideToolbarButton.MOVE_UP_ICON) {
        {
            setEnabled(false);
        }

        @SuppressWarnings("Duplicates")
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = selectedTable.getSelectedRow();
            model.moveUpRow(index);
            // Moves the selection with the row; the action is only enabled when index > 0, so
            // index - 1 is never negative.
            selectedTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
        }
    };
    private transient Action downAction = new BaseAction("Actions.Down", JideToolbarButton.MOVE_DOWN_ICON) {
        {
            setEnabled(false);
        }

        @SuppressWarnings("Duplicates")
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = selectedTable.getSelectedRow();
            model.moveDownRow(index);
            // Keeps the moved row selected; the listener disables this action on the last row, so
            // index + 1 stays in range.
            selectedTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
        }
    };

    public SelectedTagsPanel() {
        super(new MigLayout("ins 0"));

        add(HeaderLabel.forKey("reporting.Data.TagHist.SelectedTags"), "gapleft 5px, wrap");

        // table
        model = new SelectedTagTableModel(null);
        // The model starts with a null list; getRowCount reports 0 and the first add creates a
        // LinkedList.
        selectedTable = new JTable(model);
        // INSERT_ROWS makes the drop location's row an insertion index between rows, which the
        // transfer handler passes straight to the model's add methods.
        selectedTable.setDropMode(DropMode.INSERT_ROWS);
        selectedTable.setTransferHandler(new SelectedTagsTransferHandler());
        selectedTable.setFillsViewportHeight(true);
        selectedTable.setComponentPopupMenu(model.getPopupMenu());
        model.updateActionMap(selectedTable);
        selectedTable.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.SelectedTags.Desc"));

        ListSelectionModel selectionModel = selectedTable.getSelectionModel();
        selectionModel.addListSelectionListener(new SelectedTagsListListener());
        // Single selection lets getSelectedRow and getMinSelectionIndex both name the one row the
        // actions work on.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Table row
        add(new JScrollPane(selectedTable), "gapleft 9px, pushx, grow, spany 6");

        // actions for query
        add(new JideToolbarButton(addAction), "wrap");
        add(new JideToolbarButton(deleteAction), "wrap");
        add(new JideToolbarButton(upAction), "wrap");
        add(new JideToolbarButton(downAction), "wrap");
        add(new JideToolbarButton(model.getCopyAction()), "wrap");
        // The last button takes the leftover vertical space and aligns to the top, so the column
        // of buttons stays packed beside the table.
        add(new JideToolbarButton(model.getPasteAction()), "pushy, ay 0%");
    }

    public void dispose() {
        // Replaces the rows with an empty list and fires a data change, so the table shows no
        // rows.
        model.setSelectedTags(Collections.emptyList());
        selectedTable.setTransferHandler(null);
        selectedTable.removeAll();
        removeAll();
    }

    /**
     * Stores the given list itself, so later edits, inserts, deletes and moves in the table change
     * the caller's list.
     */
    public void setSelectedTags(List<TagPathAliasObject> tagList) {
        model.setSelectedTags(tagList);
    }

    /**
     * Returns null if no list was set and no row was ever added.
     */
    public List<TagPathAliasObject> getSelectedTags() {
        return model.getSelectedTags();
    }

    class SelectedTagsTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(TransferSupport support) {
            // Accepts a drop when either the qualified path flavor or plain text is offered.
            return support.isDataFlavorSupported(DataFlavor.stringFlavor) || support.isDataFlavorSupported(
                QualifiedPathTransferable.FLAVOR_RESULTS);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            try {
                Transferable transferable = support.getTransferable();
                // The cast holds because this handler is installed only on the JTable.
                JTable.DropLocation dropLocation = (JTable.DropLocation) support.getDropLocation();
                // Can equal the current row count, meaning the drop appends after the last row.
                int row = dropLocation.getRow();

                // drop of qualified paths
                if (transferable.isDataFlavorSupported(QualifiedPathTransferable.FLAVOR_RESULTS)) {
                    @SuppressWarnings("unchecked")
                    List<QualifiedPath> paths =
                        (List<QualifiedPath>) transferable.getTransferData(QualifiedPathTransferable.FLAVOR_RESULTS);
                    // An empty path list is reported as a failed import, and no table event is
                    // fired.
                    if (!paths.isEmpty()) {
                        model.add(paths, row);
                        return true;
                    } else {
                        return false;
                    }
                }
                // support for text flavor
                else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    String tagPathStr = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                    // The alias is derived from the dropped text itself, giving the new row a
                    // key-safe default.
                    String dataKeyAlias = RMKey.getSanitizedKey(tagPathStr);
                    // This overload clamps the row into the list's bounds before inserting.
                    model.add(tagPathStr, dataKeyAlias, row);
                    return true;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    class SelectedTagsListListener implements ListSelectionListener {

        @SuppressWarnings("Duplicates")
        @Override
        public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();

            // With single selection the minimum index is the selected row, or -1 when nothing is
            // selected.
            int index = lsm.getMinSelectionIndex();
            if (lsm.isSelectionEmpty()) {
                deleteAction.setEnabled(false);
                upAction.setEnabled(false);
                downAction.setEnabled(false);
            } else {
                deleteAction.setEnabled(true);
                // Example with three rows: selecting row 0 disables up and enables down; selecting
                // row 2 enables up and disables down.
                upAction.setEnabled(index > 0);
                downAction.setEnabled(index < model.getRowCount() - 1);
            }
        }
    }

    class SelectedTagTableModel
        extends AbstractCopyPasteableTableModel {

        /**
         * Null until the first add or setSelectedTags; getRowCount and getValueAt treat null as an
         * empty table.
         */
        private List<TagPathAliasObject> selectedTags;

        public SelectedTagTableModel(List<TagPathAliasObject> selectedTags) {
            this.selectedTags = selectedTags;
        }

        public List<TagPathAliasObject> getSelectedTags() {
            return selectedTags;
        }

        public void setSelectedTags(List<TagPathAliasObject> selectedTags) {
            this.selectedTags = selectedTags;
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            if (selectedTags == null) {
                return 0;
            }

            return selectedTags.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return BundleUtil.i18n("reporting.Data.TagHist.TagPath");
                case 1:
                    return BundleUtil.i18n("reporting.Data.TagHist.DataKeyAlias");
                default:
                    return null;
            }
        }

        /**
         * Builds a two-string-column Dataset with one row per tag, reading values through
         * getValueAt.
         */
        public Dataset doCopy() {
            DatasetBuilder builder = DatasetBuilder.newBuilder();
            builder.colTypes(String.class, String.class).colNames("Tag Path", "Data Key Alias");
            for (int i = 0; i < getRowCount(); i++) {
                builder.addRow(getValueAt(i, 0), getValueAt(i, 1));
            }
            return builder.build();
        }

        public void doPaste(Dataset ds) {
            // Clears the existing rows instead of merging; the first add below then creates a new
            // LinkedList.
            selectedTags = null;
            selectedTable.clearSelection();

            for (int i = 0; i < ds.getRowCount(); i++) {
                // Each pasted row is read as two strings, tag path then alias, and appended in
                // dataset order.
                add((String) ds.getValueAt(i, 0), (String) ds.getValueAt(i, 1));
            }

            // A full data change follows the per-row insert events so the table resyncs after the
            // list was replaced.
            fireTableDataChanged();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range rows return null rather than throwing.
            if (selectedTags == null || rowIndex < 0 || rowIndex >= selectedTags.size()) {
                return null;
            }

            TagPathAliasObject tagPathAliasObject = selectedTags.get(rowIndex);
            if (columnIndex == 0) {
                return tagPathAliasObject.getTagPath();
            } else {
                // Any column other than 0 reads the alias.
                return tagPathAliasObject.getDataKeyAlias();
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Both columns can be edited in place; edits go through setValueAt.
            return true;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            TagPathAliasObject tagPathAliasObject = selectedTags.get(rowIndex);
            if (columnIndex == 0) {
                tagPathAliasObject.setTagPath(value.toString());
            } else {
                tagPathAliasObject.setDataKeyAlias(value.toString());
            }

            // Writes back the same object that was just changed in place.
            selectedTags.set(rowIndex, tagPathAliasObject);
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        // Create tag path object and add
        public void add(String tagPath, String dataKeyAlias) {
            if (selectedTags == null) {
                selectedTags = new LinkedList<>();
            }

            // Passing the current size makes the overload below append at the end.
            add(tagPath, dataKeyAlias, selectedTags.size());
        }

        // Create tag path object and add at the specified index
        public void add(String tagPath, String dataKeyAlias, int index) {
            TagPathAliasObject tagPathAliasObject = new TagPathAliasObject(tagPath, dataKeyAlias);
            if (selectedTags == null) {
                selectedTags = new LinkedList<>();
            }

            // Clamps the insertion point: index -1 becomes 0, and index 10 with 3 rows becomes 3.
            int row = Math.max(index, 0);
            if (row > selectedTags.size()) {
                row = selectedTags.size();
            }
            selectedTags.add(row, tagPathAliasObject);

            fireTableRowsInserted(row, row);
        }

        // inserts a list of rows at specified index,
        // effectively pushing other rows down.
        public void add(@Nonnull List<QualifiedPath> paths, int start) {
            if (selectedTags == null) {
                selectedTags = new LinkedList<>();
            }

            int index = start;
            // The inserted range is inclusive: start 2 with three paths fires rows 2 through 4.
            int end = start + paths.size() - 1;

            for (QualifiedPath path : paths) {
                // Each path is wrapped in its own TagPathAliasObject, and each insert pushes later
                // rows down by one.
                selectedTags.add(index, new TagPathAliasObject(path));
                index++;
            }

            fireTableRowsInserted(start, end);
        }

        public void deleteRow(int rowIndex) {
            // Only valid indexes remove a row.
            if (selectedTags != null && rowIndex >= 0 && rowIndex < selectedTags.size()) {
                selectedTags.remove(rowIndex);

                // The row count is read after the removal, so deleting the last remaining row
                // skips reselection.
                if (selectedTable != null && selectedTable.getModel().getRowCount() > 0) {
                    // Deferred so the selection lands after the delete event and after the delete
                    // action's clearSelection.
                    SwingUtilities.invokeLater(() -> {
                        // Example: deleting row 3 selects row 2; deleting row 0 selects the new
                        // row 0.
                        int newIndex = Math.max(rowIndex - 1, 0);
                        selectedTable.setRowSelectionInterval(newIndex, newIndex);
                    });
                }
            }

            // Fired whether or not the guard above removed a row.
            fireTableRowsDeleted(rowIndex, rowIndex);
        }

        public void moveUpRow(int rowIndex) {
            if (selectedTags != null && rowIndex > 0 && rowIndex < selectedTags.size()) {
                // Swaps with the row above, so row 2 becomes row 1 and row 1 becomes row 2.
                Collections.swap(selectedTags, rowIndex - 1, rowIndex);
            }

            // Repaints both swapped rows.
            fireTableRowsUpdated(rowIndex - 1, rowIndex);
        }

        public void moveDownRow(int rowIndex) {
            // The last row has nothing below it, so it is never swapped.
            if (selectedTags != null && rowIndex >= 0 && rowIndex < selectedTags.size() - 1) {
                Collections.swap(selectedTags, rowIndex, rowIndex + 1);
            }

            fireTableRowsUpdated(rowIndex, rowIndex + 1);
        }
    }
}

// Stand-in for the host designer's property table drop listener: a drop on a row of a property
// table hands that row's property and the dropped data to importData.
package com.garvozo.ignition.designer.gui.table;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

public abstract class AbstractPropertyTableDropTargetListener extends DropTargetAdapter {

    protected final PropertyTable propertyTable;

    protected AbstractPropertyTableDropTargetListener(PropertyTable propertyTable) {
        this.propertyTable = propertyTable;
    }

    /** The flavor a drop must carry. */
    protected abstract DataFlavor getExpectedDataFlavor();

    /** Takes the dropped data for the property at the row; true when it was used. */
    protected abstract boolean importData(Property property, int row, Transferable t, DropTargetDropEvent event);

    @Override
    public void dragOver(DropTargetDragEvent e) {
        int row = propertyTable.rowAtPoint(e.getLocation());
        if (row >= 0 && e.isDataFlavorSupported(getExpectedDataFlavor())) {
            e.acceptDrag(DnDConstants.ACTION_LINK);
        } else {
            e.rejectDrag();
        }
    }

    @Override
    public void drop(DropTargetDropEvent e) {
        int row = propertyTable.rowAtPoint(e.getLocation());
        if (row < 0 || !e.isDataFlavorSupported(getExpectedDataFlavor())) {
            e.rejectDrop();
            return;
        }
        e.acceptDrop(DnDConstants.ACTION_LINK);
        Property property = propertyTable.getPropertyTableModel().getPropertyAt(propertyTable.getActualRowAt(row));
        boolean done = property != null && importData(property, row, e.getTransferable(), e);
        e.dropComplete(done);
    }
}

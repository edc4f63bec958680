// Stand-in for the host client's transferable that offers the flavors of several transferables at once.
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiplexedTransferable implements Transferable {

    private final Transferable[] transferables;

    public MultiplexedTransferable(Transferable[] transferables) {
        this.transferables = transferables.clone();
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> flavors = new ArrayList<>();
        for (Transferable t : transferables) {
            for (DataFlavor f : t.getTransferDataFlavors()) {
                if (!flavors.contains(f)) {
                    flavors.add(f);
                }
            }
        }
        return flavors.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (Transferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }

    /** The data of the first transferable that supports the flavor. */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        for (Transferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return t.getTransferData(flavor);
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }
}

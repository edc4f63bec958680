package com.garvozo.reporting.common.reportingdnd;

import com.garvozo.snap.data.Entity;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A data key dragged from the designer's key browser: offered as text (the key path, e.g. "@orders.amount@"), and
 * in this JVM as the transferable itself, which also carries the data entity the key belongs to.
 */
public class DataKeyTransferable implements Transferable {

    public static final DataFlavor FLAVOR = new DataFlavor(DataKeyTransferable.class, "Report data key");

    private final String keyPath;
    private final Entity entity;

    public DataKeyTransferable(String keyPath, Entity entity) {
        this.keyPath = keyPath;
        this.entity = entity;
    }

    public String getKeyPath() {
        return keyPath;
    }

    /** The entity of the dragged key's data, or null. */
    public Entity getEntity() {
        return entity;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DataFlavor.stringFlavor, FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.stringFlavor.equals(flavor) || FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (DataFlavor.stringFlavor.equals(flavor)) {
            return keyPath;
        }
        if (FLAVOR.equals(flavor)) {
            return this;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}

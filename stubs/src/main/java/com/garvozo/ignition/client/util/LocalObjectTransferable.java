// Stand-in for the host client's in-process transferable: hands the object itself over a drag or a paste
// within the same program, under a flavor of the object's class.
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class LocalObjectTransferable implements Transferable {

    private final Object object;
    private final DataFlavor flavor;

    public LocalObjectTransferable(Object object) {
        this.object = object;
        this.flavor = flavorForClass(object.getClass());
    }

    /** The flavor under which objects of the class travel; equal flavors for the same class. */
    public static DataFlavor flavorForClass(Class<?> type) {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + type.getName() + "\"", null,
                type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor f) {
        return flavor.equals(f);
    }

    @Override
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(f)) {
            throw new UnsupportedFlavorException(f);
        }
        return object;
    }
}

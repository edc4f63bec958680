// Stand-in for the report engine's editor clipboard: copied shapes travel as archive XML under their own flavor.
package com.garvozo.rm.editor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class RMEditorClipboard {
    /** Shapes copied in the editor: archive XML of a group holding them, as a String. */
    public static final DataFlavor RMDataFlavor = new DataFlavor("application/x-report-shapes; class=java.lang.String", "Report Shapes");
    public static final DataFlavor[] SUPPORTED_FLAVORS = {RMDataFlavor, DataFlavor.stringFlavor};

    static class ShapesTransferable implements Transferable {
        private final String xml;

        ShapesTransferable(String xml) {
            this.xml = xml;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {RMDataFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return RMDataFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return xml;
        }
    }
}

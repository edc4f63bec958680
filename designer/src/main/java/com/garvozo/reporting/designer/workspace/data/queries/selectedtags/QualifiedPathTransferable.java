/*
 * Carries a list of QualifiedPath values through Swing data transfer in two forms. The list itself
 * goes under a JVM-local object flavor, and a newline-joined string of each path's toString() goes
 * under the standard string flavor.
 */
package com.garvozo.reporting.designer.workspace.data.queries.selectedtags;

import com.garvozo.ignition.common.QualifiedPath;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * History tags dragged from the tag browser into a tag query: the list of their paths in this JVM, and the paths as
 * text, one a line, elsewhere.
 */
public class QualifiedPathTransferable implements Transferable {

    /**
     * A JVM-local MIME type carries the object only within this JVM. The class parameter makes the
     * representation class java.util.List.
     */
    public static final DataFlavor FLAVOR_RESULTS = new DataFlavor(
        DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Qualified tag paths");

    private final List<QualifiedPath> paths;

    public QualifiedPathTransferable(List<QualifiedPath> paths) {
        this.paths = paths;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{FLAVOR_RESULTS, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR_RESULTS.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (FLAVOR_RESULTS.equals(flavor)) {
            // The constructor's list is handed out as-is, so sender and receiver share one list.
            return paths;
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            // Example: paths a and b give "a\nb", with no trailing newline. An empty list gives
            // "".
            return paths.stream().map(QualifiedPath::toString).collect(Collectors.joining("\n"));
        }
        throw new UnsupportedFlavorException(flavor);
    }
}

// Stand-in for the host client's clipboard helpers over the system clipboard.
package com.garvozo.ignition.client.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public final class ClipboardUtil {

    private ClipboardUtil() {
    }

    public static void doCopyTransferableToClipboard(Transferable transferable) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(transferable, null);
    }

    /** The clipboard's text, or null when it holds none. */
    public static String doPasteTransferableFromClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                return (String) clipboard.getData(DataFlavor.stringFlavor);
            }
        } catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
            // the clipboard changed or is busy: nothing to paste
        }
        return null;
    }
}

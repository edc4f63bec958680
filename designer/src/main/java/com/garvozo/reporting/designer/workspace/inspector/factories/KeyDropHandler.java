/*
 * Lets text be dropped onto a component. Any text flavor is accepted; the data is read as a plain
 * string, passed through RMStringUtils.delete with "@", and handed to keyDropped. Nothing can be
 * dragged out of the component. keyDropped puts the string into a text component and throws
 * IllegalStateException for any other kind, so other components need a subclass override.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.rm.base.RMStringUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

public class KeyDropHandler extends TransferHandler {
    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        for (DataFlavor f : transferFlavors) {
            if (f.isFlavorTextType())
                return true;
        }
        return false;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return NONE;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {
        try {
            String keyDropped = (String)t.getTransferData(DataFlavor.stringFlavor);
            keyDropped = RMStringUtils.delete(keyDropped, "@");
            keyDropped(comp, keyDropped);
            return true;
        } catch (IOException | UnsupportedFlavorException e) {
            return false;
        }
    }

    protected void keyDropped(JComponent comp, String key) {
        if(comp instanceof JTextComponent){
            ((JTextComponent) comp).setText(key);
            return;
        }
        throw new IllegalStateException(String.format("keyDropped() not implemented for a %s.", comp.getClass()));
    }
}

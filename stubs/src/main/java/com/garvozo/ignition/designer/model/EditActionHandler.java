// Stand-in for the host designer's edit action handler: what the Edit menu's cut, copy, paste and
// delete act on.
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeListener;

public interface EditActionHandler {

    boolean canDelete();

    boolean canCopy();

    boolean canPaste(Clipboard clipboard);

    /** The copied data for the clipboard; null when the handler put it there itself. */
    Transferable doCopy();

    Transferable doCut();

    void doDelete();

    void doPaste(Transferable contents);

    /** Told when the can* answers may have changed. */
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}

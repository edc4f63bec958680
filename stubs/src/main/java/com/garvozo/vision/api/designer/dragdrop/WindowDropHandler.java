// Stand-in for the Vision designer's window drop handler: a module registers one through
// VisionDesignerInterface.addWindowDropHandler; the window workspace asks it about drags over its window and
// hands it the drops it accepts.
package com.garvozo.vision.api.designer.dragdrop;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import javax.swing.JComponent;

public interface WindowDropHandler {
    void init(WindowWorkspace workspace);

    DropTargetComponentType getDropTargetComponentType();

    DropReaction testDrop(DropTargetEvent e);

    boolean handleDrop(JComponent droppedOn, DropTargetDropEvent e);
}

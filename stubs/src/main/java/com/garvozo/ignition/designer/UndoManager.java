// Stand-in for the host designer's undo manager: the Edit menu's Undo and Redo go to the undo
// context an editor selected last.
package com.garvozo.ignition.designer;

import com.garvozo.ignition.designer.model.UndoDelegateContext;

public final class UndoManager {

    private static final UndoManager INSTANCE = new UndoManager();

    private UndoDelegateContext selected;

    private UndoManager() {
    }

    public static UndoManager getInstance() {
        return INSTANCE;
    }

    public void setSelectedContext(UndoDelegateContext context) {
        selected = context;
    }

    /** Forgets the context; when it was the selected one, nothing is selected any more. */
    public void destroyContext(UndoDelegateContext context) {
        if (selected == context) {
            selected = null;
        }
    }

    public void undo() {
        if (selected != null && selected.canUndo()) {
            selected.undo();
        }
    }

    public void redo() {
        if (selected != null && selected.canRedo()) {
            selected.redo();
        }
    }
}

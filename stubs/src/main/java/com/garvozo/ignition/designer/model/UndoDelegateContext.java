// Stand-in for the host designer's undo context: an editor's undo history that the Edit menu's
// Undo and Redo act on while the editor is selected (see UndoManager).
package com.garvozo.ignition.designer.model;

public interface UndoDelegateContext {

    boolean canUndo();

    boolean canRedo();

    void undo();

    void redo();

    String getUndoDescription();

    String getRedoDescription();
}

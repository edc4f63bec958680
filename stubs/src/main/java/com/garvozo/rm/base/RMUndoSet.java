// Stand-in for the report engine's undo step: a title and the document's archived state before (or after) it.
package com.garvozo.rm.base;

public class RMUndoSet {
    private final String title;
    final byte[] state;

    RMUndoSet(String title, byte[] state) {
        this.title = title;
        this.state = state;
    }

    public String getTitle() { return title; }
    public String getFullUndoTitle() { return "Undo " + title; }
    public String getFullRedoTitle() { return "Redo " + title; }
}

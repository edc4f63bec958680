// Stand-in for the report engine's undoer: keeps archived snapshots of a document taken before each change, and
// puts the document back to them.
package com.garvozo.rm.base;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import com.garvozo.rm.archiver.RMArchiver;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMShape;

public class RMUndoer {
    private static final int MAX = 50;

    private final RMDocument document;
    private final Deque<RMUndoSet> undos = new ArrayDeque<>();
    private final Deque<RMUndoSet> redos = new ArrayDeque<>();
    private final EventListenerList listeners = new EventListenerList();

    /** An undoer with nothing to undo and no document. */
    public RMUndoer() {
        this(null);
    }

    public RMUndoer(RMDocument document) {
        this.document = document;
    }

    /** Records the document as it is now, to be put back by undo; call before a change. */
    public void saveUndoState(String title) {
        if (document == null) {
            return;
        }
        undos.push(new RMUndoSet(title, new RMArchiver().writeObject(document)));
        while (undos.size() > MAX) {
            undos.removeLast();
        }
        redos.clear();
        fireChanged();
    }

    public boolean hasUndos() { return !undos.isEmpty(); }
    public boolean hasRedos() { return !redos.isEmpty(); }
    public RMUndoSet getUndoSetLast() { return undos.peek(); }
    public RMUndoSet getRedoSetLast() { return redos.peek(); }

    public void undo() {
        if (hasUndos()) {
            RMUndoSet set = undos.pop();
            redos.push(new RMUndoSet(set.getTitle(), new RMArchiver().writeObject(document)));
            restore(set.state);
        }
    }

    public void redo() {
        if (hasRedos()) {
            RMUndoSet set = redos.pop();
            undos.push(new RMUndoSet(set.getTitle(), new RMArchiver().writeObject(document)));
            restore(set.state);
        }
    }

    private void restore(byte[] state) {
        RMDocument saved = (RMDocument) new RMArchiver().readObject(state);
        document.removeChildren();
        document.setSize(saved.getWidth(), saved.getHeight());
        for (RMShape page : saved.getPages()) {
            document.addChild(page);
        }
        fireChanged();
    }

    public void addChangeListener(ChangeListener l) { listeners.add(ChangeListener.class, l); }
    public void removeChangeListener(ChangeListener l) { listeners.remove(ChangeListener.class, l); }

    private void fireChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }
}

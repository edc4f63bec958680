// Stand-in for the host designer's edit action handler base: nothing is possible until a subclass
// says so; change listeners are kept here.
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractEditActionHandler implements EditActionHandler {

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return false;
    }

    @Override
    public Transferable doCopy() {
        return null;
    }

    @Override
    public Transferable doCut() {
        return null;
    }

    @Override
    public void doDelete() {
    }

    @Override
    public void doPaste(Transferable contents) {
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireChangeEvent() {
        ChangeEvent event = new ChangeEvent(this);
        listeners.forEach(l -> l.stateChanged(event));
    }
}

// Stand-in for the report engine's base object: a bean with property change support (shapes and nested parts).
package com.garvozo.rm.base;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class RMObject implements Cloneable {
    private transient PropertyChangeSupport changes;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support().addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        support().addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support().removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        support().removePropertyChangeListener(name, listener);
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (changes != null) {
            changes.firePropertyChange(name, oldValue, newValue);
        }
    }

    private PropertyChangeSupport support() {
        if (changes == null) {
            changes = new PropertyChangeSupport(this);
        }
        return changes;
    }

    /** A copy without this object's listeners. */
    @Override
    public RMObject clone() {
        try {
            RMObject copy = (RMObject) super.clone();
            copy.changes = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

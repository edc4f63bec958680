package com.garvozo.reporting.designer.api;

import com.garvozo.reporting.common.resource.DataSourceConfigObject;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.LayoutManager;

/**
 * The editor of one data source's configuration in the Data tab. A change event tells the Data tab to take
 * {@link #getConfigObject()} into the report and refresh the data source list.
 */
public abstract class DataSourceConfigPanel extends JPanel {

    protected DataSourceConfigPanel(LayoutManager layout) {
        super(layout);
    }

    /** The configuration as now edited, as a new object. */
    public abstract DataSourceConfigObject getConfigObject();

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    /** Releases what the panel holds when it is closed; nothing by default. */
    public void dispose() {
    }
}

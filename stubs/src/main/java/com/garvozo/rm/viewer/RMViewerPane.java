// Stand-in for the report engine's viewer pane: a viewer in a scroll pane, with an optional top toolbar; passes the
// viewer's "ZoomFactor" and "Content" changes on to its own listeners.
package com.garvozo.rm.viewer;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.garvozo.snap.swing.SwingOwner;

public class RMViewerPane {
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private RMViewer viewer;
    private JPanel ui;

    public RMViewer getViewer() {
        if (viewer == null) {
            viewer = createViewer();
            viewer.addPropertyChangeListener(e -> {
                if ("ZoomFactor".equals(e.getPropertyName()) || "Content".equals(e.getPropertyName())) {
                    changes.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
                }
            });
        }
        return viewer;
    }

    protected RMViewer createViewer() {
        return new RMViewer();
    }

    /** The toolbar above the viewer, or null for none. */
    public SwingOwner createTopToolBar() {
        return null;
    }

    public JComponent getUI() {
        if (ui == null) {
            ui = new JPanel(new BorderLayout());
            JScrollPane scroll = new JScrollPane(getViewer());
            scroll.getVerticalScrollBar().setUnitIncrement(16);
            ui.add(scroll, BorderLayout.CENTER);
            SwingOwner bar = createTopToolBar();
            if (bar != null) {
                ui.add(bar.getUI(), BorderLayout.NORTH);
            }
        }
        return ui;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) { changes.addPropertyChangeListener(l); }
    public void removePropertyChangeListener(PropertyChangeListener l) { changes.removePropertyChangeListener(l); }
}

// Stand-in for the engine toolkit's Swing owner: an object that builds and keeps one Swing component, its UI.
package com.garvozo.snap.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SwingOwner {
    private JComponent ui;

    /** The UI, created on first call. */
    public JComponent getUI() {
        if (ui == null) {
            ui = createUI();
        }
        return ui;
    }

    /** Creates the UI; subclasses override. */
    protected JComponent createUI() {
        return new JPanel();
    }
}

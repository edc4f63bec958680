// Stand-in for the legacy editor's welcome panel: the parent for dialogs while no editor is shown.
package com.reportmill;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class Welcome {
    private static Welcome shared;
    private JComponent ui;

    public static synchronized Welcome getShared() {
        if (shared == null) {
            shared = new Welcome();
        }
        return shared;
    }

    public JComponent getUI() {
        if (ui == null) {
            ui = new JLabel("Open or create a report template", SwingConstants.CENTER);
        }
        return ui;
    }
}

// Stand-in for the host client's two-column form: a label column and a growing field column.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class MigFormPanel extends JPanel {

    /** Layout constraints of each appended label. */
    protected String defaultLabelMig = "";

    protected MigFormPanel() {
        super(new MigLayout("", "[][grow,fill]"));
    }

    public void append(String label, JComponent field) {
        append(label, field, "");
    }

    public void append(String label, JComponent field, String fieldConstraints) {
        add(new JLabel(label), defaultLabelMig);
        add(field, fieldConstraints.isEmpty() ? "wrap" : fieldConstraints + ", wrap");
    }
}

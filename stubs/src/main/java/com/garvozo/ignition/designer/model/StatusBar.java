// Stand-in for the host designer's status bar: a row at the bottom of the window showing a
// message on the left and the displays modules add on the right.
package com.garvozo.ignition.designer.model;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel {

    private final JLabel message = new JLabel(" ");
    private final JPanel displays = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));

    public StatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        add(message, BorderLayout.CENTER);
        add(displays, BorderLayout.EAST);
    }

    public void setMessage(String text) {
        message.setText(text == null || text.isEmpty() ? " " : text);
    }

    public void addDisplay(Component display) {
        if (display.getParent() != displays) {
            displays.add(display);
            displays.revalidate();
        }
    }

    public void removeDisplay(Component display) {
        displays.remove(display);
        displays.revalidate();
        displays.repaint();
    }
}

// Stand-in for the host client's wrapper that puts a close button at the top right of a component.
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CloseButtonWrapper extends JPanel {

    public CloseButtonWrapper(JComponent content, Insets buttonInsets, ActionListener onClose) {
        super(new BorderLayout());
        JButton close = new JButton("\u00d7");
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.addActionListener(onClose);
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        bar.setOpaque(false);
        bar.setBorder(BorderFactory.createEmptyBorder(buttonInsets.top, buttonInsets.left, buttonInsets.bottom,
            buttonInsets.right));
        bar.add(close);
        add(bar, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }
}

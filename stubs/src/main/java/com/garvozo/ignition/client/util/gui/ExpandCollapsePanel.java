// Stand-in for the host client's expandable section: a title toggle above a content panel that starts collapsed.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ExpandCollapsePanel extends JPanel {

    public ExpandCollapsePanel(JComponent content, String title) {
        super(new BorderLayout());
        JToggleButton toggle = new JToggleButton(title);
        toggle.setHorizontalAlignment(JToggleButton.LEADING);
        content.setVisible(false);
        toggle.addItemListener(e -> {
            content.setVisible(toggle.isSelected());
            revalidate();
            repaint();
        });
        add(toggle, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }
}

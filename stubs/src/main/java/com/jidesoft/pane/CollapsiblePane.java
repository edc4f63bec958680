// Stand-in for JIDE's commercial com.jidesoft.pane: a pane with a title bar that collapses and expands its content.
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** A title button over a content pane; clicking the title hides or shows the content. */
public class CollapsiblePane extends JPanel {
    private final JButton titleButton = new JButton();
    private Container contentPane = new JPanel();
    private boolean collapsed;

    public CollapsiblePane(String title) {
        super(new BorderLayout());
        titleButton.setText(title);
        titleButton.setHorizontalAlignment(SwingConstants.LEADING);
        titleButton.setFont(titleButton.getFont().deriveFont(Font.BOLD));
        titleButton.setFocusable(false);
        titleButton.addActionListener(e -> setCollapsed(!collapsed));
        add(titleButton, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
    }

    public String getTitle() {
        return titleButton.getText();
    }

    public Container getContentPane() {
        return contentPane;
    }

    public void setContentPane(Container contentPane) {
        remove(this.contentPane);
        this.contentPane = contentPane;
        contentPane.setVisible(!collapsed);
        add(contentPane, BorderLayout.CENTER);
        revalidate();
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        contentPane.setVisible(!collapsed);
        revalidate();
        repaint();
    }
}

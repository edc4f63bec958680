// Stand-in for the host designer's workspace home tab: a title, the panels the workspace makes
// (built when first shown) and links to the gateway page and the documentation.
package com.garvozo.ignition.designer.workspacewelcome;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class WorkspaceWelcomePanel extends JPanel {

    private final String title;
    private final String gatewayPath;
    private final String docsUrl;
    private boolean built;

    protected WorkspaceWelcomePanel(String title, String gatewayPath, String docsUrl) {
        super(new BorderLayout());
        this.title = title;
        this.gatewayPath = gatewayPath;
        this.docsUrl = docsUrl;
    }

    protected abstract List<JComponent> createPanels();

    @Override
    public void addNotify() {
        super.addNotify();
        if (!built) {
            built = true;
            build();
        }
    }

    private void build() {
        JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
        JPanel column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        heading.setAlignmentX(LEFT_ALIGNMENT);
        column.add(heading);
        for (JComponent panel : createPanels()) {
            column.add(Box.createVerticalStrut(16));
            panel.setAlignmentX(LEFT_ALIGNMENT);
            column.add(panel);
        }
        column.add(Box.createVerticalStrut(16));
        JLabel links = new JLabel("<html>Gateway page: " + gatewayPath + "<br>Documentation: " + docsUrl);
        links.setAlignmentX(LEFT_ALIGNMENT);
        column.add(links);
        column.add(Box.createVerticalGlue());
        add(new JScrollPane(column), BorderLayout.CENTER);
        revalidate();
    }
}

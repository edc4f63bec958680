// Stand-in for JIDE's commercial com.jidesoft.grid: a property table in a scroll pane with a description panel below.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/** Shows a {@link PropertyTable}; the description panel shows the selected property's name and description. */
public class PropertyPane extends JPanel {
    private final PropertyTable table;
    private final JComponent descriptionPanel;
    private JLabel nameLabel;
    private JLabel descriptionLabel;

    public PropertyPane(PropertyTable table) {
        super(new BorderLayout());
        this.table = table;
        add(new JScrollPane(table), BorderLayout.CENTER);
        descriptionPanel = createDescriptionPanel();
        add(descriptionPanel, BorderLayout.SOUTH);
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                Property p = table.getSelectedProperty();
                updateDescription(p == null ? "" : p.getDisplayName(),
                    p == null || p.getDescription() == null ? "" : p.getDescription());
            }
        });
    }

    public PropertyTable getTable() {
        return table;
    }

    public void setShowDescription(boolean show) {
        descriptionPanel.setVisible(show);
        revalidate();
    }

    /** Builds the panel below the table; {@link #updateDescription} fills it. */
    protected JComponent createDescriptionPanel() {
        nameLabel = new JLabel();
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        descriptionLabel = new JLabel();
        descriptionLabel.setVerticalAlignment(SwingConstants.TOP);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createLineBorder(getBorderColor()));
        panel.add(nameLabel, BorderLayout.NORTH);
        panel.add(descriptionLabel, BorderLayout.CENTER);
        return panel;
    }

    /** Shows the selected property's display name and description ("" when none is selected). */
    protected void updateDescription(String name, String description) {
        if (nameLabel != null) {
            nameLabel.setText(name);
            descriptionLabel.setText("<html>" + description);
        }
    }

    protected Color getBorderColor() {
        Color c = UIManager.getColor("controlShadow");
        return c != null ? c : Color.GRAY;
    }
}

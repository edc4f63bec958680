// Stand-in for the host client's tree cell renderer built on a panel: a label for the node (its text and icon) and
// room for extra status icons after it, cleared on each call.
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Component;
import java.awt.FlowLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public abstract class PanelBasedTreeCellRenderer extends JPanel implements TreeCellRenderer {

    protected final JLabel label = new JLabel();

    protected PanelBasedTreeCellRenderer() {
        super(new FlowLayout(FlowLayout.LEADING, 2, 0));
        setOpaque(false);
        add(label);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        removeAll();
        add(label);
        label.setText(tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
        label.setIcon(UIManager.getIcon(leaf ? "Tree.leafIcon" : expanded ? "Tree.openIcon" : "Tree.closedIcon"));
        label.setOpaque(selected);
        label.setBackground(UIManager.getColor("Tree.selectionBackground"));
        label.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
        return this;
    }

    /** Adds a status icon with its tool tip after the label. */
    public void addIcon(Icon icon, String toolTip) {
        JLabel status = new JLabel(icon);
        status.setToolTipText(toolTip);
        add(status);
    }
}

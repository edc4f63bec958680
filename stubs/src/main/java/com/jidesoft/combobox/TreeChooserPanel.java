// Stand-in for JIDE's commercial com.jidesoft.combobox: the popup panel of a tree combo box, a tree to choose from.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Shows the tree model; a click on a valid node chooses its path for the combo box and closes the popup. */
public class TreeChooserPanel extends JPanel {
    private final JTree tree;
    /** The combo box this panel chooses for; set by the combo box. */
    TreeComboBox comboBox;

    public TreeChooserPanel(TreeModel model) {
        super(new BorderLayout());
        tree = new JTree(model);
        setupTree(tree);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null && isValidSelection(path)) {
                    setSelectedObject(path, true);
                }
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /** Sets up the tree once, when the panel is made. */
    protected void setupTree(JTree tree) {
        tree.setRootVisible(true);
    }

    /** Whether the path may be chosen; any path by default. */
    protected boolean isValidSelection(TreePath path) {
        return path != null;
    }

    /** Makes the object the combo box's selected item; closes the popup when asked. */
    public void setSelectedObject(Object object, boolean closePopup) {
        if (comboBox != null) {
            comboBox.setSelectedItem(object);
            if (closePopup) {
                comboBox.hidePopup();
            }
        }
    }
}

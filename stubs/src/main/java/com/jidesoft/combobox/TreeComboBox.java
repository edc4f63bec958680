// Stand-in for JIDE's commercial com.jidesoft.combobox: a combo box whose popup is a tree to choose from.
package com.jidesoft.combobox;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.tree.TreeModel;

/**
 * A combo box that pops up a {@link TreeChooserPanel} over its tree model instead of a list. The selected item is
 * what the panel chose (a TreePath) or, when editable, the typed text.
 */
public class TreeComboBox extends JComboBox<Object> {
    private TreeChooserPanel chooserPanel;

    public TreeComboBox() {
    }

    public void setTreeModel(TreeModel model) {
        chooserPanel = createTreeChooserPanel(model);
        chooserPanel.comboBox = this;
    }

    /** Makes the popup's panel for the tree model; subclasses set the tree up by overriding it. */
    protected TreeChooserPanel createTreeChooserPanel(TreeModel model) {
        return new TreeChooserPanel(model);
    }

    @Override
    public void updateUI() {
        setUI(new BasicComboBoxUI() {
            @Override
            protected ComboPopup createPopup() {
                return new TreePopup(comboBox);
            }
        });
    }

    /** The combo box's popup, showing the current chooser panel. */
    private class TreePopup extends BasicComboPopup {
        TreePopup(JComboBox<Object> combo) {
            super(combo);
        }

        @Override
        public void show() {
            if (chooserPanel == null) {
                return;
            }
            removeAll();
            add(chooserPanel);
            setPreferredSize(new Dimension(Math.max(comboBox.getWidth(), 200), 250));
            show(comboBox, 0, comboBox.getHeight());
        }
    }
}

// Stand-in for the host designer's toolbar: a command bar of a module, named by a bundle key.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.action.CommandBar;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;

public class DesignerToolbar extends CommandBar {

    public DesignerToolbar(String moduleId, String nameKey) {
        super(BundleUtil.get().getString(nameKey));
        setFloatable(false);
    }

    /** Adds a button for the action; the button shows the icon only, the name as its tooltip. */
    public AbstractButton addButton(Action action) {
        JButton button = new JButton(action);
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        button.setToolTipText((String) action.getValue(Action.NAME));
        button.setFocusable(false);
        add(button);
        return button;
    }
}

// Stand-in for the host designer's palette action: collapses every pane.
package com.garvozo.ignition.designer.palette;

import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CollapseAction extends AbstractAction {

    private final CollapsiblePanes panes;

    public CollapseAction(CollapsiblePanes panes) {
        super("Collapse All", IconUtil.getIcon("collapse"));
        putValue(Action.SHORT_DESCRIPTION, "Collapse All");
        this.panes = panes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ExpandAction.setAll(panes, true);
    }
}

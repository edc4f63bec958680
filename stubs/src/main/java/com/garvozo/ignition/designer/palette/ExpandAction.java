// Stand-in for the host designer's palette action: expands every pane.
package com.garvozo.ignition.designer.palette;

import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ExpandAction extends AbstractAction {

    private final CollapsiblePanes panes;

    public ExpandAction(CollapsiblePanes panes) {
        super("Expand All", IconUtil.getIcon("expand"));
        putValue(Action.SHORT_DESCRIPTION, "Expand All");
        this.panes = panes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        setAll(panes, false);
    }

    static void setAll(CollapsiblePanes panes, boolean collapsed) {
        for (Component c : panes.getComponents()) {
            if (c instanceof CollapsiblePane pane) {
                pane.setCollapsed(collapsed);
            }
        }
    }
}

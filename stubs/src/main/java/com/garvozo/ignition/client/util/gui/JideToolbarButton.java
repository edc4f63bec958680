// Stand-in for the host client's flat tool bar button, with the common tool bar icons.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.jidesoft.swing.JideButton;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JideToolbarButton extends JideButton {

    public static final Icon ADD_ICON = VectorIcons.get("add");
    public static final Icon DELETE_ICON = VectorIcons.get("delete");
    public static final Icon EDIT_ICON = VectorIcons.get("edit");
    public static final Icon MOVE_UP_ICON = VectorIcons.get("arrow-up");
    public static final Icon MOVE_DOWN_ICON = VectorIcons.get("arrow-down");
    public static final Icon MOVE_LEFT_ICON = VectorIcons.get("arrow-left");
    public static final Icon MOVE_RIGHT_ICON = VectorIcons.get("arrow-right");

    /** An icon-only button of the action; the action's name becomes the tool tip. */
    public JideToolbarButton(Action action) {
        super(action);
        if (getIcon() != null) {
            setToolTipText((String) action.getValue(Action.NAME));
            setHideActionText(true);
        }
    }

    public JideToolbarButton(Icon icon, String toolTip) {
        super(icon);
        setToolTipText(toolTip);
    }

    /** A vertical strip of tool bar buttons, one per action, in order. */
    public static JComponent newVerticalToolbar(Action[] actions) {
        JPanel bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
        bar.setOpaque(false);
        for (Action action : actions) {
            bar.add(new JideToolbarButton(action));
        }
        return bar;
    }
}

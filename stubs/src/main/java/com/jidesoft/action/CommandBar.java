// Stand-in for JIDE's commercial com.jidesoft.action: a command bar, a plain tool bar.
package com.jidesoft.action;

import javax.swing.JToolBar;

public class CommandBar extends JToolBar {
    public CommandBar() {
    }

    public CommandBar(String name) {
        super(name);
    }
}

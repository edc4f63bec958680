// Stand-in for the host client's plain tool bar: not floatable.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JToolBar;

public class DefaultToolBar extends JToolBar {

    public DefaultToolBar(int orientation) {
        super(orientation);
        setFloatable(false);
    }
}

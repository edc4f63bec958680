// Stand-in for the host designer's tree icons: a 16 pixel icon read from a resource next to a
// class; a missing image gives a blank placeholder of the same size.
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.designer.gui.IconUtil;

import javax.swing.Icon;

public final class NavTreeIcon {

    private NavTreeIcon() {
    }

    public static Icon createIcon(Class<?> anchor, String name) {
        return IconUtil.getRootIconScaled(anchor, name, 16);
    }
}

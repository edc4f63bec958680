// Stand-in for the host designer's format popups' shared part: a button that shows a menu of
// formats (each with an example of today / a sample number) and passes the picked one on.
package com.garvozo.ignition.designer.gui.table;

import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class FormatPopup {

    FormatPopup(FormatSetter setter, JButton button, String[] formats, Function<String, String> example) {
        button.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            for (String format : formats) {
                JMenuItem item = new JMenuItem(format + "   (" + example.apply(format) + ")");
                item.addActionListener(a -> setter.setFormatString(format));
                menu.add(item);
            }
            menu.show(button, 0, button.getHeight());
        });
    }
}

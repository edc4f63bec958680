// Stand-in for the legacy editor's macOS setup: menus go into the screen menu bar.
package com.reportmill.editor;

public class RMAppleOnly {

    public static void macInit() {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
    }
}

// Stand-in for JIDE's commercial com.jidesoft.editor: the default settings of a code editor (font, tab size).
package com.jidesoft.editor;

import java.awt.Font;

public class DefaultSettings {
    private static final DefaultSettings DEFAULTS = new DefaultSettings();

    public static DefaultSettings getDefaults() {
        return DEFAULTS;
    }

    public Font getFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, 12);
    }

    public int getTabSize() {
        return 4;
    }
}

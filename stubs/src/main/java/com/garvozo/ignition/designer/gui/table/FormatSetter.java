// Stand-in for the host designer's format setter: receives the format picked in a format popup.
package com.garvozo.ignition.designer.gui.table;

public interface FormatSetter {

    void setFormatString(String format);
}

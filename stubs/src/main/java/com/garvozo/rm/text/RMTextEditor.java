// Stand-in for the report engine's text editor: selection and style commands on an RMTextArea; fires "selection".
package com.garvozo.rm.text;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import com.garvozo.rm.graphics.RMColor;

public class RMTextEditor {
    private final RMTextArea area;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    RMTextStyle style;

    RMTextEditor(RMTextArea area) {
        this.area = area;
        area.addCaretListener(e -> changes.firePropertyChange("selection", null, new int[] {getSelStart(), getSelEnd()}));
    }

    public void addPropertyChangeListener(PropertyChangeListener l) { changes.addPropertyChangeListener(l); }
    public void removePropertyChangeListener(PropertyChangeListener l) { changes.removePropertyChangeListener(l); }

    public int getSelStart() { return area.getSelectionStart(); }
    public int getSelEnd() { return area.getSelectionEnd(); }
    public void setSel(int start, int end) { area.select(start, end); }
    public void selectAll() { area.selectAll(); }

    /** Replaces the selection with the text. */
    public void replace(String text) {
        area.replaceSelection(text);
    }

    public RMTextStyle getInputStyle() { return style; }
    public RMFont getFont() { return style.font(); }
    public void setFont(RMFont font) { area.setStyle(style.withFont(font)); }
    public boolean isUnderlined() { return style.underlined(); }
    public void setUnderlined(boolean underlined) { area.setStyle(style.withUnderlined(underlined)); }
    public void setSuperscript() { area.setStyle(style.withScripting(style.scripting() == 1 ? 0 : 1)); }
    public void setSubscript() { area.setStyle(style.withScripting(style.scripting() == -1 ? 0 : -1)); }
    public void setColor(RMColor color) { area.setStyle(style.withColor(color)); }
}

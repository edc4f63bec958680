// Stand-in for the report engine's in-place text editor of the RMEditor: the selection of the text being edited.
package com.garvozo.rm.editor;

import javax.swing.JTextArea;

public class RMEditorTextEditor {
    private final JTextArea area;

    RMEditorTextEditor(JTextArea area) {
        this.area = area;
    }

    public int getSelStart() { return area.getSelectionStart(); }
    public int getSelEnd() { return area.getSelectionEnd(); }
    public void setSel(int start, int end) { area.select(start, end); }
}

// Stand-in for the report engine's editor pane utilities: which editor pane is the main one.
package com.garvozo.rm.editor;

public class RMEditorPaneUtils {
    public static void setMainEditorPane(RMEditorPane pane) {
        RMEditor.setMainEditor(pane == null ? null : pane.getEditor());
    }
}

// Stand-in for the host designer's code editor factory: plain code editors (no syntax colouring).
package com.garvozo.ignition.designer.scripteditor.component;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;

public final class CodeEditorFactory {

    private CodeEditorFactory() {
    }

    public static CodeEditor newSQLEditor() {
        return new CodeEditor(DefaultSettings.getDefaults());
    }

    public static CodeEditor newXMLEditor() {
        CodeEditor editor = new CodeEditor(DefaultSettings.getDefaults());
        editor.setReplaceTabWithSpace(true);
        return editor;
    }
}

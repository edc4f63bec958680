// Stand-in for JIDE's commercial com.jidesoft.editor.language: the settings of one language for a code editor.
package com.jidesoft.editor.language;

import com.jidesoft.editor.CodeEditor;

public class LanguageSpec {
    private final String name;

    LanguageSpec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Sets the editor up for this language. The plain editor has no syntax colouring, so there is nothing to set. */
    public void configureCodeEditor(CodeEditor editor) {
    }
}

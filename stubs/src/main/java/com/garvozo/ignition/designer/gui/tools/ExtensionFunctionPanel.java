// Stand-in for the host designer's extension function editor: the function's signature line
// (def name(params):) and description above a code editor holding the function's body, the
// user script. getScript() gives the whole function.
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.Document;

public class ExtensionFunctionPanel extends JPanel {

    /** Script hints of the gateway scope (the scope the functions run in). */
    public static final String GATEWAY_HINTS = "gateway";

    public enum UIState {
        EXPANDED, COLLAPSED
    }

    private final CodeEditor editor = new CodeEditor(DefaultSettings.getDefaults());
    private final JLabel signature = new JLabel();
    private final JLabel description = new JLabel();
    private ExtensionFunctionDescriptor descriptor;

    public ExtensionFunctionPanel(String hints) {
        super(new BorderLayout(0, 4));
        editor.setReplaceTabWithSpace(false);
        signature.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
        description.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        JPanel header = new JPanel(new BorderLayout());
        header.add(signature, BorderLayout.NORTH);
        header.add(description, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);
        add(editor, BorderLayout.CENTER);
    }

    public void setUIState(UIState state) {
        description.setVisible(state == UIState.EXPANDED);
    }

    public void setDescriptor(ExtensionFunctionDescriptor descriptor) {
        this.descriptor = descriptor;
        signature.setText(signatureLine());
        description.setText("<html>" + (descriptor.getDescription() == null ? "" : descriptor.getDescription()));
    }

    /** The function body the user edits. */
    public String getUserScript() {
        return editor.getText();
    }

    public void setUserScript(String script) {
        editor.setText(script == null ? "" : script);
    }

    /** The whole function: the signature line, then the body. */
    public String getScript() {
        return signatureLine() + "\n" + getUserScript();
    }

    public Document getDocument() {
        return editor.getDocument();
    }

    private String signatureLine() {
        if (descriptor == null) {
            return "";
        }
        return "def " + descriptor.getName() + "(" + String.join(", ", descriptor.getParamNames()) + "):";
    }
}

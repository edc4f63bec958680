// Stand-in for the host designer's expression editor: a code editor for an expression with a
// toolbar (the Functions menu, plus actions subclasses add). expressionTA is the text area
// shown, sharing the code editor's document.
package com.garvozo.ignition.designer.scripteditor.component;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class ExpressionEditor extends JPanel {

    public enum Mode {
        Expression, Script
    }

    /** The expression's text area: replaces the selection with setSelectedText. */
    public static class ExpressionTextArea extends JTextArea {
        public void setSelectedText(String text) {
            replaceSelection(text);
            requestFocusInWindow();
        }
    }

    protected final ExpressionTextArea expressionTA = new ExpressionTextArea();
    private final CodeEditor codeEditor = new CodeEditor(DefaultSettings.getDefaults());
    private final JToolBar toolbar = new JToolBar();

    public ExpressionEditor(ExpressionFunctionFactory functions) {
        super(new BorderLayout());
        expressionTA.setDocument(codeEditor.getDocument());
        expressionTA.setFont(DefaultSettings.getDefaults().getFont());
        expressionTA.setTabSize(DefaultSettings.getDefaults().getTabSize());
        codeEditor.setViewportView(expressionTA);
        toolbar.setFloatable(false);
        if (functions != null && !functions.getFunctionNames().isEmpty()) {
            JButton button = new JButton("f(x)");
            button.setToolTipText("Functions");
            button.addActionListener(e -> {
                JPopupMenu menu = new JPopupMenu();
                for (String name : functions.getFunctionNames()) {
                    JMenuItem item = new JMenuItem(name);
                    item.addActionListener(a -> expressionTA.setSelectedText(name + "()"));
                    menu.add(item);
                }
                menu.show(button, 0, button.getHeight());
            });
            toolbar.add(button);
        }
        add(toolbar, BorderLayout.NORTH);
        add(codeEditor, BorderLayout.CENTER);
    }

    public void addToolbarAction(Action action) {
        JButton button = toolbar.add(action);
        button.setToolTipText((String) action.getValue(Action.NAME));
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
    }

    public CodeEditor getCodeEditor() {
        return codeEditor;
    }

    public String getExpression() {
        return codeEditor.getText();
    }

    public void setExpression(String expression) {
        codeEditor.setText(expression == null ? "" : expression);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        expressionTA.setEnabled(enabled);
        toolbar.setEnabled(enabled);
    }

    public void dispose() {
        codeEditor.dispose();
    }
}

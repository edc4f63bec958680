// Stand-in for JIDE's commercial com.jidesoft.editor: a plain code editor, a scrolling text area with line numbers.
package com.jidesoft.editor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

import com.jidesoft.editor.highlight.DefaultHighlighter;

/**
 * Edits text in a monospaced text area that scrolls by itself. Focus listeners added to the editor hear the text
 * area, which is what takes the focus. No syntax colouring.
 */
public class CodeEditor extends JScrollPane {
    private final JTextArea textArea;
    private final JTextArea lineNumbers = new JTextArea();
    private final int tabSize;
    private boolean replaceTabWithSpace = true;
    private final DocumentListener lineCounter = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            updateLineNumbers();
        }

        public void removeUpdate(DocumentEvent e) {
            updateLineNumbers();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    };

    public CodeEditor(DefaultSettings settings) {
        tabSize = settings.getTabSize();
        textArea = new JTextArea();
        textArea.setFont(settings.getFont());
        textArea.setTabSize(tabSize);
        textArea.setHighlighter(new DefaultHighlighter());
        textArea.getInputMap().put(KeyStroke.getKeyStroke("TAB"), "codeEditor.tab");
        textArea.getActionMap().put("codeEditor.tab", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                textArea.replaceSelection(replaceTabWithSpace ? " ".repeat(tabSize) : "\t");
            }
        });
        setViewportView(textArea);

        lineNumbers.setFont(textArea.getFont());
        lineNumbers.setEditable(false);
        lineNumbers.setFocusable(false);
        lineNumbers.setBackground(new Color(240, 240, 240));
        lineNumbers.setForeground(Color.GRAY);
        textArea.getDocument().addDocumentListener(lineCounter);
        updateLineNumbers();
        setRowHeaderView(lineNumbers);
    }

    private void updateLineNumbers() {
        int lines = textArea.getLineCount();
        if (lineNumbers.getLineCount() == lines && !lineNumbers.getText().isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= lines; i++) {
            sb.append(i).append(i < lines ? " \n" : " ");
        }
        lineNumbers.setText(sb.toString());
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
        textArea.setCaretPosition(0);
    }

    public boolean isEditable() {
        return textArea.isEditable();
    }

    public void setEditable(boolean editable) {
        textArea.setEditable(editable);
    }

    public Document getDocument() {
        return textArea.getDocument();
    }

    public Highlighter getHighlighter() {
        return textArea.getHighlighter();
    }

    public void setLineNumberVisible(boolean visible) {
        setRowHeaderView(visible ? lineNumbers : null);
    }

    /** When true (the default), the Tab key inserts spaces instead of a tab character. */
    public void setReplaceTabWithSpace(boolean replaceTabWithSpace) {
        this.replaceTabWithSpace = replaceTabWithSpace;
    }

    @Override
    public synchronized void addFocusListener(FocusListener l) {
        if (textArea != null) {
            textArea.addFocusListener(l);
        } else {
            super.addFocusListener(l);
        }
    }

    @Override
    public synchronized void removeFocusListener(FocusListener l) {
        if (textArea != null) {
            textArea.removeFocusListener(l);
        }
        super.removeFocusListener(l);
    }

    /** Stops following the text for the line numbers; the text itself stays readable. */
    public void dispose() {
        textArea.getDocument().removeDocumentListener(lineCounter);
    }
}

// Stand-in for the report engine's text area: a Swing text area editing a styled string (one style for the text).
package com.garvozo.rm.text;

import javax.swing.JTextArea;

import com.garvozo.rm.graphics.RMColor;

public class RMTextArea extends JTextArea {
    private final RMTextEditor textEditor = new RMTextEditor(this);

    public RMTextArea() {
        setWrapStyleWord(true);
        setLineWrap(true);
        setStyle(new RMTextStyle(RMFont.DEFAULT, RMColor.BLACK, false, 0));
    }

    public RMTextEditor getTextEditor() {
        return textEditor;
    }

    public RMXString getXString() {
        return new RMXString(getText(), textEditor.getInputStyle());
    }

    public void setXString(RMXString xString) {
        if (xString == null) {
            setText("");
            return;
        }
        setText(xString.getText());
        setStyle(xString.getStyle());
    }

    void setStyle(RMTextStyle style) {
        textEditor.style = style;
        setFont(style.font().awt());
        setForeground(style.color() == null ? java.awt.Color.BLACK : style.color().awt());
    }
}

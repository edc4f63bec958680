// Stand-in for the host designer's text target: something text can be inserted into.
package com.garvozo.ignition.designer.util;

import javax.swing.text.JTextComponent;

public interface TextlikeComponent {

    /** Replaces the selection (or inserts at the caret). */
    void replaceSelection(String text);

    static TextlikeComponent of(JTextComponent component) {
        return text -> {
            component.replaceSelection(text);
            component.requestFocusInWindow();
        };
    }
}

// Stand-in for JIDE's commercial com.jidesoft.editor.highlight: the code editor's highlighter, Swing's own with its DefaultHighlightPainter.
package com.jidesoft.editor.highlight;

public class DefaultHighlighter extends javax.swing.text.DefaultHighlighter {
}

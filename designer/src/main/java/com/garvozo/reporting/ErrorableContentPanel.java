package com.garvozo.reporting;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

/**
 * Shows a content component with a bar of error messages above it; the bar is hidden while there are no errors.
 */
public class ErrorableContentPanel extends JPanel {

    private static final Color ERROR_BACKGROUND = new Color(0xFDECEA);
    private static final Color ERROR_FOREGROUND = new Color(0xB71C1C);

    private final JComponent content;
    private final JTextArea errorText = new JTextArea();

    public ErrorableContentPanel(JComponent content) {
        super(new BorderLayout());
        this.content = content;

        errorText.setEditable(false);
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);
        errorText.setFont(UIManager.getFont("Label.font"));
        errorText.setBackground(ERROR_BACKGROUND);
        errorText.setForeground(ERROR_FOREGROUND);
        errorText.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, ERROR_FOREGROUND),
            BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        errorText.setVisible(false);

        add(errorText, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }

    public JComponent getContent() {
        return content;
    }

    /** Shows the errors, one a line, above the content; an empty or null list hides the bar. */
    public void updateAndShowErrors(List<String> errors) {
        boolean show = errors != null && !errors.isEmpty();
        errorText.setText(show ? String.join("\n", errors) : "");
        errorText.setVisible(show);
        revalidate();
        repaint();
    }
}

// Stand-in for the host client's validated text field: wraps a text field and shows, next to it, the message of
// validate(text) while the text is invalid (validate answers null for valid text).
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class ValidatedTextField extends JPanel {

    private final JTextField field;
    private final JLabel status = new JLabel(IgnitionLookAndFeel.StatusIcons.ErrorIcon);

    public ValidatedTextField(JTextField field) {
        super(new BorderLayout());
        this.field = field;
        setOpaque(false);
        add(field, BorderLayout.CENTER);
        add(status, BorderLayout.EAST);
        field.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                reevaluate();
            }
        });
        reevaluate();
    }

    /** The message saying why the text is invalid, or null when it is valid. */
    protected abstract String validate(String text);

    public JTextField getField() {
        return field;
    }

    /** Validates the current text again and shows the result. */
    public void reevaluate() {
        String message = validate(field.getText());
        status.setVisible(message != null);
        status.setToolTipText(message);
        field.setToolTipText(message);
    }
}

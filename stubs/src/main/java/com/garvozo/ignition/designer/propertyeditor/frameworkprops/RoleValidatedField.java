// Stand-in for the host designer's role list field: comma-separated role names; names that the
// role hints (the user source's roles) do not hold are shown in red.
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RoleValidatedField extends JPanel {

    private final JTextField field = new JTextField();
    private Collection<String> hints;

    public RoleValidatedField(Collection<String> roleHints) {
        super(new BorderLayout());
        this.hints = roleHints;
        add(field, BorderLayout.CENTER);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                reevaluate();
            }

            public void removeUpdate(DocumentEvent e) {
                reevaluate();
            }

            public void changedUpdate(DocumentEvent e) {
                reevaluate();
            }
        });
    }

    public JTextField getTextField() {
        return field;
    }

    public List<String> getRoles() {
        return Arrays.stream(field.getText().split(",")).map(String::trim).filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
    }

    public void setRoles(List<String> roles) {
        field.setText(roles == null ? "" : String.join(", ", roles));
    }

    public void setRoleHints(Collection<String> roleHints) {
        this.hints = roleHints == null ? null : new ArrayList<>(roleHints);
    }

    /** Colors the text by whether every role is known (no hints: every role is). */
    public void reevaluate() {
        boolean valid = hints == null || hints.containsAll(getRoles());
        field.setForeground(valid ? UIManager.getColor("TextField.foreground") : Color.RED);
    }
}

// Stand-in for the Vision designer's date format editor: a SimpleDateFormat pattern field that shows the
// current time in that pattern (DateFormatEditingComponent, also used on its own).
package com.garvozo.factorypmi.designer.property.editors;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DateFormatEditor extends ConfiguratorEditorSupport {
    private DateFormatEditingComponent editing;

    @Override
    protected void initComponents() {
        editing = new DateFormatEditingComponent();
        panel.add(editing, BorderLayout.CENTER);
        editing.field.addActionListener(e -> super.setValue(editing.getText()));
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        editing.setText(value == null ? "" : value.toString());
    }

    public static class DateFormatEditingComponent extends JPanel {
        private final JTextField field = new JTextField(16);
        private final JLabel example = new JLabel();

        public DateFormatEditingComponent() {
            super(new BorderLayout(4, 0));
            add(field, BorderLayout.CENTER);
            add(example, BorderLayout.EAST);
            field.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { showExample(); }
                public void removeUpdate(DocumentEvent e) { showExample(); }
                public void changedUpdate(DocumentEvent e) { showExample(); }
            });
        }

        public String getText() {
            return field.getText();
        }

        public void setText(String text) {
            field.setText(text);
        }

        private void showExample() {
            try {
                example.setText(new SimpleDateFormat(field.getText()).format(new Date()));
            } catch (IllegalArgumentException e) {
                example.setText("invalid");
            }
        }
    }
}

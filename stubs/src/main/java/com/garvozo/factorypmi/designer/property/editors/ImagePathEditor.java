// Stand-in for the Vision designer's image path editor: a text field for an image path with a file chooser.
package com.garvozo.factorypmi.designer.property.editors;

import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class ImagePathEditor extends ConfiguratorEditorSupport {
    private JTextField field;

    @Override
    protected void initComponents() {
        field = new JTextField(20);
        JButton browse = new JButton("...");
        panel.add(field, BorderLayout.CENTER);
        panel.add(browse, BorderLayout.EAST);
        field.addActionListener(e -> super.setValue(field.getText()));
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                setValue(chooser.getSelectedFile().getPath());
            }
        });
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        field.setText(value == null ? "" : value.toString());
    }
}

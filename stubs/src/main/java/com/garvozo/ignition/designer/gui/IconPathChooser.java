// Stand-in for the host designer's icon path field: a text field with the image path and a button
// that picks an image file.
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IconPathChooser extends JPanel {

    private final JTextField field = new JTextField(20);

    public IconPathChooser(Component owner, boolean large) {
        super(new BorderLayout(2, 0));
        JButton browse = new JButton("...");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getPath());
            }
        });
        add(field, BorderLayout.CENTER);
        add(browse, BorderLayout.EAST);
    }

    public String getPath() {
        String path = field.getText().trim();
        return path.isEmpty() ? null : path;
    }

    public void setPath(String path) {
        field.setText(path == null ? "" : path);
    }
}

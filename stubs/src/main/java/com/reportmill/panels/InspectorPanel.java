// Stand-in for the legacy editor's inspector: a "Shape" tab editing the selected shape (name, frame, text, font
// size, dataset key) and a "Data" tab holding the panel the host gives for editing the data source.
package com.reportmill.panels;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.reportmill.editor.RMEditor;
import com.reportmill.shape.RMShape;
import com.reportmill.shape.RMTable;
import com.reportmill.shape.RMText;

public class InspectorPanel {
    private static InspectorPanel shared;

    private JPanel ui;
    private JTabbedPane tabs;
    private JPanel dataPanel;
    private final JTextField name = new JTextField(), x = new JTextField(), y = new JTextField(),
            width = new JTextField(), height = new JTextField(), fontSize = new JTextField(), datasetKey = new JTextField();
    private final JTextArea text = new JTextArea(4, 20);
    private RMShape shape;
    private boolean dirty, loading;

    public static synchronized InspectorPanel shared() {
        if (shared == null) {
            shared = new InspectorPanel();
        }
        return shared;
    }

    /** The inspector, 235 x 340 at design size. */
    public JComponent getUI() {
        if (ui == null) {
            JPanel fields = new JPanel(new GridLayout(0, 2, 4, 2));
            addField(fields, "Name", name);
            addField(fields, "X", x);
            addField(fields, "Y", y);
            addField(fields, "Width", width);
            addField(fields, "Height", height);
            addField(fields, "Font size", fontSize);
            addField(fields, "Dataset key", datasetKey);
            watch(text);
            JPanel shapePanel = new JPanel(new BorderLayout(0, 4));
            shapePanel.add(fields, BorderLayout.NORTH);
            shapePanel.add(new JScrollPane(text), BorderLayout.CENTER);
            dataPanel = new JPanel(new BorderLayout());
            tabs = new JTabbedPane();
            tabs.addTab("Shape", shapePanel);
            tabs.addTab("Data", dataPanel);
            ui = new JPanel(new BorderLayout());
            ui.add(tabs, BorderLayout.CENTER);
            ui.setSize(235, 340);
            setShape(null);
        }
        return ui;
    }

    private void addField(JPanel fields, String label, JTextField field) {
        fields.add(new JLabel(label));
        fields.add(field);
        field.addActionListener(e -> flushEditingChanges());
        watch(field);
    }

    private void watch(JTextComponent field) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { dirty |= !loading; }
            public void removeUpdate(DocumentEvent e) { dirty |= !loading; }
            public void changedUpdate(DocumentEvent e) { dirty |= !loading; }
        });
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                flushEditingChanges();
            }
        });
    }

    /** Shows the panel for editing the document's data source in the "Data" tab. */
    public void setDatasourceEditorPanel(JComponent panel) {
        getUI();
        dataPanel.removeAll();
        dataPanel.add(panel, BorderLayout.CENTER);
        dataPanel.revalidate();
    }

    /** Shows the "Data" tab. */
    public static void showDocumentInspector() {
        shared().getUI();
        shared().tabs.setSelectedIndex(1);
    }

    /** Shows the shape's values (after applying pending edits to the shape shown before); null clears. */
    public void setShape(RMShape newShape) {
        getUI();
        flushEditingChanges();
        shape = newShape;
        loading = true;
        name.setText(shape != null && shape.getName() != null ? shape.getName() : "");
        x.setText(shape != null ? num(shape.getX()) : "");
        y.setText(shape != null ? num(shape.getY()) : "");
        width.setText(shape != null ? num(shape.getWidth()) : "");
        height.setText(shape != null ? num(shape.getHeight()) : "");
        fontSize.setText(shape instanceof RMText t ? num(t.getFontSize()) : "");
        datasetKey.setText(shape instanceof RMTable t && t.getDatasetKey() != null ? t.getDatasetKey() : "");
        text.setText(shape instanceof RMText t ? t.getString() : "");
        loading = false;
        for (JComponent c : new JComponent[] {name, x, y, width, height}) {
            c.setEnabled(shape != null);
        }
        fontSize.setEnabled(shape instanceof RMText);
        text.setEnabled(shape instanceof RMText);
        datasetKey.setEnabled(shape instanceof RMTable);
        if (shape != null) {
            tabs.setSelectedIndex(0);
        }
    }

    /** Applies edited values to the shape shown; numbers that do not parse leave the value as it was. */
    public void flushEditingChanges() {
        if (!dirty || shape == null) {
            dirty = false;
            return;
        }
        dirty = false;
        shape.setName(name.getText().isEmpty() ? null : name.getText());
        shape.setFrame(parse(x, shape.getX()), parse(y, shape.getY()), parse(width, shape.getWidth()), parse(height, shape.getHeight()));
        if (shape instanceof RMText t) {
            t.setFontSize(parse(fontSize, t.getFontSize()));
            t.setString(text.getText());
        }
        if (shape instanceof RMTable t) {
            t.setDatasetKey(datasetKey.getText().isEmpty() ? null : datasetKey.getText());
        }
        if (RMEditor.mainEditor() != null) {
            RMEditor.mainEditor().repaint();
        }
    }

    private static double parse(JTextField field, double oldValue) {
        try {
            return Double.parseDouble(field.getText().trim());
        } catch (NumberFormatException e) {
            return oldValue;
        }
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}

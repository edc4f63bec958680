// Stand-in for the legacy editor's UI: an RJPanel with the editor (named "Editor") in a scroll pane, and a window
// whose menu bar (Edit, Add, View) drives the editor through respondUI.
package com.reportmill.editor;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

import com.reportmill.panels.AttributesPanel;
import com.reportmill.panels.InspectorPanel;
import com.reportmill.shape.RMShape;
import com.reportmill.shape.RMTable;
import com.reportmill.shape.RMText;
import com.ribs.RJPanel;
import com.ribs.Ribs;

public class RMEditorUI {
    private RJPanel ui;
    private RMEditor editor;
    private JFrame window;
    private JMenuItem undoItem;
    private JCheckBoxMenuItem previewItem;

    /** The UI: the editor at the left, room for panels at the right (x 643 on, 880 x 640 design size). */
    public RJPanel getUI() {
        if (ui == null) {
            ui = new RJPanel(880, 640);
            editor = new RMEditor();
            editor.setName("Editor");
            JScrollPane scroll = new JScrollPane(editor);
            scroll.setBounds(0, 0, 640, 640);
            ui.add(scroll);
            Ribs.getHelper(this).setAutosizing(scroll, "-~-,-~-");
            editor.addPropertyChangeListener("SelectedShapes", e -> reset());
        }
        return ui;
    }

    public RMEditor getEditor() {
        getUI();
        return editor;
    }

    /** Makes the UI's editor the main editor (the one the shared panels work on). */
    public static void setMainEditorUI(RMEditorUI editorUI) {
        RMEditor.setMainEditor(editorUI.getEditor());
    }

    /** Opens a document, or a legacy archive given as bytes, XML text, a file path or a File. */
    public RMEditorUI open(Object source) {
        getUI();
        editor.setDocument(com.reportmill.base.RMDocument.getDoc(source));
        setMainEditorUI(this);
        reset();
        return this;
    }

    /** The (not shown) window that holds the editor's menu bar. */
    public JFrame getWindow() {
        if (window == null) {
            window = new JFrame();
            JMenuBar bar = new JMenuBar();
            JMenu edit = bar.add(new JMenu("Edit"));
            undoItem = edit.add(item("Undo", "UndoMenuItem"));
            edit.add(item("Delete", "DeleteMenuItem"));
            JMenu add = bar.add(new JMenu("Add"));
            add.add(item("Text", "TextMenuItem"));
            add.add(item("Rectangle", "RectangleMenuItem"));
            add.add(item("Table", "TableMenuItem"));
            add.add(item("Image...", "ImageMenuItem"));
            add.add(item("Barcode", "BarcodeMenuItem"));
            add.add(item("Line Graph", "LineGraphMenuItem"));
            JMenu view = bar.add(new JMenu("View"));
            previewItem = new JCheckBoxMenuItem("Preview");
            view.add(item(previewItem, "PreviewMenuItem"));
            view.add(item("Attributes", "AttributesMenuItem"));
            window.setJMenuBar(bar);
            reset();
        }
        return window;
    }

    private JMenuItem item(String text, String name) {
        return item(new JMenuItem(text), name);
    }

    private JMenuItem item(JMenuItem item, String name) {
        item.setName(name);
        item.addActionListener(e -> respondUI(e.getSource()));
        return item;
    }

    /** Responds to a menu item (the event source, known by its name). */
    public void respondUI(Object source) {
        RJPanel panel = getUI();
        RMEditor e = getEditor();
        if (panel.equals(source, "UndoMenuItem")) {
            e.undo();
        } else if (panel.equals(source, "DeleteMenuItem")) {
            e.deleteSelectedShapes();
        } else if (panel.equals(source, "TextMenuItem")) {
            e.setCurrentTool(RMText.class);
        } else if (panel.equals(source, "RectangleMenuItem")) {
            e.setCurrentTool(RMShape.class);
        } else if (panel.equals(source, "TableMenuItem")) {
            e.setCurrentTool(RMTable.class);
        } else if (panel.equals(source, "PreviewMenuItem")) {
            e.flushEditingChanges();
            e.setPreview(previewItem.isSelected());
        } else if (panel.equals(source, "AttributesMenuItem")) {
            AttributesPanel.shared().setVisible(AttributesPanel.shared().getUI().isVisible() ? 0 : 1);
        }
        reset();
    }

    /** Brings the menus and the inspector up to date with the editor. */
    public void reset() {
        if (editor == null) {
            return;
        }
        if (undoItem != null) {
            String title = editor.getUndoTitle();
            undoItem.setText(title != null ? "Undo " + title : "Undo");
            undoItem.setEnabled(title != null);
            previewItem.setSelected(editor.isPreview());
        }
        InspectorPanel.shared().setShape(editor.getSelectedShapes().isEmpty() ? null : editor.getSelectedShapes().get(0));
        editor.repaint();
    }
}

// Stand-in for the report engine's editor: a viewer of the selected page that selects, moves, resizes, adds, copies
// and deletes shapes with tools, edits texts in place, and takes dropped data keys and palette shapes.
// Fires "SelectedShapes", "SuperSelectedShape", "selectedPage" and "Content".
package com.garvozo.rm.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;

import com.garvozo.rm.archiver.RMArchiver;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.rm.tool.GenericInstantiationTool;
import com.garvozo.rm.tool.RMSelectTool;
import com.garvozo.rm.tool.RMTool;
import com.garvozo.rm.viewer.RMViewer;

public class RMEditor extends RMViewer {
    private static final double HANDLE = 4;
    private static RMEditor mainEditor;

    private List<RMShape> selectedShapes = new ArrayList<>();
    private RMShape superSelectedShape;
    private RMTool currentTool;
    private final RMSelectTool selectTool = new RMSelectTool();
    private JTextArea textArea;
    private RMTextShape editedText;
    private final PropertyChangeListener documentListener = e -> {
        if ("Child".equals(e.getPropertyName()) && e.getNewValue() == null) {
            dropRemovedShapes();
        }
        if (superSelectedShape == null && getSelectedPage() != null) {
            superSelectedShape = getSelectedPage();
        }
        repaint();
    };

    public RMEditor() {
        setFocusable(true);
        setCurrentToolToSelectTool();
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                flushEditingChanges();
                if (getDocument() != null) currentTool.mousePressed(e, toPage(e));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (getDocument() != null) currentTool.mouseDragged(e, toPage(e));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (getDocument() != null) currentTool.mouseReleased(e, toPage(e));
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    delete();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    popSelection();
                }
            }
        });
        setTransferHandler(new DropHandler());
        if (mainEditor == null) {
            mainEditor = this;
        }
    }

    /** The editor the designer works with (the main editor pane's), or null. */
    public static RMEditor getMainEditor() {
        return mainEditor;
    }

    static void setMainEditor(RMEditor editor) {
        mainEditor = editor;
    }

    public RMDocument getDocument() {
        return getContent();
    }

    @Override
    protected void contentChanged(RMDocument oldContent, RMDocument newContent) {
        stopTextEditing();
        if (oldContent != null) {
            oldContent.removePropertyChangeListener(documentListener);
        }
        if (newContent != null) {
            newContent.addPropertyChangeListener(documentListener);
        }
        selectedShapes = new ArrayList<>();
        superSelectedShape = newContent == null ? null : newContent.getSelectedPage();
    }

    @Override
    protected List<RMPage> getShownPages() {
        RMPage page = getSelectedPage();
        return page == null ? List.of() : List.of(page);
    }

    public RMPage getSelectedPage() {
        return getDocument() == null ? null : getDocument().getSelectedPage();
    }

    private void selectPage(int index) {
        RMDocument doc = getDocument();
        int old = doc.getSelectedIndex();
        if (old != index) {
            doc.setSelectedIndex(index);
            revalidate();
            repaint();
            firePropertyChange("selectedPage", old, index);
        }
    }

    // ---- selection

    public List<RMShape> getSelectedShapes() { return new ArrayList<>(selectedShapes); }
    public int getSelectedShapeCount() { return selectedShapes.size(); }
    public RMShape getSuperSelectedShape() { return superSelectedShape; }
    public boolean isSelected(RMShape shape) { return selectedShapes.contains(shape); }

    public RMShape getSelectedOrSuperSelectedShape() {
        return selectedShapes.isEmpty() ? superSelectedShape : selectedShapes.get(0);
    }

    public void setSelectedShape(RMShape shape) {
        setSelectedShapes(shape == null ? new ArrayList<>() : List.of(shape));
    }

    /** Selects the shapes; their parent becomes the super-selected shape (the page they are on is shown). */
    public void setSelectedShapes(List<RMShape> shapes) {
        flushEditingChanges();
        List<RMShape> old = selectedShapes;
        RMShape oldSuper = superSelectedShape;
        selectedShapes = new ArrayList<>(shapes);
        if (!shapes.isEmpty()) {
            RMShape first = shapes.get(0);
            if (first instanceof RMDocument) {
                superSelectedShape = first;
            } else if (first instanceof RMPage page) {
                selectPage(page.page() - 1);
                superSelectedShape = page;
                selectedShapes = new ArrayList<>();
            } else if (first.getParent() != null) {
                superSelectedShape = first.getParent();
                RMPage page = first.getPageShape();
                if (page != null) {
                    selectPage(page.page() - 1);
                }
            }
        } else if (superSelectedShape == null || superSelectedShape instanceof RMDocument) {
            superSelectedShape = getSelectedPage();
        }
        repaint();
        firePropertyChange("SuperSelectedShape", oldSuper, superSelectedShape);
        firePropertyChange("SelectedShapes", old, new ArrayList<>(selectedShapes));
    }

    /** Makes the shape the one whose children are worked on (e.g. a group entered by a double click). */
    public void setSuperSelectedShape(RMShape shape) {
        flushEditingChanges();
        List<RMShape> old = selectedShapes;
        RMShape oldSuper = superSelectedShape;
        selectedShapes = new ArrayList<>();
        superSelectedShape = shape;
        RMPage page = shape == null ? null : shape.getPageShape();
        if (page != null) {
            selectPage(page.page() - 1);
        }
        repaint();
        firePropertyChange("SuperSelectedShape", oldSuper, shape);
        firePropertyChange("SelectedShapes", old, new ArrayList<>());
    }

    /** Forgets selected shapes that are no longer in the document (deleted, or replaced by undo). */
    private void dropRemovedShapes() {
        RMDocument doc = getDocument();
        if (superSelectedShape != null && superSelectedShape.getDocument() != doc) {
            setSuperSelectedShape(getSelectedPage());
        } else if (selectedShapes.stream().anyMatch(s -> s.getDocument() != doc)) {
            setSelectedShapes(selectedShapes.stream().filter(s -> s.getDocument() == doc).toList());
        }
    }

    /** Goes one level up: a selection becomes its super-selected parent's selection, a super-selection its parent's. */
    public void popSelection() {
        RMShape s = superSelectedShape;
        if (s == null || s instanceof RMPage || s instanceof RMDocument) {
            setSelectedShapes(new ArrayList<>());
        } else {
            setSelectedShape(s);
        }
    }

    // ---- tools

    public RMTool getCurrentTool() { return currentTool; }

    public void setCurrentTool(RMTool tool) {
        if (currentTool != null && currentTool != tool) {
            currentTool.deactivateTool();
        }
        currentTool = tool == null ? selectTool : tool;
        currentTool.activateTool(this);
        repaint();
    }

    public void setCurrentToolToSelectTool() {
        setCurrentTool(selectTool);
    }

    // ---- geometry

    private Point2D toPage(MouseEvent e) {
        try {
            return getPageTransform(0).inverseTransform(e.getPoint(), null);
        } catch (NoninvertibleTransformException ex) {
            return e.getPoint();
        }
    }

    /** The shape's bounds in its page's coordinates. */
    public static Rectangle2D pageBounds(RMShape shape) {
        double x = shape.getX(), y = shape.getY();
        for (RMShape p = shape.getParent(); p != null && !(p instanceof RMPage) && !(p instanceof RMDocument); p = p.getParent()) {
            x += p.getX();
            y += p.getY();
        }
        double w = shape.getWidth(), h = shape.getHeight();
        return new Rectangle2D.Double(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h));
    }

    /** The topmost child of the super-selected shape (or of its ancestors) under the page point, or null. */
    public RMShape getShapeAt(Point2D p) {
        for (RMShape parent = superSelectedShape; parent != null && !(parent instanceof RMDocument); parent = parent.getParent()) {
            List<RMShape> children = parent.getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                Rectangle2D r = pageBounds(children.get(i));
                r.add(new Point2D.Double(r.getMaxX() + 2, r.getMaxY() + 2));
                r.add(new Point2D.Double(r.getX() - 2, r.getY() - 2));
                if (r.contains(p)) {
                    return children.get(i);
                }
            }
        }
        return null;
    }

    /** The handle (0..8, row by row, 4 = none) of the shape under the page point, or -1. */
    public int getHandleAt(RMShape shape, Point2D p) {
        Rectangle2D r = pageBounds(shape);
        double size = HANDLE / getZoomFactor();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (row * 3 + col != 4 && Math.abs(p.getX() - (r.getX() + col * r.getWidth() / 2)) <= size
                        && Math.abs(p.getY() - (r.getY() + row * r.getHeight() / 2)) <= size) {
                    return row * 3 + col;
                }
            }
        }
        return -1;
    }

    @Override
    protected void paintPageExtras(Graphics2D g, RMPage page) {
        RMDocument doc = getDocument();
        float z = getZoomFactor();
        if (doc.getShowMargin()) {
            g.setColor(new Color(200, 200, 255));
            g.setStroke(new BasicStroke(0.5f / z, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {4 / z, 4 / z}, 0));
            g.draw(new Rectangle2D.Double(doc.getMarginLeft(), doc.getMarginTop(), page.getWidth() - doc.getMarginLeft() - doc.getMarginRight(),
                    page.getHeight() - doc.getMarginTop() - doc.getMarginBottom()));
        }
        g.setStroke(new BasicStroke(0.5f / z));
        paintOutlines(g, page, 0, 0);
        if (superSelectedShape != null && superSelectedShape.getPageShape() == page && !(superSelectedShape instanceof RMPage)) {
            g.setColor(Color.GRAY);
            g.draw(pageBounds(superSelectedShape));
        }
        g.setStroke(new BasicStroke(1f / z));
        double size = HANDLE / z;
        for (RMShape s : selectedShapes) {
            Rectangle2D r = pageBounds(s);
            g.setColor(new Color(0, 120, 215));
            g.draw(r);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    if (row * 3 + col != 4) {
                        Rectangle2D h = new Rectangle2D.Double(r.getX() + col * r.getWidth() / 2 - size, r.getY() + row * r.getHeight() / 2 - size, 2 * size, 2 * size);
                        g.setColor(Color.WHITE);
                        g.fill(h);
                        g.setColor(new Color(0, 120, 215));
                        g.draw(h);
                    }
                }
            }
        }
        currentTool.paintTool(g);
    }

    /** Light outlines of the shapes the outputs draw nothing for (groups, rows, texts), and the table rows' titles. */
    private void paintOutlines(Graphics2D g, RMParentShape parent, double ox, double oy) {
        for (RMShape child : parent.getChildren()) {
            double x = ox + child.getX(), y = oy + child.getY();
            if (!child.isGraphic() && (child instanceof RMParentShape || child instanceof RMTextShape)) {
                g.setColor(new Color(210, 210, 210));
                g.draw(new Rectangle2D.Double(x, y, child.getWidth(), child.getHeight()));
            }
            if (child instanceof com.garvozo.rm.shape.RMTableRow row) {
                g.setColor(new Color(150, 150, 150));
                g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 7));
                g.drawString(row.getTitle(), (float) (x + child.getWidth() + 3), (float) (y + 8));
            }
            if (child instanceof RMParentShape p) {
                paintOutlines(g, p, x, y);
            }
        }
    }

    // ---- editing commands

    /** Adds the shape (bounds in page coordinates) to the super-selected shape, or to the page, and selects it. */
    public void addShape(RMShape shape, String undoTitle) {
        RMDocument doc = getDocument();
        if (doc == null) {
            return;
        }
        doc.getUndoer().saveUndoState(undoTitle);
        RMParentShape parent = superSelectedShape instanceof RMParentShape p && !(p instanceof RMDocument) ? p : getSelectedPage();
        Rectangle2D origin = parent instanceof RMPage ? new Rectangle2D.Double() : pageBounds(parent);
        shape.setBounds(shape.getX() - origin.getX(), shape.getY() - origin.getY(), shape.getWidth(), shape.getHeight());
        parent.addChild(shape);
        setSelectedShape(shape);
    }

    public void addPage() {
        addPageAt(getDocument().getSelectedIndex() + 1);
    }

    public void addPagePrevious() {
        addPageAt(getDocument().getSelectedIndex());
    }

    private void addPageAt(int index) {
        RMDocument doc = getDocument();
        doc.getUndoer().saveUndoState("Add Page");
        RMPage page = new RMPage(doc.getWidth(), doc.getHeight());
        doc.addChild(page, index);
        setSelectedShapes(new ArrayList<>());
        selectPage(index);
        setSuperSelectedShape(page);
    }

    public void removePage() {
        removePage(getDocument().getSelectedIndex());
    }

    public void removePage(int index) {
        RMDocument doc = getDocument();
        if (doc.getPageCount() <= 1 || index < 0 || index >= doc.getPageCount()) {
            return;
        }
        doc.getUndoer().saveUndoState("Remove Page");
        doc.removeChild(doc.getPage(index));
        selectPage(Math.min(index, doc.getPageCount() - 1));
        setSuperSelectedShape(getSelectedPage());
    }

    public void copy() {
        flushEditingChanges();
        List<RMShape> shapes = deletableSelection();
        if (!shapes.isEmpty()) {
            RMParentShape holder = new RMParentShape();
            for (RMShape s : shapes) {
                holder.addChild(s.clone());
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new RMEditorClipboard.ShapesTransferable(
                    new String(new RMArchiver().writeObject(holder), java.nio.charset.StandardCharsets.UTF_8)), null);
        }
    }

    public void cut() {
        copy();
        delete();
    }

    /** Pastes copied shapes (a little offset) into the super-selected shape or page, or a text as a new text shape. */
    public void paste() {
        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        if (t == null || getDocument() == null) {
            return;
        }
        try {
            if (t.isDataFlavorSupported(RMEditorClipboard.RMDataFlavor)) {
                RMParentShape holder = (RMParentShape) new RMArchiver().readObject((String) t.getTransferData(RMEditorClipboard.RMDataFlavor));
                getDocument().getUndoer().saveUndoState("Paste");
                RMParentShape parent = superSelectedShape instanceof RMParentShape p && !(p instanceof RMDocument) ? p : getSelectedPage();
                List<RMShape> pasted = new ArrayList<>();
                for (RMShape s : new ArrayList<>(holder.getChildren())) {
                    s.setBounds(s.getX() + 10, s.getY() + 10, s.getWidth(), s.getHeight());
                    pasted.add(parent.addChild(s));
                }
                setSelectedShapes(pasted);
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String text = (String) t.getTransferData(DataFlavor.stringFlavor);
                addShape(new RMTextShape(36, 36, 200, 20, text), "Paste");
            }
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public void delete() {
        flushEditingChanges();
        List<RMShape> shapes = deletableSelection();
        if (shapes.isEmpty() || getDocument() == null) {
            return;
        }
        getDocument().getUndoer().saveUndoState("Delete");
        for (RMShape s : shapes) {
            s.getParent().removeChild(s);
        }
        setSelectedShapes(new ArrayList<>());
    }

    private List<RMShape> deletableSelection() {
        List<RMShape> list = new ArrayList<>();
        for (RMShape s : selectedShapes) {
            if (s.isDeletable() && s.getParent() != null && !(s instanceof RMPage)) {
                list.add(s);
            }
        }
        return list;
    }

    public void runZoomPanel() {
        String value = JOptionPane.showInputDialog(this, "Zoom (%)", Math.round(getZoomFactor() * 100));
        if (value != null) {
            try {
                setZoomFactor(Float.parseFloat(value.trim()) / 100);
            } catch (NumberFormatException e) {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    /** The first key of the document's sample data holding a list (a dataset), or "Data". */
    public String getFirstDatasetKey() {
        RMDocument doc = getDocument();
        if (doc != null && doc.getDataSource() != null) {
            for (Map.Entry<String, Object> e : doc.getDataSource().getDataset().entrySet()) {
                if (e.getValue() instanceof List) {
                    return e.getKey();
                }
            }
        }
        return "Data";
    }

    // ---- text editing in place

    /** Opens an in-place text area over the text shape. */
    public void startTextEditing(RMTextShape text) {
        stopTextEditing();
        editedText = text;
        textArea = new JTextArea(text.getText());
        textArea.setFont(text.getFont().awt().deriveFont((float) (text.getFontSize() * getZoomFactor())));
        textArea.setBorder(javax.swing.BorderFactory.createLineBorder(new Color(0, 120, 215)));
        AffineTransform t = getPageTransform(0);
        Rectangle2D r = t.createTransformedShape(pageBounds(text)).getBounds2D();
        setLayout(null);
        textArea.setBounds(r.getBounds());
        textArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                flushEditingChanges();
            }
        });
        add(textArea);
        textArea.requestFocusInWindow();
        repaint();
    }

    /** The in-place text editor, or null when no text is being edited. */
    public RMEditorTextEditor getTextEditor() {
        return textArea == null ? null : new RMEditorTextEditor(textArea);
    }

    /** Writes a text being edited in place back to its shape, and closes the text area. */
    public void flushEditingChanges() {
        if (textArea != null && editedText != null) {
            if (!textArea.getText().equals(editedText.getText())) {
                getDocument().getUndoer().saveUndoState("Edit Text");
                editedText.setText(textArea.getText());
            }
        }
        stopTextEditing();
    }

    private void stopTextEditing() {
        if (textArea != null) {
            JTextArea area = textArea;
            textArea = null;
            editedText = null;
            remove(area);
            repaint();
        }
    }

    /** Takes dropped data keys ("@key@" text: into the text under the point, else a new text) and palette shapes. */
    private class DropHandler extends TransferHandler {
        @Override
        public boolean canImport(TransferSupport support) {
            return getDocument() != null;
        }

        @Override
        public boolean importData(TransferSupport support) {
            Point2D p;
            try {
                p = getPageTransform(0).inverseTransform(support.getDropLocation().getDropPoint(), null);
            } catch (NoninvertibleTransformException e) {
                return false;
            }
            Transferable t = support.getTransferable();
            try {
                for (DataFlavor flavor : t.getTransferDataFlavors()) {
                    if (DataFlavor.stringFlavor.equals(flavor)) {
                        continue;
                    }
                    Object data = t.getTransferData(flavor);
                    if (data instanceof Class<?> c && RMShape.class.isAssignableFrom(c)) {
                        RMShape shape = GenericInstantiationTool.createShape((Class<? extends RMShape>) c, RMEditor.this);
                        shape.setBounds(p.getX(), p.getY(), Math.max(shape.getWidth(), 200), Math.max(shape.getHeight(), 150));
                        addShape(shape, "Add " + c.getSimpleName());
                        return true;
                    }
                }
                if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    String text = (String) t.getTransferData(DataFlavor.stringFlavor);
                    RMShape hit = getShapeAt(p);
                    while (hit instanceof RMParentShape parent && !parent.getChildren().isEmpty()) {
                        RMShape inner = null;
                        for (RMShape child : parent.getChildren()) {
                            if (pageBounds(child).contains(p)) {
                                inner = child;
                            }
                        }
                        if (inner == null) {
                            break;
                        }
                        hit = inner;
                    }
                    if (hit instanceof RMTextShape textShape) {
                        getDocument().getUndoer().saveUndoState("Drop Key");
                        textShape.setText(textShape.getText() + text);
                        setSelectedShape(textShape);
                    } else {
                        addShape(new RMTextShape(p.getX(), p.getY(), 120, 18, text), "Drop Key");
                    }
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }
}

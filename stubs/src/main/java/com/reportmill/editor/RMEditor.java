// Stand-in for the legacy editor's view: shows the selected page of a legacy document; click selects a shape, drag
// moves it, a shape tool places a new shape at the click; edits can be undone; preview shows the filled report.
package com.reportmill.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import com.reportmill.base.RMDocument;
import com.reportmill.base.ReportMill;
import com.reportmill.graphics.RMStroke;
import com.reportmill.panels.InspectorPanel;
import com.reportmill.shape.RMPage;
import com.reportmill.shape.RMShape;
import com.reportmill.shape.RMTable;
import com.reportmill.shape.RMText;

public class RMEditor extends JComponent {
    private static final int MARGIN = 20;
    private static RMEditor mainEditor;

    private RMDocument document = new RMDocument(612, 792);
    private final List<RMShape> selectedShapes = new ArrayList<>();
    private final Deque<Undo> undos = new ArrayDeque<>();
    private String undoTitle;
    private Class<? extends RMShape> currentTool;
    private RMDocument previewDocument;
    private Point2D dragStart;
    private double dragX, dragY;

    private record Undo(String title, Runnable action) { }

    public RMEditor() {
        mainEditor = this;
        setOpaque(true);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressed(toPage(e));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                dragged(toPage(e));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                released();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The editor last created or made main. */
    public static RMEditor mainEditor() {
        return mainEditor;
    }

    static void setMainEditor(RMEditor editor) {
        mainEditor = editor;
    }

    public RMDocument getDocument() {
        return document;
    }

    /** Shows the document (a new one-page Letter document for null); selection and undos start empty. */
    public void setDocument(RMDocument doc) {
        document = doc != null ? doc : new RMDocument(612, 792);
        if (document.getPageCount() == 0) {
            document.addPage();
        }
        selectedShapes.clear();
        undos.clear();
        previewDocument = null;
        revalidate();
        repaint();
        firePropertyChange("SelectedShapes", null, selectedShapes);
    }

    public RMPage getSelectedPage() {
        // In this stub the page shown, hit-tested and added to is always the document's first
        // page, whatever other pages it has. The library's editor returns the document's selected
        // page instead, so there each page of a document with several pages can be shown and
        // edited.
        return document.getPage(0);
    }

    public List<RMShape> getSelectedShapes() {
        return selectedShapes;
    }

    /** The shape new shapes go into: the page shown. */
    public RMShape firstSuperSelectedShapeThatAcceptsChildren() {
        return getSelectedPage();
    }

    public void selectShape(RMShape shape) {
        selectedShapes.clear();
        if (shape != null) {
            selectedShapes.add(shape);
        }
        repaint();
        firePropertyChange("SelectedShapes", null, selectedShapes);
    }

    /** The title of the next undoable change. */
    public void undoerSetUndoTitle(String title) {
        undoTitle = title;
    }

    /** Adds the child to the parent shape, undoably. */
    public void undoerAddChildToShape(RMShape child, RMShape parent) {
        parent.addChild(child);
        addUndo(() -> parent.removeChild(child));
        repaint();
    }

    /** Removes the selected shapes (pages stay), undoably. */
    public void deleteSelectedShapes() {
        undoerSetUndoTitle("Delete");
        for (RMShape shape : new ArrayList<>(selectedShapes)) {
            RMShape parent = shape.getParent();
            if (parent != null && !(shape instanceof RMPage)) {
                int index = parent.indexOf(shape);
                parent.removeChild(shape);
                addUndo(() -> parent.addChild(shape, index));
            }
        }
        selectShape(null);
    }

    private void addUndo(Runnable action) {
        undos.push(new Undo(undoTitle != null ? undoTitle : "Edit", action));
        undoTitle = null;
    }

    /** The title of the change Undo reverts, or null when there is none. */
    public String getUndoTitle() {
        return undos.isEmpty() ? null : undos.peek().title();
    }

    public void undo() {
        if (!undos.isEmpty()) {
            undos.pop().action().run();
            selectShape(null);
        }
    }

    /** The tool for the next click: a shape class to place (RMText, RMShape, RMTable), or null for selecting. */
    public void setCurrentTool(Class<? extends RMShape> tool) {
        currentTool = tool;
        setCursor(Cursor.getPredefinedCursor(tool != null ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public void setCurrentToolToSelectTool() {
        setCurrentTool(null);
    }

    public String getFileDescription() {
        return "Report templates";
    }

    public String getFileExtension() {
        return "rpt";
    }

    public boolean isPreview() {
        return previewDocument != null;
    }

    /** In preview the document is shown filled from its data source (a Map), without selection. */
    @SuppressWarnings("unchecked")
    public void setPreview(boolean preview) {
        Object source = document.getDataSource();
        previewDocument = preview ? document.generateReport(source instanceof Map<?, ?> m ? (Map<String, ?>) m : Map.of()) : null;
        repaint();
    }

    /** Applies the inspector's pending edits to the shapes. */
    public void flushEditingChanges() {
        InspectorPanel.shared().flushEditingChanges();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension((int) getSelectedPage().getWidth() + 2 * MARGIN, (int) getSelectedPage().getHeight() + 2 * MARGIN);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(MARGIN, MARGIN);
        RMPage page = previewDocument != null ? previewDocument.getPage(0) : getSelectedPage();
        page.paint(g);
        if (previewDocument != null) {
            if (ReportMill.isWatermarked()) {
                g.setColor(new Color(255, 0, 0, 60));
                g.setFont(new Font(Font.DIALOG, Font.BOLD, 96));
                g.rotate(-Math.PI / 4, page.getWidth() / 2, page.getHeight() / 2);
                g.drawString(ReportMill.WATERMARK, (float) page.getWidth() / 2 - 120, (float) page.getHeight() / 2);
            }
        } else {
            g.setColor(new Color(60, 120, 255));
            g.setStroke(new BasicStroke(2));
            for (RMShape shape : selectedShapes) {
                Point2D p = toPage(shape);
                g.draw(new Rectangle2D.Double(p.getX() - 1, p.getY() - 1, shape.getWidth() + 2, shape.getHeight() + 2));
            }
        }
        g.dispose();
    }

    private Point2D toPage(MouseEvent e) {
        return new Point2D.Double(e.getX() - MARGIN, e.getY() - MARGIN);
    }

    /** The shape's top left corner in page coordinates. */
    private static Point2D toPage(RMShape shape) {
        double x = 0, y = 0;
        for (RMShape s = shape; s != null && !(s instanceof RMPage); s = s.getParent()) {
            x += s.getX();
            y += s.getY();
        }
        return new Point2D.Double(x, y);
    }

    private void pressed(Point2D point) {
        if (previewDocument != null) {
            return;
        }
        if (currentTool != null) {
            RMShape shape = newShape(currentTool);
            shape.setXY(point.getX(), point.getY());
            undoerSetUndoTitle("Add Shape");
            undoerAddChildToShape(shape, firstSuperSelectedShapeThatAcceptsChildren());
            setCurrentToolToSelectTool();
            selectShape(shape);
            return;
        }
        RMShape hit = getSelectedPage().getShapeAt(point);
        selectShape(hit instanceof RMPage ? null : hit);
        if (hit != null && !(hit instanceof RMPage)) {
            dragStart = point;
            dragX = hit.getX();
            dragY = hit.getY();
        }
    }

    private void dragged(Point2D point) {
        if (dragStart != null && selectedShapes.size() == 1) {
            selectedShapes.get(0).setXY(dragX + point.getX() - dragStart.getX(), dragY + point.getY() - dragStart.getY());
            repaint();
        }
    }

    private void released() {
        if (dragStart != null && selectedShapes.size() == 1) {
            RMShape shape = selectedShapes.get(0);
            double x = dragX, y = dragY;
            if (shape.getX() != x || shape.getY() != y) {
                undoerSetUndoTitle("Move");
                addUndo(() -> shape.setXY(x, y));
                firePropertyChange("SelectedShapes", null, selectedShapes);
            }
        }
        dragStart = null;
    }

    private static RMShape newShape(Class<? extends RMShape> tool) {
        if (tool == RMText.class) {
            RMText text = new RMText("Text");
            text.setSize(120, 20);
            return text;
        }
        if (tool == RMTable.class) {
            RMTable table = new RMTable();
            table.setSize(400, 0);
            table.addRow(true, 20, "");
            table.addRow(false, 20, "");
            return table;
        }
        RMShape rect = new RMShape();
        rect.setSize(100, 60);
        rect.setStroke(RMStroke.DEFAULT);
        return rect;
    }
}

// Stand-in for the report engine's editor shape commands (the designer's Shapes menu and format toolbar): group,
// order, align, size, paths, image, and font/format of the selected shapes. Each change is one undo step.
package com.garvozo.rm.editor;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import com.garvozo.rm.base.RMAWTUtils;
import com.garvozo.rm.base.RMNumberFormat;
import com.garvozo.rm.base.RMTypes;
import com.garvozo.rm.shape.RMImageShape;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMPathShape;
import com.garvozo.rm.shape.RMPolygonShape;
import com.garvozo.rm.shape.RMRectShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMShapeImager;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.rm.text.RMFont;

public class RMEditorShapes {

    private static List<RMShape> selection(RMEditor e) {
        List<RMShape> list = new ArrayList<>();
        for (RMShape s : e.getSelectedShapes()) {
            if (s.getParent() != null && !(s instanceof com.garvozo.rm.shape.RMPage)) {
                list.add(s);
            }
        }
        return list;
    }

    /** Runs the change on each selected shape as one undo step. */
    private static void change(RMEditor e, String title, Consumer<RMShape> change) {
        List<RMShape> shapes = selection(e);
        if (shapes.isEmpty()) {
            return;
        }
        e.getDocument().getUndoer().saveUndoState(title);
        shapes.forEach(change);
        e.repaint();
    }

    private static List<RMTextShape> texts(RMEditor e) {
        List<RMTextShape> list = new ArrayList<>();
        for (RMShape s : e.getSelectedShapes()) {
            collectTexts(s, list);
        }
        return list;
    }

    private static void collectTexts(RMShape s, List<RMTextShape> list) {
        if (s instanceof RMTextShape t) {
            list.add(t);
        }
        for (RMShape child : s.getChildren()) {
            collectTexts(child, list);
        }
    }

    private static void changeTexts(RMEditor e, String title, Consumer<RMTextShape> change) {
        List<RMTextShape> texts = texts(e);
        if (!texts.isEmpty()) {
            e.getDocument().getUndoer().saveUndoState(title);
            texts.forEach(change);
            e.repaint();
        }
    }

    // ---- grouping and order

    /** Groups the shapes (null: the selection) into the group (null: a new group) in their parent. */
    public static void groupShapes(RMEditor e, List<RMShape> shapes, RMParentShape group) {
        List<RMShape> list = shapes != null ? shapes : selection(e);
        if (list.isEmpty()) {
            return;
        }
        e.getDocument().getUndoer().saveUndoState("Group");
        RMParentShape parent = list.get(0).getParent();
        Rectangle2D bounds = list.get(0).getFrame();
        list.forEach(s -> bounds.add(s.getFrame()));
        RMParentShape g = group != null ? group : new RMParentShape();
        g.setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        parent.addChild(g, parent.indexOfChild(list.get(0)));
        for (RMShape s : list) {
            s.getParent().removeChild(s);
            s.setBounds(s.getX() - bounds.getX(), s.getY() - bounds.getY(), s.getWidth(), s.getHeight());
            g.addChild(s);
        }
        e.setSelectedShape(g);
    }

    public static void ungroupShapes(RMEditor e) {
        List<RMShape> freed = new ArrayList<>();
        List<RMShape> groups = new ArrayList<>();
        for (RMShape s : selection(e)) {
            if (s.getClass() == RMParentShape.class) {
                groups.add(s);
            }
        }
        if (groups.isEmpty()) {
            return;
        }
        e.getDocument().getUndoer().saveUndoState("Ungroup");
        for (RMShape g : groups) {
            RMParentShape parent = g.getParent();
            int index = parent.indexOfChild(g);
            for (RMShape child : new ArrayList<>(g.getChildren())) {
                ((RMParentShape) g).removeChild(child);
                child.setBounds(child.getX() + g.getX(), child.getY() + g.getY(), child.getWidth(), child.getHeight());
                parent.addChild(child, index++);
                freed.add(child);
            }
            parent.removeChild(g);
        }
        e.setSelectedShapes(freed);
    }

    public static void bringToFront(RMEditor e) {
        change(e, "Bring to Front", s -> s.getParent().addChild(s, s.getParent().getChildCount()));
    }

    public static void sendToBack(RMEditor e) {
        change(e, "Send to Back", s -> s.getParent().addChild(s, 0));
    }

    // ---- alignment and size (relative to the first selected shape)

    private static void align(RMEditor e, String title, Consumer<RMShape> toFirst) {
        if (selection(e).size() > 1) {
            change(e, title, toFirst);
        }
    }

    private static RMShape first(RMEditor e) {
        return selection(e).get(0);
    }

    public static void makeRowTop(RMEditor e) { align(e, "Align Top", s -> s.setY(first(e).getY())); }
    public static void makeRowCenter(RMEditor e) { align(e, "Align Middle", s -> s.setY(first(e).getY() + (first(e).getHeight() - s.getHeight()) / 2)); }
    public static void makeRowBottom(RMEditor e) { align(e, "Align Bottom", s -> s.setY(first(e).getY() + first(e).getHeight() - s.getHeight())); }
    public static void makeColumnLeft(RMEditor e) { align(e, "Align Left", s -> s.setX(first(e).getX())); }
    public static void makeColumnCenter(RMEditor e) { align(e, "Align Center", s -> s.setX(first(e).getX() + (first(e).getWidth() - s.getWidth()) / 2)); }
    public static void makeColumnRight(RMEditor e) { align(e, "Align Right", s -> s.setX(first(e).getX() + first(e).getWidth() - s.getWidth())); }
    public static void makeSameSize(RMEditor e) { align(e, "Make Same Size", s -> s.setSize(first(e).getWidth(), first(e).getHeight())); }
    public static void makeSameWidth(RMEditor e) { align(e, "Make Same Width", s -> s.setWidth(first(e).getWidth())); }
    public static void makeSameHeight(RMEditor e) { align(e, "Make Same Height", s -> s.setHeight(first(e).getHeight())); }

    /** Spaces the shapes evenly between the leftmost and the rightmost. */
    public static void equallySpaceRow(RMEditor e) { space(e, true); }

    /** Spaces the shapes evenly between the topmost and the bottommost. */
    public static void equallySpaceColumn(RMEditor e) { space(e, false); }

    private static void space(RMEditor e, boolean row) {
        List<RMShape> list = selection(e);
        if (list.size() < 3) {
            return;
        }
        list.sort(Comparator.comparingDouble(s -> row ? s.getX() : s.getY()));
        double total = 0;
        for (RMShape s : list) {
            total += row ? s.getWidth() : s.getHeight();
        }
        RMShape a = list.get(0), b = list.get(list.size() - 1);
        double span = row ? b.getX() + b.getWidth() - a.getX() : b.getY() + b.getHeight() - a.getY();
        double gap = (span - total) / (list.size() - 1);
        e.getDocument().getUndoer().saveUndoState("Equally Space");
        double pos = row ? a.getX() : a.getY();
        for (RMShape s : list) {
            if (row) s.setX(pos); else s.setY(pos);
            pos += (row ? s.getWidth() : s.getHeight()) + gap;
        }
        e.repaint();
    }

    // ---- paths and images

    public static void combinePaths(RMEditor e) { paths(e, true); }
    public static void subtractPaths(RMEditor e) { paths(e, false); }

    /** Replaces the selected outline shapes by one polygon: their union, or the first minus the others. */
    private static void paths(RMEditor e, boolean add) {
        List<RMShape> list = new ArrayList<>();
        for (RMShape s : selection(e)) {
            if (s instanceof RMPathShape || s instanceof RMRectShape) {
                list.add(s);
            }
        }
        if (list.size() < 2) {
            return;
        }
        Area area = null;
        for (RMShape s : list) {
            Shape outline = s instanceof RMPathShape p ? p.getPath() : new Rectangle2D.Double(0, 0, s.getWidth(), s.getHeight());
            Area a = new Area(AffineTransform.getTranslateInstance(s.getX(), s.getY()).createTransformedShape(outline));
            if (area == null) area = a; else if (add) area.add(a); else area.subtract(a);
        }
        List<Point2D.Double> points = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO && !points.isEmpty()) {
                break;
            }
            if (type != PathIterator.SEG_CLOSE) {
                points.add(new Point2D.Double(c[0], c[1]));
            }
        }
        if (points.size() < 3) {
            return;
        }
        e.getDocument().getUndoer().saveUndoState(add ? "Combine Paths" : "Subtract Paths");
        RMParentShape parent = list.get(0).getParent();
        RMPolygonShape polygon = new RMPolygonShape();
        polygon.setPointsInParent(points);
        polygon.setFillColor(list.get(0).getFillColor());
        polygon.setStrokeColor(list.get(0).getStrokeColor());
        parent.addChild(polygon, parent.indexOfChild(list.get(0)));
        list.forEach(s -> s.getParent().removeChild(s));
        e.setSelectedShape(polygon);
    }

    /** Replaces each selected shape by an image shape of how it looks. */
    public static void convertToImage(RMEditor e) {
        List<RMShape> list = selection(e);
        if (list.isEmpty()) {
            return;
        }
        e.getDocument().getUndoer().saveUndoState("Convert to Image");
        List<RMShape> images = new ArrayList<>();
        for (RMShape s : list) {
            RMImageShape image = new RMImageShape();
            image.setImageBytes(RMAWTUtils.getBytesPNG(new RMShapeImager().createImage(s)));
            image.setBounds(s.getX(), s.getY(), s.getWidth(), s.getHeight());
            RMParentShape parent = s.getParent();
            parent.addChild(image, parent.indexOfChild(s));
            parent.removeChild(s);
            images.add(image);
        }
        e.setSelectedShapes(images);
    }

    // ---- text

    public static void setAlignmentX(RMEditor e, RMTypes.AlignX align) {
        String value = switch (align) {
            case Center -> RMShape.ALIGN_CENTER;
            case Right -> RMShape.ALIGN_RIGHT;
            default -> RMShape.ALIGN_LEFT;
        };
        changeTexts(e, "Align Text", t -> t.setAlignment(value));
    }

    /** The first selected text's number format (an RMNumberFormat), else its date format, else null. */
    public static Format getFormat(RMEditor e) {
        List<RMTextShape> texts = texts(e);
        if (texts.isEmpty()) {
            return null;
        }
        RMTextShape t = texts.get(0);
        try {
            if (t.getNumberFormat() != null) {
                return new RMNumberFormat(t.getNumberFormat());
            }
            return t.getDateFormat() == null ? null : new SimpleDateFormat(t.getDateFormat());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static void setFormat(RMEditor e, Format format) {
        changeTexts(e, "Set Format", t -> {
            if (format instanceof RMNumberFormat n) {
                t.setNumberFormat(n.toPattern());
            } else if (format instanceof SimpleDateFormat d) {
                t.setDateFormat(d.toPattern());
            } else if (format == null) {
                t.setNumberFormat(null);
                t.setDateFormat(null);
            }
        });
    }

    public static RMFont getFont(RMEditor e) {
        List<RMTextShape> texts = texts(e);
        return texts.isEmpty() ? RMFont.DEFAULT : texts.get(0).getFont();
    }

    public static void setFontSize(RMEditor e, float size, boolean relative) {
        changeTexts(e, "Font Size", t -> t.setFontSize(Math.max(1, relative ? t.getFontSize() + size : size)));
    }

    public static void setFontBold(RMEditor e, boolean bold) {
        changeTexts(e, "Bold", t -> t.setBold(bold));
    }

    public static void setFontItalic(RMEditor e, boolean italic) {
        changeTexts(e, "Italic", t -> t.setItalic(italic));
    }

    /** Switches underlining of the selected texts (by the first one's state). */
    public static void setUnderlined(RMEditor e) {
        List<RMTextShape> texts = texts(e);
        if (!texts.isEmpty()) {
            boolean underline = !texts.get(0).isUnderlined();
            changeTexts(e, "Underline", t -> t.setUnderlined(underline));
        }
    }
}

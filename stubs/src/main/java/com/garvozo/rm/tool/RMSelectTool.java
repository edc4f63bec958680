// Stand-in for the report engine's select tool: click selects (shift adds), drag moves the selection or resizes it
// by a handle, double click enters a group or edits a text.
package com.garvozo.rm.tool;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTextShape;

public class RMSelectTool extends RMTool {
    private Point2D last;
    private RMShape resizing;
    private int handle = -1;
    private boolean changed;

    @Override
    public void mousePressed(MouseEvent e, Point2D p) {
        last = p;
        changed = false;
        resizing = null;
        for (RMShape s : editor.getSelectedShapes()) {
            int h = editor.getHandleAt(s, p);
            if (h >= 0) {
                resizing = s;
                handle = h;
                return;
            }
        }
        RMShape hit = editor.getShapeAt(p);
        if (e.getClickCount() == 2 && hit != null) {
            if (hit instanceof RMTextShape text) {
                editor.setSelectedShape(text);
                editor.startTextEditing(text);
            } else if (hit instanceof RMParentShape) {
                editor.setSuperSelectedShape(hit);
            }
            return;
        }
        if (hit == null) {
            editor.setSelectedShapes(new ArrayList<>());
        } else if (e.isShiftDown()) {
            List<RMShape> list = new ArrayList<>(editor.getSelectedShapes());
            if (!list.remove(hit)) {
                list.add(hit);
            }
            editor.setSelectedShapes(list);
        } else if (!editor.isSelected(hit)) {
            editor.setSelectedShape(hit);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e, Point2D p) {
        if (last == null || editor.getSelectedShapes().isEmpty()) {
            return;
        }
        double dx = p.getX() - last.getX(), dy = p.getY() - last.getY();
        if (!changed) {
            editor.getDocument().getUndoer().saveUndoState(resizing != null ? "Resize" : "Move");
            changed = true;
        }
        if (resizing != null) {
            Rectangle2D r = resizing.getFrame();
            double x = r.getX(), y = r.getY(), w = r.getWidth(), h = r.getHeight();
            int col = handle % 3, row = handle / 3;
            if (col == 0) { x += dx; w -= dx; } else if (col == 2) { w += dx; }
            if (row == 0) { y += dy; h -= dy; } else if (row == 2) { h += dy; }
            resizing.setBounds(x, y, Math.max(2, w), Math.max(2, h));
        } else {
            for (RMShape s : editor.getSelectedShapes()) {
                if (s.getParent() != null && !(s instanceof com.garvozo.rm.shape.RMPage)) {
                    s.setBounds(s.getX() + dx, s.getY() + dy, s.getWidth(), s.getHeight());
                }
            }
        }
        last = p;
        editor.repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e, Point2D p) {
        last = null;
        resizing = null;
    }
}

// Stand-in for the report engine's editor tool: handles the editor's mouse events, in page coordinates.
package com.garvozo.rm.tool;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import com.garvozo.rm.editor.RMEditor;

public abstract class RMTool {
    protected RMEditor editor;

    /** Called by the editor when the tool becomes its current tool. */
    public void activateTool(RMEditor editor) {
        this.editor = editor;
    }

    /** Ends what the tool is doing (e.g. a polygon being drawn). */
    public void deactivateTool() {
    }

    public void mousePressed(MouseEvent e, Point2D point) {
    }

    public void mouseDragged(MouseEvent e, Point2D point) {
    }

    public void mouseReleased(MouseEvent e, Point2D point) {
    }

    /** Paints what the tool is making over the page, in page coordinates. */
    public void paintTool(Graphics2D g) {
    }
}

// Stand-in for the host designer's design panel: the zoomable surface a window is designed on;
// unzoom turns a point on the screen into a point of the design at 100%.
package com.garvozo.ignition.designer.designable;

import java.awt.Point;

import javax.swing.JPanel;

public class DesignPanel extends JPanel {

    private double zoom = 1.0;

    public DesignPanel() {
        super(null);
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        revalidate();
        repaint();
    }

    public Point unzoom(Point p) {
        return new Point((int) Math.round(p.x / zoom), (int) Math.round(p.y / zoom));
    }
}

// Stand-in for the report engine's outline shapes' base: a shape drawn as an outline, filled with its fill colour
// and stroked with its stroke colour (black when none).
package com.garvozo.rm.shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public abstract class RMPathShape extends RMShape {

    /** The outline in the shape's own coordinates. */
    public abstract Shape getPath();

    @Override
    public boolean isGraphic() {
        return true;
    }

    @Override
    public void paintShape(Graphics2D g) {
        paintOutline(g, this, getPath());
    }

    static void paintOutline(Graphics2D g, RMShape shape, Shape path) {
        if (shape.getFillColor() != null) {
            g.setColor(shape.getFillColor().awt());
            g.fill(path);
        }
        g.setColor(shape.getStrokeColor() != null ? shape.getStrokeColor().awt() : Color.BLACK);
        g.setStroke(new BasicStroke(1f));
        g.draw(path);
    }
}

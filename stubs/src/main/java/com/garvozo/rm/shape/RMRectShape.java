// Stand-in for the report engine's rectangle shape: an outlined box (filled when it has a fill colour).
package com.garvozo.rm.shape;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMRectShape")
@ShapeMeta(category = "reporting.Category.Shapes", iconPath = "rectangle")
public class RMRectShape extends RMShape {
    public RMRectShape() {
    }

    public RMRectShape(double x, double y, double width, double height) {
        setBounds(x, y, width, height);
    }

    @Override
    public boolean isGraphic() {
        return getFillColor() != null || getStrokeColor() != null;
    }

    @Override
    public void paintShape(java.awt.Graphics2D g) {
        RMPathShape.paintOutline(g, this, new java.awt.geom.Rectangle2D.Double(0, 0, getWidth(), getHeight()));
    }

    @Override
    public String getXMLName() {
        return "rect";
    }
}

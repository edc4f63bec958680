// Stand-in for the report engine's line shape: a line from (x, y) to (x + width, y + height).
package com.garvozo.rm.shape;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMLineShape")
@ShapeMeta(category = "reporting.Category.Shapes", iconPath = "line")
public class RMLineShape extends RMShape {
    public RMLineShape() {
    }

    public RMLineShape(double x, double y, double width, double height) {
        setBounds(x, y, width, height);
    }

    @Override
    public String getXMLName() {
        return "line";
    }
}

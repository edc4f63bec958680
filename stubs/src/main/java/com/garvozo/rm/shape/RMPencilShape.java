// Stand-in for the report engine's pencil shape: a free-hand line through points, left open.
package com.garvozo.rm.shape;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMPencilShape")
@ShapeMeta(category = "reporting.Category.Shapes", iconPath = "pencil")
public class RMPencilShape extends RMPolygonShape {

    @Override
    protected boolean isClosed() {
        return false;
    }

    @Override
    public String getXMLName() {
        return "pencil";
    }
}

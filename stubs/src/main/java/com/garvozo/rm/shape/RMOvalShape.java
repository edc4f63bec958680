// Stand-in for the report engine's oval shape: an ellipse filling its box.
package com.garvozo.rm.shape;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMOvalShape")
@ShapeMeta(category = "reporting.Category.Shapes", iconPath = "oval")
public class RMOvalShape extends RMPathShape {

    @Override
    public Shape getPath() {
        return new Ellipse2D.Double(0, 0, getWidth(), getHeight());
    }

    @Override
    public String getXMLName() {
        return "oval";
    }
}

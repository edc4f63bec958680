// Stand-in for the report engine's rectangle shape: an outlined box.
package com.garvozo.rm.shape;

public class RMRectShape extends RMShape {
    public RMRectShape() {
    }

    public RMRectShape(double x, double y, double width, double height) {
        setBounds(x, y, width, height);
    }

    @Override
    public String getXMLName() {
        return "rect";
    }
}

// Stand-in for the report engine's size: a width and a height in points.
package com.garvozo.rm.base;

public class RMSize {
    public double width;
    public double height;

    public RMSize(double width, double height) {
        this.width = width;
        this.height = height;
    }
}

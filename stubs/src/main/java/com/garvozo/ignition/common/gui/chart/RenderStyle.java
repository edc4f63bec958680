// Stand-in for the host platform's XY chart render styles. A pen stores the index of its style in
// getCommonStyles(), so the order is fixed.
package com.garvozo.ignition.common.gui.chart;

public enum RenderStyle {
    LINE("Line", true, false, false, false),
    LINE_SHAPES("Line w/ Shapes", true, true, false, false),
    SHAPES("Shapes", false, true, false, false),
    STEP("Step Line", true, false, false, false),
    SPLINE("Spline", true, false, false, false),
    AREA("Area", false, false, false, false),
    BAR("Bar", false, false, true, false),
    STEP_AREA("Step Area", false, false, false, false),
    DOT("Dot", false, false, false, true);

    private final String display;
    private final boolean line;
    private final boolean shape;
    private final boolean bar;
    private final boolean dot;

    RenderStyle(String display, boolean line, boolean shape, boolean bar, boolean dot) {
        this.display = display;
        this.line = line;
        this.shape = shape;
        this.bar = bar;
        this.dot = dot;
    }

    /** The styles in their stored order (a pen's style is an index into this array). */
    public static RenderStyle[] getCommonStyles() {
        return values();
    }

    /** Whether the style draws lines (dash and weight apply). */
    public boolean isLine() {
        return line;
    }

    /** Whether the style draws a shape at each point (shape and fill apply). */
    public boolean isShape() {
        return shape;
    }

    public boolean isBar() {
        return bar;
    }

    /** Whether the style draws dots (the weight is the dot size). */
    public boolean isDot() {
        return dot;
    }

    @Override
    public String toString() {
        return display;
    }
}

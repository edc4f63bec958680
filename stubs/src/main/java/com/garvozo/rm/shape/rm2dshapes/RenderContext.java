// Stand-in for the report engine's render context: what a report is generated for (a display or an output file).
package com.garvozo.rm.shape.rm2dshapes;

public class RenderContext {
    public static final RenderContext DEFAULT_DISPLAY = new RenderContext("display");
    public static final RenderContext DEFAULT_OUTPUT = new RenderContext("output");

    private final String name;

    public RenderContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

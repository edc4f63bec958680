// Stand-in for the host platform's XY chart render options: a render style (an index into
// RenderStyle.getCommonStyles()) and per-series colour, dash, line weight, shape, fill and bar labels, from which
// createRenderer builds a JFreeChart renderer.
package com.garvozo.ignition.common.gui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;

/**
 * createRenderer maps the style to a JFreeChart renderer, then sets each series' colour, stroke
 * and shape from the abstract getters. A style or shape index out of range falls back to entry 0.
 * A dash text that parseDashPattern rejects makes createRenderer throw NumberFormatException. The
 * dot size is the line weight rounded, but at least 1: a weight of 2.5 gives 3, and 0.4 gives 1.
 */
public abstract class RenderOptions {

    private static final Shape[] SHAPES = DefaultDrawingSupplier.createStandardSeriesShapes();

    private final int style;

    protected RenderOptions(int style) {
        this.style = style;
    }

    public RenderStyle getStyle() {
        RenderStyle[] styles = RenderStyle.getCommonStyles();
        return styles[style >= 0 && style < styles.length ? style : 0];
    }

    protected abstract int getSeriesCount();

    protected abstract Color getSeriesColor(int series);

    /** The dash pattern text, e.g. "4,2" (blank: solid). */
    protected abstract String getSeriesDashString(int series);

    protected abstract float getSeriesLineWeight(int series);

    /** An index into the standard series shapes. */
    protected abstract int getSeriesShape(int series);

    protected abstract boolean isSeriesBarLabelsVisible(int series);

    protected abstract boolean isSeriesFillShape(int series);

    /** The dash lengths of a comma- or space-separated pattern; null for blank text (a solid line). */
    public static float[] parseDashPattern(String text) throws NumberFormatException {
        if (text == null || text.isBlank()) {
            return null;
        }
        String[] parts = text.trim().split("[,\\s]+");
        float[] dash = new float[parts.length];
        boolean anyLength = false;
        for (int i = 0; i < parts.length; i++) {
            dash[i] = Float.parseFloat(parts[i]);
            if (dash[i] < 0) {
                throw new NumberFormatException("Negative dash length: " + parts[i]);
            }
            anyLength |= dash[i] > 0;
        }
        if (!anyLength) {
            throw new NumberFormatException("A dash pattern needs a length above zero: " + text);
        }
        return dash;
    }

    /** A renderer of the options' style with each series' colour, stroke, shape, fill and labels. */
    public static XYItemRenderer createRenderer(RenderOptions options) {
        RenderStyle style = options.getStyle();
        AbstractXYItemRenderer renderer = switch (style) {
            case LINE -> new XYLineAndShapeRenderer(true, false);
            case LINE_SHAPES -> new XYLineAndShapeRenderer(true, true);
            case SHAPES -> new XYLineAndShapeRenderer(false, true);
            case STEP -> new XYStepRenderer();
            case SPLINE -> new XYSplineRenderer();
            case AREA -> new XYAreaRenderer();
            case BAR -> new XYBarRenderer();
            case STEP_AREA -> new XYStepAreaRenderer();
            case DOT -> new XYDotRenderer();
        };
        if (renderer instanceof XYSplineRenderer spline) {
            spline.setDefaultShapesVisible(false);
        }
        for (int s = 0; s < options.getSeriesCount(); s++) {
            renderer.setSeriesPaint(s, options.getSeriesColor(s));
            float weight = options.getSeriesLineWeight(s);
            float[] dash = parseDashPattern(options.getSeriesDashString(s));
            renderer.setSeriesStroke(s, dash == null ? new BasicStroke(weight)
                : new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
            int shape = options.getSeriesShape(s);
            renderer.setSeriesShape(s, SHAPES[shape >= 0 && shape < SHAPES.length ? shape : 0]);
            if (renderer instanceof XYLineAndShapeRenderer lines) {
                lines.setSeriesShapesFilled(s, options.isSeriesFillShape(s));
            }
            if (renderer instanceof XYBarRenderer bars) {
                bars.setSeriesItemLabelGenerator(s, new StandardXYItemLabelGenerator());
                bars.setSeriesItemLabelsVisible(s, options.isSeriesBarLabelsVisible(s));
            }
            if (renderer instanceof XYDotRenderer dots) {
                int size = Math.max(1, Math.round(weight));
                dots.setDotWidth(size);
                dots.setDotHeight(size);
            }
        }
        return renderer;
    }
}

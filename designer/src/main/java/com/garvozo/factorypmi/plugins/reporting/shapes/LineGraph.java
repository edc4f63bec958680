/*
 * Plots numeric series from report data as lines, filled areas or dots. generate reads the row
 * list under listKey and builds one point list per y column, pairing each y value with the first
 * column's x value. paintShape scales all points into the shape using shared axis ranges and draws
 * each series in its color. The series list is the only state shared between the two, so
 * paintShape draws no series until generate has run and afterwards shows the points of the last
 * generate. toXML and fromXML keep the settings, not the points.
 */
package com.garvozo.factorypmi.plugins.reporting.shapes;

import com.reportmill.base.RMArchiver;
import com.reportmill.shape.RMShape;
import com.ribs.RXArchiver;
import com.ribs.RXElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A line graph for the legacy report editor: the rows of the dataset under the list key give one point each, the
 * first of the keys being the x value (a number or a date) and each further key one line. Archived as
 * {@code <pmi_linegraph list-key keys colors type timeseries xAxisLabel yAxisLabel showXAxis axis-desc>}.
 */
public class LineGraph extends RMShape {

    /**
     * These colors are used in turn for series that have no color of their own, repeating after
     * five.
     */
    private static final Color[] DEFAULT_COLORS = {
        new Color(0x1F77B4), new Color(0xFF7F0E), new Color(0x2CA02C), new Color(0xD62728), new Color(0x9467BD)};
    /**
     * Leaves space at the left for the y axis and at the bottom for the x axis and its label.
     */
    private static final int MARGIN = 30;

    private String listKey = "";
    /**
     * Comma-separated column names: the first is the x column and each further one is a series.
     */
    private String keys = "";
    /**
     * Whitespace-separated hex colors, one per series in key order, with or without a leading #.
     */
    private String colors = "";
    /** "line", "area" or "shape" (points only). */
    private String type = "line";
    private boolean timeseries;
    private String xAxisLabel = "";
    private String yAxisLabel = "";
    private boolean showXAxis = true;
    /** "min,max" of the y axis, or empty for the data's range. */
    private String axisDesc = "";

    /** Per line, the (x, y) points from the last generate. */
    private final List<List<double[]>> series = new ArrayList<>();

    public LineGraph() {
        setSize(300, 200);
    }

    @Override
    public void generate(Map<String, ?> data) {
        series.clear();
        // The keys "t, a, b" give x column t and two series, a and b. Names are trimmed when they
        // are looked up, not here.
        String[] columns = keys.isBlank() ? new String[0] : keys.split(",");
        Object rows = data.get(listKey);
        // Fewer than two keys, or no list under the list key, leaves the graph with no series.
        if (columns.length < 2 || !(rows instanceof List<?> list)) {
            return;
        }
        for (int s = 1; s < columns.length; s++) {
            List<double[]> points = new ArrayList<>();
            for (Object row : list) {
                // Rows that are not maps are skipped, as is any row whose x or y is missing or is
                // neither a number nor a date. Points stay in row order and are not sorted by x.
                if (row instanceof Map<?, ?> values) {
                    Double x = number(values.get(columns[0].trim()));
                    Double y = number(values.get(columns[s].trim()));
                    if (x != null && y != null) {
                        points.add(new double[]{x, y});
                    }
                }
            }
            series.add(points);
        }
    }

    private static Double number(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value instanceof Date d) {
            // Dates count as epoch milliseconds, so a time axis is scaled like any other number.
            return (double) d.getTime();
        }
        return null;
    }

    @Override
    public void paintShape(Graphics2D g) {
        super.paintShape(g);
        // The bounds start inverted so the first point sets each one. If no series has a point,
        // minX stays above maxX.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (List<double[]> points : series) {
            for (double[] p : points) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        // The y range is replaced only when both parts parse. The minimum goes into a local first,
        // so an unreadable maximum leaves both bounds from the data; "0,100" fixes the axis at 0
        // to 100.
        String[] range = axisDesc.split(",");
        if (range.length > 1) {
            try {
                double axisMin = Double.parseDouble(range[0].trim());
                maxY = Double.parseDouble(range[1].trim());
                minY = axisMin;
            } catch (NumberFormatException ignored) {
                // The data's range is used.
            }
        }
        // The plot area of a 300 by 200 shape runs in x from 30 to 295, and in y from 170 at the
        // bottom up to 5.
        double left = MARGIN, bottom = getHeight() - MARGIN, right = getWidth() - 5, top = 5;
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        g.drawLine((int) left, (int) top, (int) left, (int) bottom);
        if (showXAxis) {
            g.drawLine((int) left, (int) bottom, (int) right, (int) bottom);
            g.drawString(xAxisLabel, (int) ((left + right - fm.stringWidth(xAxisLabel)) / 2), (int) bottom + fm.getHeight());
        }
        g.drawString(yAxisLabel, 2, (int) top + fm.getAscent());
        // With no points, the axes and labels are drawn but no series.
        if (minX > maxX) {
            return;
        }
        // A single distinct x or y gives a span of 1, so the scaling never divides by zero; such
        // points sit on the left or bottom edge.
        double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
        String[] colorCodes = colors.isBlank() ? new String[0] : colors.trim().split("\\s+");
        for (int s = 0; s < series.size(); s++) {
            // A # is added to a color code that lacks one before Color.decode, which throws
            // NumberFormatException for a code it cannot read.
            Color color = s < colorCodes.length ? Color.decode(colorCodes[s].startsWith("#") ? colorCodes[s] : "#" + colorCodes[s])
                                                : DEFAULT_COLORS[s % DEFAULT_COLORS.length];
            Path2D.Double line = new Path2D.Double();
            List<double[]> points = series.get(s);
            for (int i = 0; i < points.size(); i++) {
                // Scales linearly into the plot area, with y flipped because screen y grows
                // downward. minY lands on the bottom and maxY on the top; with a fixed axis range,
                // values outside it map beyond the plot area.
                double x = left + (points.get(i)[0] - minX) / spanX * (right - left);
                double y = bottom - (points.get(i)[1] - minY) / spanY * (bottom - top);
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
                // Dot mode draws a disc 5 pixels across at each point. The path is still built but
                // is not stroked.
                if ("shape".equals(type)) {
                    g.setColor(color);
                    g.fillOval((int) x - 2, (int) y - 2, 5, 5);
                }
            }
            g.setColor(color);
            if ("area".equals(type) && !points.isEmpty()) {
                Path2D.Double area = new Path2D.Double(line);
                // Closes the area by dropping from the last point to the bottom axis and running
                // back along it to the first point's x.
                area.lineTo(left + (points.get(points.size() - 1)[0] - minX) / spanX * (right - left), bottom);
                area.lineTo(left + (points.get(0)[0] - minX) / spanX * (right - left), bottom);
                area.closePath();
                // The fill uses the series color at alpha 96 of 255, so the line drawn over it
                // stays visible.
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 96));
                g.fill(area);
                g.setColor(color);
            }
            if (!"shape".equals(type)) {
                // The 1.5 stroke stays set on the graphics for whatever is drawn after it.
                g.setStroke(new BasicStroke(1.5f));
                g.draw(line);
            }
        }
    }

    public String getColors() { return colors; }
    public void setColors(String colors) { this.colors = colors; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    @Override
    public String getXMLName() {
        return "pmi_linegraph";
    }

    @Override
    public RXElement toXML(RXArchiver archiver) {
        RXElement e = super.toXML(archiver);
        e.add("list-key", listKey);
        e.add("keys", keys);
        // Colors and axis-desc are written only when set. fromXML reads a missing attribute as
        // empty, so a save and load gives back the same values.
        if (!colors.isBlank()) e.add("colors", colors);
        e.add("type", type);
        e.add("timeseries", timeseries);
        e.add("xAxisLabel", xAxisLabel);
        e.add("yAxisLabel", yAxisLabel);
        e.add("showXAxis", showXAxis);
        if (!axisDesc.isBlank()) e.add("axis-desc", axisDesc);
        return e;
    }

    @Override
    public Object fromXML(RMArchiver archiver, RXElement e) {
        super.fromXML(archiver, e);
        listKey = text(e, "list-key");
        keys = text(e, "keys");
        colors = text(e, "colors");
        // A missing type falls back to line.
        type = e.getAttributeValue("type") == null ? "line" : e.getAttributeValue("type");
        timeseries = e.getAttributeBoolValue("timeseries");
        xAxisLabel = text(e, "xAxisLabel");
        yAxisLabel = text(e, "yAxisLabel");
        // showXAxis defaults to true when the attribute is absent, the same as a new graph.
        showXAxis = e.getAttributeValue("showXAxis") == null || e.getAttributeBoolValue("showXAxis");
        axisDesc = text(e, "axis-desc");
        return this;
    }

    private static String text(RXElement e, String attribute) {
        String value = e.getAttributeValue(attribute);
        return value == null ? "" : value;
    }
}

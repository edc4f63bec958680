// Stand-in for the report engine's chart base: a JFreeChart drawn over the rows of the list at the dataset key
// (the rows given when the report is generated; in the designer, the document's sample data), with series colours and
// a configureChart script setting.
package com.garvozo.rm.shape.rm2dshapes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.base.RMDataSource;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.j2dshapes.AbstractJ2DShape;

public abstract class RMAbstractChart extends AbstractRM2DShape implements RMScriptableChart {
    private String datasetKey;
    private Color[] colors = defaultColors();
    private String script = "";
    private boolean scriptEnabled;
    private String title;
    /** The rows given by generating the report. */
    private transient List<Map<String, Object>> rows;

    @Override
    @ShapeProperty("DatasetKey")
    public String getDatasetKey() { return datasetKey; }
    public void setDatasetKey(String key) { String old = datasetKey; datasetKey = key; firePropertyChange("DatasetKey", old, key); }
    public Color[] getColors() { return colors; }
    public void setColors(Color[] colors) { this.colors = colors; firePropertyChange("Colors", null, colors); }
    @ShapeProperty("Title")
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; firePropertyChange("Title", null, title); }
    @Override
    public String getScript() { return script; }
    @Override
    public void setScript(String script) { this.script = script; }
    @Override
    public boolean isScriptEnabled() { return scriptEnabled; }
    @Override
    public void setScriptEnabled(boolean enabled) { scriptEnabled = enabled; }

    static Color[] defaultColors() {
        Color[] c = new Color[AbstractJ2DShape.DEFAULT_COLORS.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = Color.decode(AbstractJ2DShape.DEFAULT_COLORS[i]);
        }
        return c;
    }

    protected Color color(int i) {
        return colors == null || colors.length == 0 ? defaultColors()[i % 8] : colors[i % colors.length];
    }

    /** The chart's rows: those it was generated with, else the document's sample data, else none. */
    protected List<Map<String, Object>> getRows() {
        if (rows != null) {
            return rows;
        }
        RMDocument doc = getDocument();
        RMDataSource source = doc == null ? null : doc.getDataSource();
        return source == null || datasetKey == null ? List.of() : toRows(RMKey.getValue(source.getDataset(), datasetKey));
    }

    private static List<Map<String, Object>> toRows(Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (value instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) {
                    list.add((Map<String, Object>) m);
                }
            }
        }
        return list;
    }

    protected static double number(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return value == null ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The names of the row's columns holding numbers. */
    protected static List<String> numberColumns(List<Map<String, Object>> rows) {
        List<String> names = new ArrayList<>();
        if (!rows.isEmpty()) {
            for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
                if (e.getValue() instanceof Number) {
                    names.add(e.getKey());
                }
            }
        }
        return names;
    }

    /** The name of the row's first column not holding a number (the labels), or null. */
    protected static String labelColumn(List<Map<String, Object>> rows) {
        if (!rows.isEmpty()) {
            for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
                if (!(e.getValue() instanceof Number)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    protected abstract JFreeChart createChart(List<Map<String, Object>> rows);

    @Override
    public RMShape generate(List<Object> scopes) {
        RMAbstractChart copy = (RMAbstractChart) super.generate(scopes);
        copy.rows = datasetKey == null ? List.of() : toRows(RMKey.getValue(scopes, datasetKey));
        return copy;
    }

    @Override
    public void paintShape(Graphics2D g) {
        JFreeChart chart = createChart(getRows());
        chart.setTitle(title);
        chart.setBackgroundPaint(getFillColor() != null ? getFillColor().awt() : Color.WHITE);
        chart.setAntiAlias(true);
        Plot plot = chart.getPlot();
        plot.setNoDataMessage(datasetKey == null ? getClass().getSimpleName().substring(2) : datasetKey);
        chart.draw(g, new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (datasetKey != null) e.setAttribute("datasetKey", datasetKey);
        if (title != null) e.setAttribute("title", title);
        StringBuilder sb = new StringBuilder();
        for (Color c : colors) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("#%06x", c.getRGB() & 0xffffff));
        }
        e.setAttribute("colors", sb.toString());
        if (scriptEnabled) e.setAttribute("scriptEnabled", "true");
        if (script != null && !script.isEmpty()) e.setAttribute("script", script);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        datasetKey = e.hasAttribute("datasetKey") ? e.getAttribute("datasetKey") : null;
        title = e.hasAttribute("title") ? e.getAttribute("title") : null;
        if (e.hasAttribute("colors") && !e.getAttribute("colors").isBlank()) {
            String[] codes = e.getAttribute("colors").trim().split("\\s+");
            colors = new Color[codes.length];
            for (int i = 0; i < codes.length; i++) {
                colors[i] = Color.decode(codes[i]);
            }
        }
        scriptEnabled = Boolean.parseBoolean(e.getAttribute("scriptEnabled"));
        script = e.getAttribute("script");
    }
}

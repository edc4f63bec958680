// Stand-in for the report engine's XY chart base: pens (each plotting a number column against the domain column)
// on named range axes.
package com.garvozo.rm.shape.rm2dshapes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.w3c.dom.Element;

import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.ignition.common.gui.chart.RenderOptions;
import com.garvozo.rm.shape.j2dshapes.AbstractJ2DShape;
import com.garvozo.rm.shape.j2dshapes.ArchivableAxis;
import com.garvozo.rm.shape.j2dshapes.Pen;

public abstract class RMAbstractXYChart extends RMAbstractChart {
    private String domainKey;
    private List<Pen> pens = new ArrayList<>();
    private List<ArchivableAxis> axes = new ArrayList<>();

    protected RMAbstractXYChart() {
        ArchivableAxis axis = new ArchivableAxis();
        axis.set(AxisAttribute.NAME, "Default");
        axes.add(axis);
    }

    public static String[] getDefaultColorCodes() {
        return AbstractJ2DShape.DEFAULT_COLORS.clone();
    }

    public String getDomainKey() { return domainKey; }
    public void setDomainKey(String key) { domainKey = key; firePropertyChange("DomainKey", null, key); }
    public List<Pen> getPens() { return pens; }
    public void setPens(List<Pen> pens) { this.pens = new ArrayList<>(pens); firePropertyChange("Pens", null, this.pens); }
    public List<ArchivableAxis> getAxes() { return axes; }
    public void setAxes(List<ArchivableAxis> axes) { this.axes = new ArrayList<>(axes); firePropertyChange("Axes", null, this.axes); }

    /** The domain axis (numbers, or time for time series). */
    protected abstract ValueAxis createDomainAxis();

    /** The domain value of a row as a number (time series: milliseconds). */
    protected abstract double domainValue(Object value);

    @Override
    protected JFreeChart createChart(List<Map<String, Object>> rows) {
        XYPlot plot = new XYPlot();
        plot.setDomainAxis(createDomainAxis());
        for (int a = 0; a < Math.max(1, axes.size()); a++) {
            ArchivableAxis axis = a < axes.size() ? axes.get(a) : new ArchivableAxis();
            NumberAxis range = new NumberAxis(axis.getString(AxisAttribute.LABEL));
            if (!axis.getBoolean(AxisAttribute.AUTO_RANGE) && axis.getDouble(AxisAttribute.UPPER_BOUND) > axis.getDouble(AxisAttribute.LOWER_BOUND)) {
                range.setRange(axis.getDouble(AxisAttribute.LOWER_BOUND), axis.getDouble(AxisAttribute.UPPER_BOUND));
            }
            range.setAutoRangeIncludesZero(false);
            plot.setRangeAxis(a, range);
        }
        for (int p = 0; p < pens.size(); p++) {
            Pen pen = pens.get(p);
            XYSeries series = new XYSeries(pen.display != null && !pen.display.isEmpty() ? pen.display : String.valueOf(pen.key), false);
            for (Map<String, Object> row : rows) {
                if (domainKey != null && row.get(domainKey) != null && row.get(pen.key) != null) {
                    series.add(domainValue(row.get(domainKey)), number(row.get(pen.key)));
                }
            }
            plot.setDataset(p, new XYSeriesCollection(series));
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, pen.shape > 0);
            renderer.setSeriesPaint(0, pen.color != null ? pen.color : color(p));
            renderer.setSeriesStroke(0, new BasicStroke(pen.weight));
            renderer.setSeriesShapesFilled(0, pen.fill);
            renderer.setDefaultItemLabelsVisible(pen.labels);
            plot.setRenderer(p, renderer);
            plot.mapDatasetToRangeAxis(p, Math.max(0, axisIndex(pen.axis)));
        }
        return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, !pens.isEmpty());
    }

    private int axisIndex(String name) {
        for (int i = 0; i < axes.size(); i++) {
            if (name != null && name.equals(axes.get(i).getString(AxisAttribute.NAME))) {
                return i;
            }
        }
        return 0;
    }

    /** The host chart's render options over the given pens (the designer's pen previews use them). */
    public class RenderOptsImpl extends RenderOptions {
        private final List<Pen> optsPens;

        public RenderOptsImpl(int style, List<Pen> pens) {
            super(style);
            this.optsPens = pens;
        }

        @Override
        protected int getSeriesCount() { return optsPens.size(); }
        @Override
        protected Color getSeriesColor(int s) { return optsPens.get(s).color; }
        @Override
        protected String getSeriesDashString(int s) { return optsPens.get(s).dash; }
        @Override
        protected float getSeriesLineWeight(int s) { return optsPens.get(s).weight; }
        @Override
        protected int getSeriesShape(int s) { return optsPens.get(s).shape; }
        @Override
        protected boolean isSeriesBarLabelsVisible(int s) { return optsPens.get(s).labels; }
        @Override
        protected boolean isSeriesFillShape(int s) { return optsPens.get(s).fill; }
    }

    @Override
    public RMAbstractXYChart clone() {
        RMAbstractXYChart copy = (RMAbstractXYChart) super.clone();
        copy.pens = new ArrayList<>(pens);
        copy.axes = new ArrayList<>(axes);
        return copy;
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (domainKey != null) e.setAttribute("domainKey", domainKey);
        for (Pen pen : pens) {
            pen.writeXML(part(e, "pen"));
        }
        for (ArchivableAxis axis : axes) {
            axis.writeXML(part(e, "axis"));
        }
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        domainKey = e.hasAttribute("domainKey") ? e.getAttribute("domainKey") : null;
        pens = new ArrayList<>();
        for (Element pe : parts(e, "pen")) {
            pens.add(Pen.fromXML(pe));
        }
        List<Element> axisElements = parts(e, "axis");
        if (!axisElements.isEmpty()) {
            axes = new ArrayList<>();
            for (Element ae : axisElements) {
                axes.add(ArchivableAxis.fromXML(ae));
            }
        }
    }
}

// Stand-in for the report engine's category (bar) chart: bars, stacked or layered, series by row or by column,
// optionally 3D-looking (drawn flat here) or as a pareto (categories sorted by total, largest first).
package com.garvozo.rm.shape.rm2dshapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.CategoryChart")
@ShapeMeta(category = "reporting.Category.Charts", iconPath = "barchart")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.CategoryChartConfigFactory")
public class RMCategoryChart extends RMAbstractChart {
    public static final int STYLE_BARS = 0, STYLE_STACKED = 1, STYLE_LAYERED = 2;
    public static final int BY_COLUMN = 0, BY_ROW = 1;

    private int extractOrder = BY_COLUMN;
    private int style = STYLE_BARS;
    private boolean render3d, pareto;

    public int getExtractOrder() { return extractOrder; }
    public void setExtractOrder(int order) { extractOrder = order; firePropertyChange("ExtractOrder", null, order); }
    public int getStyle() { return style; }
    public void setStyle(int style) { this.style = style; firePropertyChange("Style", null, style); }
    public boolean isRender3d() { return render3d; }
    public void setRender3d(boolean b) { render3d = b; firePropertyChange("Render3d", null, b); }
    public boolean isPareto() { return pareto; }
    public void setPareto(boolean b) { pareto = b; firePropertyChange("Pareto", null, b); }

    @Override
    protected JFreeChart createChart(List<Map<String, Object>> rows) {
        DefaultCategoryDataset data = new DefaultCategoryDataset();
        String label = labelColumn(rows);
        List<Map<String, Object>> ordered = new ArrayList<>(rows);
        List<String> columns = numberColumns(rows);
        if (pareto) {
            ordered.sort((a, b) -> Double.compare(total(b, columns), total(a, columns)));
        }
        for (int r = 0; r < ordered.size(); r++) {
            Map<String, Object> row = ordered.get(r);
            String rowName = label != null ? String.valueOf(row.get(label)) : String.valueOf(r + 1);
            for (String column : columns) {
                if (extractOrder == BY_ROW) {
                    data.addValue(number(row.get(column)), rowName, column);
                } else {
                    data.addValue(number(row.get(column)), column, rowName);
                }
            }
        }
        JFreeChart chart = style == STYLE_STACKED
                ? ChartFactory.createStackedBarChart(null, null, null, data, PlotOrientation.VERTICAL, true, false, false)
                : ChartFactory.createBarChart(null, null, null, data, PlotOrientation.VERTICAL, true, false, false);
        CategoryPlot plot = chart.getCategoryPlot();
        if (style == STYLE_LAYERED) {
            plot.setRenderer(new LayeredBarRenderer());
        }
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        for (int i = 0; i < data.getRowCount(); i++) {
            renderer.setSeriesPaint(i, color(i));
        }
        return chart;
    }

    private static double total(Map<String, Object> row, List<String> columns) {
        return columns.stream().mapToDouble(c -> number(row.get(c))).sum();
    }

    @Override
    public String getXMLName() {
        return "categorychart";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        e.setAttribute("extractOrder", String.valueOf(extractOrder));
        e.setAttribute("style", String.valueOf(style));
        if (render3d) e.setAttribute("render3d", "true");
        if (pareto) e.setAttribute("pareto", "true");
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        extractOrder = e.hasAttribute("extractOrder") ? Integer.parseInt(e.getAttribute("extractOrder")) : BY_COLUMN;
        style = e.hasAttribute("style") ? Integer.parseInt(e.getAttribute("style")) : STYLE_BARS;
        render3d = Boolean.parseBoolean(e.getAttribute("render3d"));
        pareto = Boolean.parseBoolean(e.getAttribute("pareto"));
    }
}

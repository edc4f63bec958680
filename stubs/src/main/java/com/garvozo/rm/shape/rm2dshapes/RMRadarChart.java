// Stand-in for the report engine's radar (spider web) chart: series by row (named by the series key) or by column
// (the variables named by the variable key).
package com.garvozo.rm.shape.rm2dshapes;

import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.chart.util.TableOrder;
import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMRadarChart")
@ShapeMeta(category = "reporting.Category.Charts", iconPath = "radarchart")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.RMRadarChartConfigFactory")
public class RMRadarChart extends RMAbstractChart {
    public enum ExtractOrder { BY_ROW, BY_COLUMN }

    private ExtractOrder extractOrder = ExtractOrder.BY_ROW;
    /** By row: the column naming each series. */
    private String seriesKey;
    /** By column: the column naming each variable. */
    private String variableKey;

    public ExtractOrder getExtractOrder() { return extractOrder; }
    public void setExtractOrder(ExtractOrder order) { extractOrder = order; firePropertyChange("ExtractOrder", null, order); }
    public String getSeriesKey() { return seriesKey; }
    public void setSeriesKey(String key) { seriesKey = key; firePropertyChange("SeriesKey", null, key); }
    public String getVariableKey() { return variableKey; }
    public void setVariableKey(String key) { variableKey = key; firePropertyChange("VariableKey", null, key); }

    @Override
    protected JFreeChart createChart(List<Map<String, Object>> rows) {
        DefaultCategoryDataset data = new DefaultCategoryDataset();
        String key = extractOrder == ExtractOrder.BY_ROW ? seriesKey : variableKey;
        String name = key != null && !key.isEmpty() ? key : labelColumn(rows);
        List<String> columns = numberColumns(rows);
        columns.remove(name);
        for (int r = 0; r < rows.size(); r++) {
            String rowName = name == null ? String.valueOf(r + 1) : String.valueOf(rows.get(r).get(name));
            for (String column : columns) {
                data.addValue(number(rows.get(r).get(column)), rowName, column);
            }
        }
        SpiderWebPlot plot = new SpiderWebPlot(data, extractOrder == ExtractOrder.BY_ROW ? TableOrder.BY_ROW : TableOrder.BY_COLUMN);
        int series = extractOrder == ExtractOrder.BY_ROW ? data.getRowCount() : data.getColumnCount();
        for (int i = 0; i < series; i++) {
            plot.setSeriesPaint(i, color(i));
        }
        return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }

    @Override
    public String getXMLName() {
        return "radarchart";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        e.setAttribute("extractOrder", extractOrder.name());
        if (seriesKey != null) e.setAttribute("seriesKey", seriesKey);
        if (variableKey != null) e.setAttribute("variableKey", variableKey);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        extractOrder = e.hasAttribute("extractOrder") ? ExtractOrder.valueOf(e.getAttribute("extractOrder")) : ExtractOrder.BY_ROW;
        seriesKey = e.hasAttribute("seriesKey") ? e.getAttribute("seriesKey") : null;
        variableKey = e.hasAttribute("variableKey") ? e.getAttribute("variableKey") : null;
    }
}

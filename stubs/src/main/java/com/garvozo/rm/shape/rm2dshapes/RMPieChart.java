// Stand-in for the report engine's pie chart: one slice per row, labelled by the label key, sized by the value key.
package com.garvozo.rm.shape.rm2dshapes;

import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.PieChart")
@ShapeMeta(category = "reporting.Category.Charts", iconPath = "piechart")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.RMPieChartConfigFactory")
public class RMPieChart extends RMAbstractChart {
    private String labelKey, valueKey;

    public String getLabelKey() { return labelKey; }
    public void setLabelKey(String key) { labelKey = key; firePropertyChange("LabelKey", null, key); }
    public String getValueKey() { return valueKey; }
    public void setValueKey(String key) { valueKey = key; firePropertyChange("ValueKey", null, key); }

    @Override
    protected JFreeChart createChart(List<Map<String, Object>> rows) {
        DefaultPieDataset<String> data = new DefaultPieDataset<>();
        String label = labelKey != null && !labelKey.isEmpty() ? labelKey : labelColumn(rows);
        List<String> numbers = numberColumns(rows);
        String value = valueKey != null && !valueKey.isEmpty() ? valueKey : numbers.isEmpty() ? null : numbers.get(0);
        for (int r = 0; r < rows.size(); r++) {
            String name = label == null ? String.valueOf(r + 1) : String.valueOf(rows.get(r).get(label));
            data.setValue(name, value == null ? 0 : number(rows.get(r).get(value)));
        }
        JFreeChart chart = ChartFactory.createPieChart(null, data, true, false, false);
        PiePlot<String> plot = (PiePlot<String>) chart.getPlot();
        for (int i = 0; i < data.getItemCount(); i++) {
            plot.setSectionPaint(data.getKey(i), color(i));
        }
        return chart;
    }

    @Override
    public String getXMLName() {
        return "piechart";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (labelKey != null) e.setAttribute("labelKey", labelKey);
        if (valueKey != null) e.setAttribute("valueKey", valueKey);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        labelKey = e.hasAttribute("labelKey") ? e.getAttribute("labelKey") : null;
        valueKey = e.hasAttribute("valueKey") ? e.getAttribute("valueKey") : null;
    }
}

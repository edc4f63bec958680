// Stand-in for the report engine's legacy pie chart: the current pie chart, marked legacy, with its own config panel.
package com.garvozo.rm.shape.j2dshapes;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.rm.shape.rm2dshapes.RMConvertable;
import com.garvozo.rm.shape.rm2dshapes.RMPieChart;

@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.PieChartConfigFactory")
public class PieChart extends RMPieChart implements RMConvertable, ScriptableChart {

    @Override
    public String getXMLName() {
        return "j2dpiechart";
    }
}

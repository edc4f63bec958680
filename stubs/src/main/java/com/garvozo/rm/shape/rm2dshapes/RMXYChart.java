// Stand-in for the report engine's XY chart: pens over a number domain.
package com.garvozo.rm.shape.rm2dshapes;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMXYChart")
@ShapeMeta(category = "reporting.Category.Charts", iconPath = "xychart")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.RMXYChartConfigFactory")
public class RMXYChart extends RMAbstractXYChart {

    @Override
    protected ValueAxis createDomainAxis() {
        NumberAxis axis = new NumberAxis(getDomainKey());
        axis.setAutoRangeIncludesZero(false);
        return axis;
    }

    @Override
    protected double domainValue(Object value) {
        return number(value);
    }

    @Override
    public String getXMLName() {
        return "xychart";
    }
}

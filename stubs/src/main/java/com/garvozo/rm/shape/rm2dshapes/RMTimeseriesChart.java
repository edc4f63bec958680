// Stand-in for the report engine's time series chart: pens over a date domain.
package com.garvozo.rm.shape.rm2dshapes;

import java.util.Date;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMTimeseriesChart")
@ShapeMeta(category = "reporting.Category.Charts", iconPath = "timeserieschart")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.RMTimeseriesChartConfigFactory")
public class RMTimeseriesChart extends RMAbstractXYChart {

    @Override
    protected ValueAxis createDomainAxis() {
        return new DateAxis(getDomainKey());
    }

    @Override
    protected double domainValue(Object value) {
        return value instanceof Date d ? d.getTime() : number(value);
    }

    @Override
    public String getXMLName() {
        return "timeserieschart";
    }
}

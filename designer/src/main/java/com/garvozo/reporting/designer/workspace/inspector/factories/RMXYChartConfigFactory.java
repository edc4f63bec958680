/*
 * Supplies the configuration panel for XY chart shapes by casting the shape and passing it to
 * RMAbstractXYChartConfigPanel, the panel the time-series factory also uses.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.rm2dshapes.RMXYChart;

public class RMXYChartConfigFactory implements ShapeConfigFactory {

    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        return new RMAbstractXYChartConfigPanel(editor, (RMXYChart) shape);
    }

}

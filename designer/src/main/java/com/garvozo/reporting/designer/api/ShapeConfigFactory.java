package com.garvozo.reporting.designer.api;

import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;

/**
 * A factory which can create a configuration panel for a shape.
 */
public interface ShapeConfigFactory {
    /**
     * Creates a new ShapeConfigPanel for the given editor and shape
     *
     * @param editor the editor containing the shape to configure
     * @param shape  the shape that will be configured
     *
     * @return a ShapeConfigPanel instance, or null if the configuration panel is not compatible with the given shape
     */
    ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape);
}

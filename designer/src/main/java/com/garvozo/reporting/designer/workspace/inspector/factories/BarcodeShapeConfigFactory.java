/*
 * Deprecated factory whose barcode panel shows an empty BorderLayout panel, commits nothing and
 * supplies only a title key.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;

import java.awt.BorderLayout;

@Deprecated(since = "8.3.0")
public class BarcodeShapeConfigFactory implements ShapeConfigFactory {

    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        return new BarcodeShapeConfigPanel(editor, shape);
    }

    public static class BarcodeShapeConfigPanel extends ShapeConfigPanel {
        /**
         * The editor and shape are accepted but unused, so the panel holds no state.
         */
        protected BarcodeShapeConfigPanel(ReportingResourceEditor editor, RMShape shape) {
            super(new BorderLayout());
        }

        @Override
        public void commitEdit() {
        }

        @Override
        public String getTitleKey() {
            return "reporting.Inspector.Config.Barcode";
        }
    }

}

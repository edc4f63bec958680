/*
 * Builds the configuration panel for a pie chart: data key fields for the dataset, label and value
 * keys, a color table, and the chart scripting controls. These are placed in a MigLayout grid and
 * handed to the sliding base panel. Each key field writes its key to the chart as soon as it
 * reports an update, a change to the table's colorArray property triggers a full commitEdit, and
 * updateFromShape refreshes every control from the chart.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.rm2dshapes.RMPieChart;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RMPieChartConfigFactory implements ShapeConfigFactory {

    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        // The cast throws ClassCastException if the shape is not an RMPieChart.
        return new RMPieChartConfigPanel(editor, (RMPieChart) shape);
    }

    public static class RMPieChartConfigPanel extends AbstractSlidingConfigPanel {
        private final RMPieChart chart;
        private final DataKeyField dataKey;
        private final DataKeyField valueKey;
        private final DataKeyField labelKey;
        private final ColorEditorTable colors;
        protected RMPieChartConfigPanel(ReportingResourceEditor editor, RMPieChart pieChart) {
            chart = pieChart;
            // Each anonymous subclass sends its field's updates to one chart setter, so the three
            // fields differ only in initial value and target key.
            dataKey = new DataKeyField(editor, chart, chart.getDatasetKey()) {
                @Override
                protected void onKeyUpdated(String key) {
                    chart.setDatasetKey(key);
                }
            };
            valueKey = new DataKeyField(editor, chart, chart.getValueKey()) {
                @Override
                protected void onKeyUpdated(String key) {
                    chart.setValueKey(key);
                }
            };
            labelKey = new DataKeyField(editor, chart, chart.getLabelKey()) {
                @Override
                protected void onKeyUpdated(String key) {
                    chart.setLabelKey(key);
                }
            };
            colors = new ColorEditorTable(chart.getColors());

            JPanel main = new JPanel(new MigLayout());

            main.add(HeaderLabel.forKey("reporting.Data.DataKey"), "wrap 1");
            main.add(dataKey, "gapleft 2px, pushx, growx, wrap u");

            // The label and value key headers sit side by side with their fields below, forming
            // two columns; the other rows span both.
            main.add(HeaderLabel.forKey("reporting.Shapes.PieChart.LabelKey.Name"));
            main.add(HeaderLabel.forKey("reporting.Shapes.PieChart.ValueKey.Name"), "wrap 1");
            main.add(labelKey, "gapleft 2px, pushx, growx");
            main.add(valueKey, "gapleft 2px, pushx, growx, wrap u");

            main.add(HeaderLabel.forKey("reporting.Shapes.PieChart.ColorHeader"), "spanx 2, wrap 1");
            main.add(colors, "gapleft 2px, spanx 2, push, grow, wrap u");

            // Passing this gives the script editor a sliding panel to open in.
            RMConfigScriptPanel configScriptPanel = new RMConfigScriptPanel(editor, chart, this);
            main.add(configScriptPanel, "spanx 2, wrap 1");

            initSlider(main);
            // Any color edit commits the whole panel, including whatever text is currently in the
            // three key fields.
            colors.addPropertyChangeListener("colorArray", e -> commitEdit());
        }

        @Override
        public void commitEdit() {
            // The base commit runs first; then the key fields' text and the table's colors
            // overwrite the chart's values.
            super.commitEdit();

            chart.setDatasetKey(dataKey.getText());
            chart.setValueKey(valueKey.getText());
            chart.setLabelKey(labelKey.getText());
            chart.setColors(colors.getColorArray());
        }

        @Override
        public void updateFromShape() {
            dataKey.setText(chart.getDatasetKey());
            valueKey.setText(chart.getValueKey());
            labelKey.setText(chart.getLabelKey());
            colors.setColorArray(chart.getColors());
        }

        @Override
        public String getTitleKey() {
            return "reporting.Shapes.PieChart.ConfigureTitle";
        }
    }
}

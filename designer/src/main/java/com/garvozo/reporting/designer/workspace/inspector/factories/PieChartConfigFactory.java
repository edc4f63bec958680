/*
 * Builds the inspector panel for a pie chart: three data-key fields for the dataset, label and
 * value keys, and an editable table of slice colors. Each key field writes its key to the chart as
 * soon as its onKeyUpdated is called, while a color-table change runs commitEdit, which writes all
 * four settings at once. updateFromShape reads the same four settings back from the chart into the
 * controls.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.j2dshapes.PieChart;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import net.miginfocom.swing.MigLayout;

public class PieChartConfigFactory implements ShapeConfigFactory {

    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        // The cast fails with a ClassCastException if the shape is not a PieChart.
        return new PieChartConfigPanel(editor, (PieChart) shape);
    }

    public static class PieChartConfigPanel extends ShapeConfigPanel {
        private final PieChart chart;

        private final DataKeyField dataKey;
        private final DataKeyField valueKey;
        private final DataKeyField labelKey;
        private final ColorEditorTable colors;

        protected PieChartConfigPanel(ReportingResourceEditor editor, PieChart pieChart) {
            super(new MigLayout());
            chart = pieChart;

            dataKey = new DataKeyField(editor, chart, chart.getDatasetKey()) {
                protected void onKeyUpdated(String key) {
                    chart.setDatasetKey(key);
                }
            };

            // Each key field overrides onKeyUpdated with the matching chart setter, so updates
            // reach the chart without waiting for commitEdit.
            valueKey = new DataKeyField(editor, chart, chart.getValueKey()) {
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

            add(HeaderLabel.forKey("reporting.Data.DataKey"), "wrap 1");
            add(dataKey, "gapleft 2px, pushx, growx, wrap u");

            // The label and value headers share a row, and the two key fields below take one
            // column each.
            add(HeaderLabel.forKey("reporting.Shapes.PieChart.LabelKey.Name"));
            add(HeaderLabel.forKey("reporting.Shapes.PieChart.ValueKey.Name"), "wrap 1");
            add(labelKey, "gapleft 2px, pushx, growx");
            add(valueKey, "gapleft 2px, pushx, growx, wrap u");

            add(HeaderLabel.forKey("reporting.Shapes.PieChart.ColorHeader"), "spanx 2, wrap 1");
            add(colors, "gapleft 2px, spanx 2, push, grow");

            // Only the table's "colorArray" property triggers a commit; the commit also rewrites
            // the three keys from their fields' current text.
            colors.addPropertyChangeListener("colorArray", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    commitEdit();
                }
            });
        }

        public void commitEdit() {
            chart.setDatasetKey(dataKey.getText());
            chart.setValueKey(valueKey.getText());
            chart.setLabelKey(labelKey.getText());
            chart.setColors(colors.getColorArray());
        }

        public void updateFromShape() {
            dataKey.setText(chart.getDatasetKey());
            valueKey.setText(chart.getValueKey());
            labelKey.setText(chart.getLabelKey());
            colors.setColorArray(chart.getColors());
        }

        public String getTitleKey() {
            return "reporting.Shapes.PieChart.ConfigureTitle";
        }
    }
}

/*
 * Builds the designer's configuration panel for a radar chart: the factory casts the shape to
 * RMRadarChart and wraps it in a sliding panel. The panel shows a dataset key field, a row/column
 * extract-order choice, one key field whose meaning follows that order, a color table and a config
 * script panel. Changes to the colors, the script selection or the radio buttons call commitEdit,
 * which writes the fields back to the chart. updateFromShape copies the chart into the fields with
 * the updating flag raised, so the listener does not write back during a refresh.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.rm2dshapes.RMRadarChart;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class RMRadarChartConfigFactory implements ShapeConfigFactory {
    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        // The cast assumes this factory only receives radar chart shapes; any other RMShape fails
        // here with a ClassCastException.
        return new RMRadarChartConfigPanel(
            editor,
            (RMRadarChart) shape
        );
    }

    public static class RMRadarChartConfigPanel extends AbstractSlidingConfigPanel {
        private final RMRadarChart chart;

        private final DataKeyField dataKey;
        private final DataKeyField seriesOrVariableKey;
        private final ColorEditorTable colors;

        private final JRadioButton byRow;
        private final JRadioButton byCol;

        private final HeaderLabel keyHeaderLabel;
        private final HeaderLabel colorHeaderLabel;

        /**
         * True only while updateFromShape is copying chart values into the widgets, so their
         * change events skip commitEdit instead of writing half-refreshed state back to the chart.
         */
        private boolean updating;

        protected RMRadarChartConfigPanel(ReportingResourceEditor editor, RMRadarChart chart) {
            this.chart = chart;

            dataKey = new DataKeyField(editor, chart, chart.getDatasetKey());
            // The initial text follows the chart's stored order: the series key when the order is
            // BY_ROW, otherwise the variable key.
            seriesOrVariableKey = new DataKeyField(editor, chart, getStoredKey());
            colors = new ColorEditorTable(chart.getColors());

            byRow = new JRadioButton(BundleUtil.i18n("reporting.Shapes.RMRadarChart.ExtractOrder.Row"));
            byCol = new JRadioButton(BundleUtil.i18n("reporting.Shapes.RMRadarChart.ExtractOrder.Column"));
            // The radio buttons are synced to the chart before any listener is attached below, so
            // this first selection does not trigger a commit.
            setExtractOrder();

            // The group keeps the two buttons exclusive, so getExtractOrder only has to test
            // byRow.
            ButtonGroup bg = new ButtonGroup();
            bg.add(byRow);
            bg.add(byCol);

            // With "wrap 2", each component given "spanx 2" fills a whole row, while the two radio
            // buttons share one row.
            JPanel main = new JPanel(new MigLayout("wrap 2, gapy 4", "", ""));
            main.add(HeaderLabel.forKey("reporting.Data.DataKey"), "spanx 2");
            main.add(dataKey, "spanx 2, growx");

            main.add(HeaderLabel.forKey("reporting.Shapes.RMRadarChart.ExtractOrder.Name"), "spanx 2");
            main.add(byRow);
            main.add(byCol);

            keyHeaderLabel = HeaderLabel.forKey("reporting.Shapes.RMRadarChart.SeriesKey.Name");
            main.add(keyHeaderLabel, "spanx 2");
            main.add(seriesOrVariableKey, "spanx 2, growx");

            colorHeaderLabel = HeaderLabel.forKey("reporting.Shapes.RMRadarChart.SeriesColorHeader");
            main.add(colorHeaderLabel, "spanx 2");
            main.add(colors, "spanx 2");

            RMConfigScriptPanel configScriptPanel = new RMConfigScriptPanel(editor, chart, this);
            main.add(configScriptPanel, "spanx 2");

            initSlider(main);

            // Every watched change funnels into commitEdit, which rewrites all fields at once
            // rather than only the one that changed.
            CatchAllListener listener = new CatchAllListener() {
                @Override
                protected void onChange() {
                    if (!updating) {
                        commitEdit();
                    }
                }
            };

            // The two key fields are not watched here; their text reaches the chart only when some
            // later commitEdit runs.
            colors.addPropertyChangeListener("colorArray", listener);
            configScriptPanel.addPropertyChangeListener("selected", listener);
            byRow.addItemListener(listener);
            byCol.addItemListener(listener);

            // For a chart that is not BY_ROW, this swaps the series header texts created above for
            // the variable ones.
            setLabelText(chart.getExtractOrder());
        }

        @Override
        public void commitEdit() {
            super.commitEdit();

            chart.setDatasetKey(dataKey.getText());
            // The single key field holds the series key when extracting by row and the variable
            // key otherwise. It is written to the key of the chart's stored order, and reloaded
            // with the other key when the radio choice changes that order.
            if (chart.getExtractOrder() == RMRadarChart.ExtractOrder.BY_ROW) {
                chart.setSeriesKey(seriesOrVariableKey.getText());
            } else {
                chart.setVariableKey(seriesOrVariableKey.getText());
            }
            // This must be computed before the next line overwrites the chart's order. Example:
            // chart is BY_ROW with field text "a" and the user picks Column; "a" is saved as the
            // series key, the order becomes BY_COLUMN, and the field then shows the chart's
            // variable key.
            boolean orderChanged = chart.getExtractOrder() != getExtractOrder();
            chart.setExtractOrder(getExtractOrder());
            if (orderChanged) {
                seriesOrVariableKey.setText(getStoredKey());
            }
            chart.setColors(colors.getColorArray());

            // The radio choice now equals the chart's order, so the headers match the key just
            // loaded.
            setLabelText(getExtractOrder());
        }

        /**
         * Any order other than BY_ROW, including null, gets the variable texts.
         */
        private void setLabelText(RMRadarChart.ExtractOrder extractOrder) {
            if (extractOrder == RMRadarChart.ExtractOrder.BY_ROW) {
                keyHeaderLabel.setText(BundleUtil.i18n("reporting.Shapes.RMRadarChart.SeriesKey.Name"));
                colorHeaderLabel.setText(BundleUtil.i18n("reporting.Shapes.RMRadarChart.SeriesColorHeader"));
            } else {
                keyHeaderLabel.setText(BundleUtil.i18n("reporting.Shapes.RMRadarChart.VariableKey.Name"));
                colorHeaderLabel.setText(BundleUtil.i18n("reporting.Shapes.RMRadarChart.VariableColorHeader"));
            }
        }

        @Override
        public void updateFromShape() {
            // The flag is cleared in finally, so a throwing setter cannot leave later edits
            // permanently ignored.
            updating = true;
            try {
                dataKey.setText(chart.getDatasetKey());
                // getStoredKey reads the chart's order rather than the radios, so this line is
                // correct even before setExtractOrder runs.
                seriesOrVariableKey.setText(getStoredKey());
                setExtractOrder();
                setLabelText(chart.getExtractOrder());
                colors.setColorArray(chart.getColors());
            } finally {
                updating = false;
            }
        }

        /**
         * A null order falls through to the variable key.
         */
        private String getStoredKey() {
            return chart.getExtractOrder() == RMRadarChart.ExtractOrder.BY_ROW
                ? chart.getSeriesKey() : chart.getVariableKey();
        }

        /**
         * If neither button is selected, this reports BY_COLUMN.
         */
        private RMRadarChart.ExtractOrder getExtractOrder() {
            return byRow.isSelected() ? RMRadarChart.ExtractOrder.BY_ROW : RMRadarChart.ExtractOrder.BY_COLUMN;
        }

        private void setExtractOrder() {
            byRow.setSelected(chart.getExtractOrder() == RMRadarChart.ExtractOrder.BY_ROW);
            byCol.setSelected(chart.getExtractOrder() == RMRadarChart.ExtractOrder.BY_COLUMN);
        }

        @Override
        public String getTitleKey() {
            return "reporting.Shapes.RMRadarChart.ConfigureTitle";
        }
    }

}

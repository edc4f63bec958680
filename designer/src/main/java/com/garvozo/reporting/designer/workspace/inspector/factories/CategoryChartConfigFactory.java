/*
 * Builds the category-chart config panel on the sliding base panel: a data key field,
 * extract-order radios, 3D and pareto checkboxes, three style radios, a colour table and a config
 * script panel. The controls are loaded from the chart before the listeners attach. After that,
 * one shared listener writes every control back to the chart through commitEdit on any change,
 * except while updateFromShape is reloading. The chart stores style as 0 bars, 1 stacked, 2
 * layered, and extract order as 1 by row, 0 by column. The 3D checkbox is disabled while the
 * layered style is selected.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.rm2dshapes.RMCategoryChart;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class CategoryChartConfigFactory implements ShapeConfigFactory {

    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        // A shape that is not an RMCategoryChart fails here with a ClassCastException.
        return new CategoryChartConfigPanel(editor, (RMCategoryChart) shape);
    }

    public static class CategoryChartConfigPanel extends AbstractSlidingConfigPanel {
        private final RMCategoryChart chart;

        private final DataKeyField dataKey;
        private final ColorEditorTable colors;
        private final JRadioButton styleBar;
        private final JRadioButton styleStack;
        private final JRadioButton styleLayer;
        private final JCheckBox style3d;
        private final JCheckBox pareto;
        private final JRadioButton byRow;
        private final JRadioButton byCol;
        /**
         * True only inside updateFromShape, so that programmatic control changes don't write back
         * to the chart.
         */
        private boolean updating;



        protected CategoryChartConfigPanel(ReportingResourceEditor editor, RMCategoryChart chart) {
            this.chart = chart;

            dataKey = new DataKeyField(editor, chart, chart.getDatasetKey());
            colors = new ColorEditorTable(chart.getColors());
            byRow = new JRadioButton(BundleUtil.i18n("reporting.Shapes.CategoryChart.ByRow"));
            byCol = new JRadioButton(BundleUtil.i18n("reporting.Shapes.CategoryChart.ByCol"));
            styleBar = new JRadioButton(BundleUtil.i18n("reporting.Shapes.CategoryChart.Bars"));
            styleStack = new JRadioButton(BundleUtil.i18n("reporting.Shapes.CategoryChart.Stacked"));
            styleLayer = new JRadioButton(BundleUtil.i18n("reporting.Shapes.CategoryChart.Layered"));
            style3d = new JCheckBox(BundleUtil.i18n("reporting.Shapes.CategoryChart.Render3d.Name"));
            pareto = new JCheckBox(BundleUtil.i18n("reporting.Shapes.CategoryChart.Pareto.Name"));

            // Initial values are set before the listeners exist, so these calls trigger no
            // commits.
            setExtractOrder();
            setStyle();
            style3d.setSelected(chart.isRender3d());
            pareto.setSelected(chart.isPareto());
            style3d.setEnabled(!styleLayer.isSelected());

            // The groups make the radios mutually exclusive. If the chart style is outside 0 to 2,
            // no style radio is selected, and getStyle then reports 2.
            ButtonGroup bg = new ButtonGroup();
            bg.add(styleBar);
            bg.add(styleStack);
            bg.add(styleLayer);

            bg = new ButtonGroup();
            bg.add(byRow);
            bg.add(byCol);

            // The main panel is two columns wide; full-width rows use spanx 2, and extract order
            // and options sit side by side.
            JPanel main = new JPanel(new MigLayout());

            main.add(HeaderLabel.forKey("reporting.Data.DataKey"), "spanx 2, wrap 1");

            main.add(dataKey, "gapleft 2px, spanx 2, pushx, growx, wrap u");

            main.add(HeaderLabel.forKey("reporting.Shapes.CategoryChart.ExtractOrder.Name"));
            main.add(HeaderLabel.forKey("words.options"), "wrap 1");
            main.add(byRow, "split 2");
            main.add(byCol);
            main.add(style3d, "split");
            main.add(pareto, "wrap u");

            main.add(HeaderLabel.forKey("reporting.Shapes.CategoryChart.Style.Name"), "spanx 2, wrap 1");
            main.add(styleBar, "spanx 2, split");
            main.add(styleStack);
            main.add(styleLayer, "wrap u");

            main.add(HeaderLabel.forKey("reporting.Shapes.CategoryChart.ColorHeader"), "spanx 2, wrap 1");
            main.add(colors, "gapleft 2px, spanx 2, push, grow, wrap u");

            // The script panel's "selected" property changes also trigger a commit through the
            // shared listener.
            RMConfigScriptPanel configScriptPanel = new RMConfigScriptPanel(editor, chart, this);
            main.add(configScriptPanel, "spanx 2, wrap 1");

            initSlider(main);

            CatchAllListener listener = new CatchAllListener() {
                @Override
                protected void onChange() {
                    if (!updating) {
                        commitEdit();
                    }
                    // The 3D enablement is refreshed even during updating, so it tracks the
                    // reloaded style.
                    style3d.setEnabled(!styleLayer.isSelected());
                }
            };

            colors.addPropertyChangeListener("colorArray", listener);

            configScriptPanel.addPropertyChangeListener("selected", listener);

            // Switching radios fires two item events, one for the deselection and one for the
            // selection, so one click can commit twice.
            styleBar.addItemListener(listener);
            styleStack.addItemListener(listener);
            styleLayer.addItemListener(listener);
            style3d.addItemListener(listener);

            byRow.addItemListener(listener);
            byCol.addItemListener(listener);

            pareto.addItemListener(listener);
        }

        @Override
        public void commitEdit() {
            // The superclass runs any pending sub-panel callback first. Every control is then
            // copied to the chart, whether it changed or not.
            super.commitEdit();
            chart.setDatasetKey(dataKey.getText());
            chart.setColors(colors.getColorArray());
            chart.setStyle(getStyle());
            chart.setExtractOrder(getExtractOrder());
            chart.setRender3d(style3d.isSelected());
            chart.setPareto(pareto.isSelected());
        }

        @Override
        public void updateFromShape() {
            // The listeners are attached by now, so commits are suppressed while the controls
            // are reloaded from the chart.
            updating = true;
            // The finally block resets the flag even if reading the chart throws, so later edits
            // still commit.
            try {
                dataKey.setText(chart.getDatasetKey());
                setExtractOrder();
                pareto.setSelected(chart.isPareto());
                style3d.setSelected(chart.isRender3d());
                setStyle();
                colors.setColorArray(chart.getColors());
            } finally {
                updating = false;
            }
        }

        // 1 = by row, 0 = by column
        private int getExtractOrder() {
            // Anything other than a selected "by row" radio is reported as 0.
            return byRow.isSelected() ? 1 : 0;
        }

        /**
         * A chart value other than 0 or 1 leaves both radios unselected in the constructor, and
         * getExtractOrder then reports 0.
         */
        private void setExtractOrder() {
            //noinspection SimplifiableConditionalExpression
            byRow.setSelected(chart.getExtractOrder() == 1 ? true : false);
            byCol.setSelected(chart.getExtractOrder() == 0 ? true : false);
        }

        // 0 = bars, 1 = stacked, 2 = layered
        private int getStyle() {
            // Style 2 is the fallback whenever neither bars nor stacked is selected.
            if (styleBar.isSelected()) {
                return 0;
            } else if (styleStack.isSelected()) {
                return 1;
            } else {
                return 2;
            }
        }

        private void setStyle() {
            styleBar.setSelected(chart.getStyle() == 0);
            styleStack.setSelected(chart.getStyle() == 1);
            styleLayer.setSelected(chart.getStyle() == 2);
        }

        @Override
        public String getTitleKey() {
            return "reporting.Shapes.CategoryChart.ConfigureTitle";
        }
    }
}

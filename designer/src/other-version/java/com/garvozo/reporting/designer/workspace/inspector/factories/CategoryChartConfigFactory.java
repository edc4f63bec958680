/*
 * Builds the configuration panel for a category chart shape. The panel loads the chart's data key,
 * colors, extract order, style, 3D, pareto and script flag into controls. One shared listener
 * writes every control back through commitEdit whenever any of them changes. updateFromShape
 * reloads the controls while a flag suppresses those commits. A script button slides in a code
 * editor whose text is copied into the chart through a callback passed to slide.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.j2dshapes.CategoryChart;
import com.jidesoft.swing.JideButton;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.JFreeChart;

public class CategoryChartConfigFactory implements ShapeConfigFactory {

    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        // Any shape other than a CategoryChart fails here with a ClassCastException.
        return new CategoryChartConfigPanel(editor, (CategoryChart) shape);
    }

    public static class CategoryChartConfigPanel extends AbstractSlidingConfigPanel {

        private final ReportingResourceEditor editor;
        private final CategoryChart chart;
        private final DataKeyField dataKey;
        private final ColorEditorTable colors;
        private final JRadioButton styleBar;
        private final JRadioButton styleStack;
        private final JRadioButton styleLayer;
        private final JCheckBox style3d;
        private final JCheckBox pareto;
        private final JRadioButton byRow;
        private final JRadioButton byCol;
        private final JCheckBox scriptEnabled;
        /**
         * Set only while updateFromShape runs, so that control changes made in code are not
         * written back to the chart.
         */
        private boolean updatingFromShape;

        protected CategoryChartConfigPanel(ReportingResourceEditor editor, CategoryChart chart) {
            this.editor = editor;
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
            scriptEnabled = new JCheckBox(BundleUtil.i18n("words.enabled"), chart.isScriptEnabled());

            // The controls are loaded before the listeners are attached at the end of the
            // constructor, so this initial state triggers no commit. The button groups do not
            // exist yet, but the values compared are exclusive, so at most one button per group is
            // selected.
            setExtractOrder();
            setStyle();
            style3d.setSelected(chart.isRender3d());
            pareto.setSelected(chart.isPareto());
            // Layered charts do not offer 3D, so the checkbox is disabled whenever the layered
            // style is selected.
            style3d.setEnabled(!styleLayer.isSelected());

            ButtonGroup bg = new ButtonGroup();
            bg.add(styleBar);
            bg.add(styleStack);
            bg.add(styleLayer);

            bg = new ButtonGroup();
            bg.add(byRow);
            bg.add(byCol);

            JPanel main = new JPanel(new MigLayout());
            main.add(HeaderLabel.forKey("reporting.Data.DataKey"), "spanx 2,wrap 1");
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
            main.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.Scripting"), "spanx 2, wrap 1");
            main.add(scriptEnabled, "spanx 2, split");
            main.add(new JideButton(configScriptAction));
            initSlider(main);
            // One listener serves every control, so any single change commits all of the chart's
            // values together.
            CatchAllListener listener = new CatchAllListener() {
                @Override
                protected void onChange() {
                    if (!updatingFromShape) {
                        commitEdit();
                    }
                    // This runs even while reloading, so the 3D checkbox follows the style just
                    // loaded from the chart.
                    style3d.setEnabled(!styleLayer.isSelected());
                }
            };

            // Only table edits fire "colorArray"; setColorArray during a reload does not.
            colors.addPropertyChangeListener("colorArray", listener);
            styleBar.addItemListener(listener);
            styleStack.addItemListener(listener);
            styleLayer.addItemListener(listener);
            style3d.addItemListener(listener);
            byRow.addItemListener(listener);
            byCol.addItemListener(listener);
            pareto.addItemListener(listener);
            scriptEnabled.addItemListener(listener);
        }

        private final BaseAction configScriptAction = new BaseAction("reporting.Shapes.AbstractXY.Configure", JideToolbarButton.EDIT_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ExtensionFunctionPanel codeEditor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
                codeEditor.setUIState(ExtensionFunctionPanel.UIState.COLLAPSED);
                codeEditor.setDescriptor(new ExtensionFunctionDescriptor.Builder("configureChart")
                        .description("Provides an opportunity to perform chart configuration right before the report is rendered.")
                        .param("data",
                               "Report Parameters and Data Sources are accessible via subscript, i.e. data['myKey']",
                               buildDataDescriptor(editor))
                        .param("chart", "A JFreeChart object that will be drawn on the report.", TypeDescriptor.of(JFreeChart.class))
                        .build());
                // When the chart has no script, the editor opens with a commented-out example
                // line.
                codeEditor.setUserScript(StringUtils.defaultString(chart.getScript(), "\t#Example: chart.setTitle(data['myKey'])"));

                JScrollPane editorScrollPane = new JScrollPane(codeEditor);
                editorScrollPane.setBorder(null);

                // The lambda copies the editor's script into the chart. Nothing is written until
                // slide invokes it.
                slide(editorScrollPane, "reporting.Shapes.AbstractXY.Configure.Name", () -> chart.setScript(codeEditor.getUserScript()));
            }
        };

        public void commitEdit() {
            // Every control is written back, whichever one changed.
            super.commitEdit();

            chart.setDatasetKey(dataKey.getText());
            chart.setColors(colors.getColorArray());
            chart.setStyle(getStyle());
            chart.setExtractOrder(getExtractOrder());
            chart.setRender3d(style3d.isSelected());
            chart.setPareto(pareto.isSelected());
            chart.setScriptEnabled(scriptEnabled.isSelected());
        }

        /**
         * Refreshes the key, extract order, pareto, 3D and style controls from the chart.
         * Listeners are attached at this point, but commitEdit is skipped while the refresh runs.
         */
        public void updateFromShape() {
            updatingFromShape = true;
            // The finally block clears the flag even if a setter throws. Without it, later edits
            // would never be committed.
            try {
                dataKey.setText(chart.getDatasetKey());
                setExtractOrder();
                pareto.setSelected(chart.isPareto());
                style3d.setSelected(chart.isRender3d());
                setStyle();
                colors.setColorArray(chart.getColors());
            } finally {
                updatingFromShape = false;
            }
        }

        private int getExtractOrder() {
            // Example: byRow selected gives 1 and byCol gives 0. If the chart held any other
            // order, setExtractOrder would select neither button, and this would return 0.
            return byRow.isSelected() ? 1 : 0;
        }

        private void setExtractOrder() {
            byRow.setSelected(chart.getExtractOrder() == 1);
            byCol.setSelected(chart.getExtractOrder() == 0);
        }

        private int getStyle() {
            // Example: with a stored style of 5, setStyle selects no button, so this falls through
            // and returns 2, the layered style.
            if (styleBar.isSelected()) return 0;
            if (styleStack.isSelected()) return 1;
            return 2;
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

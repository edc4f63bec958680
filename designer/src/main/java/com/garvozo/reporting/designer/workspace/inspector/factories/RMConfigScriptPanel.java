/*
 * Builds the chart scripting controls: a header, a checkbox that turns the chart's script on or
 * off, and a button that opens a script editor in the given sliding panel. Each button press
 * creates a new editor describing a configureChart function with parameters data and chart, and
 * preloads it with the chart's script. It then hands the sliding panel a callback that stores the
 * edited script back on the chart.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.shape.rm2dshapes.RMScriptableChart;
import com.jidesoft.swing.JideButton;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.JFreeChart;

public class RMConfigScriptPanel extends JPanel {
    private final JCheckBox scriptEnabled;
    private final HeaderLabel scriptingLabel;
    private final JideButton configScriptButton;
    private final BaseAction configScriptAction;

    public RMConfigScriptPanel(ReportingResourceEditor editor, RMScriptableChart chart, final AbstractSlidingConfigPanel panel) {
        super(new MigLayout("insets 0"));
        configScriptAction = new BaseAction("reporting.Shapes.AbstractXY.Configure", JideToolbarButton.EDIT_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new editor is created on each click, so only what was saved to the chart
                // carries over between sessions.
                ExtensionFunctionPanel codeEditor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
                codeEditor.setUIState(ExtensionFunctionPanel.UIState.COLLAPSED);

                codeEditor.setDescriptor(
                        new ExtensionFunctionDescriptor.Builder("configureChart")
                                // Set the description of the function
                                .description("Provides an opportunity to perform chart configuration right " +
                                    "before the report is rendered.")

                                // Add a parameter named "data"
                                .param("data", "Report Parameters and Data Sources are accessible via subscript, i.e. data['myKey']",
                                        AbstractSlidingConfigPanel.buildDataDescriptor(editor))

                                // Add a parameter named "chart", with description and type
                                .param("chart", "A JFreeChart object that will be drawn on the report.",
                                        TypeDescriptor.of(JFreeChart.class))
                                .build());

                // defaultString substitutes the example only when the script is null; an empty
                // saved script stays empty.
                codeEditor.setUserScript(StringUtils.defaultString(chart.getScript(), "\t#Example: " +
                        "chart.setTitle(data['myKey'])"));

                JScrollPane editorScrollPane = new JScrollPane(codeEditor);
                editorScrollPane.setBorder(null);
                // This callback is the only path by which edited text reaches the chart; the
                // editor's text is read when the callback runs.
                panel.slide(editorScrollPane, "reporting.Shapes.AbstractXY.Configure.Name", () -> {
                    chart.setScript(codeEditor.getUserScript());
                });
            }
        };
        scriptingLabel = HeaderLabel.forKey("reporting.Shapes.AbstractXY.Scripting");
        configScriptButton = new JideButton(configScriptAction);
        scriptEnabled = new JCheckBox(BundleUtil.i18n("words.enabled"), chart.isScriptEnabled());

        add(scriptingLabel, "spanx 2, wrap 1");
        // split lets the checkbox and the button share one cell on the same row.
        add(scriptEnabled, "spanx 2, split");
        add(configScriptButton);

        // Each item event carries the new state, so checking sets scripting enabled to true and
        // unchecking sets it to false.
        scriptEnabled.addItemListener(e -> chart.setScriptEnabled(e.getStateChange() == ItemEvent.SELECTED));
    }
}

/*
 * Builds an inspector section for turning a chart's configuration script on or off and editing its
 * text. A header, an enabled checkbox and an edit button are laid out with MigLayout, and the
 * checkbox writes straight back to the chart. The button's action builds a new script editor on
 * each click, describes a configureChart function taking data and chart, loads the chart's current
 * script, and slides the editor into the given config panel. The callback handed to that panel
 * copies the editor's text back into the chart.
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
import com.garvozo.rm.shape.j2dshapes.ScriptableChart;
import com.jidesoft.swing.JideButton;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.JFreeChart;

public class ConfigScriptPanel extends JPanel {
    private final JCheckBox scriptEnabled;

    private final HeaderLabel scriptingLabel;

    private final JideButton configScriptButton;

    private final BaseAction configScriptAction;

    /**
     * The chart, editor and sliding panel are captured by the action below, so every click reads
     * the chart's script as it is at that moment.
     */
    public ConfigScriptPanel(final ReportingResourceEditor editor, final ScriptableChart chart, final AbstractSlidingConfigPanel panel) {
        super(new MigLayout("insets 0"));

        configScriptAction = new BaseAction("reporting.Shapes.AbstractXY.Configure", JideToolbarButton.EDIT_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ExtensionFunctionPanel codeEditor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);

                codeEditor.setUIState(ExtensionFunctionPanel.UIState.COLLAPSED);
                codeEditor.setDescriptor(new ExtensionFunctionDescriptor.Builder("configureChart")
                    .description("Provides an opportunity to perform chart configuration right before the report is rendered.")
                    .param("data", "Report Parameters and Data Sources are accessible via subscript, i.e. data['myKey']",
                        AbstractSlidingConfigPanel.buildDataDescriptor(editor))
                    .param("chart", "A JFreeChart object that will be drawn on the report.",
                        TypeDescriptor.of(JFreeChart.class)).build());

                // A null script opens the editor with an indented sample comment rather than empty
                // text.
                codeEditor.setUserScript(StringUtils.defaultString(chart.getScript(), "\t#Example: chart.setTitle(data['myKey'])"));
                JScrollPane editorScrollPane = new JScrollPane(codeEditor);
                editorScrollPane.setBorder(null);

                // The lambda reads the editor's text only when the config panel invokes it, so it
                // stores whatever the editor holds at that point.
                panel.slide(editorScrollPane, "reporting.Shapes.AbstractXY.Configure.Name",
                    () -> chart.setScript(codeEditor.getUserScript()));
            }
        };

        scriptingLabel = HeaderLabel.forKey("reporting.Shapes.AbstractXY.Scripting");
        configScriptButton = new JideButton(configScriptAction);
        scriptEnabled = new JCheckBox(BundleUtil.i18n("words.enabled"), chart.isScriptEnabled());

        // The header spans both columns and ends its row; split then places the checkbox and
        // button together in the next cell.
        add(scriptingLabel, "spanx 2, wrap 1");
        add(scriptEnabled, "spanx 2, split");
        add(configScriptButton);

        // Uses the event's state, so the flag is true only on SELECTED and false on any other
        // change.
        scriptEnabled.addItemListener(e -> chart.setScriptEnabled(e.getStateChange() == ItemEvent.SELECTED));

    }
}

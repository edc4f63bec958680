/*
 * Edits a run-script distribution action: a code editor for the body of a function with a fixed,
 * localized name and four parameters, plus a report-format choice. initUI builds the widgets.
 * applyConfig installs the function descriptor and loads the stored script with its function
 * wrapper stripped. getConfig reads the editor's full script and the format into a new
 * RunScriptActionConfig.
 */
package com.garvozo.reporting.designer.workspace.schedule.action.panels;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.RunScriptActionConfig;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import javax.swing.JComboBox;

import net.miginfocom.swing.MigLayout;

/**
 * The panel where a user can enter in python script that will be executed
 */
public class RunScriptActionPanel extends AbstractActionPanel {

    /**
     * This localized text is used both as the function name in the descriptor and to find the body
     * when extracting a stored script, so the two steps agree.
     */
    private static final String FUNCTION_NAME = BundleUtil.i18n("reporting.Action.RunScript.name");

    ExtensionFunctionPanel codeEditor;
    JComboBox<ReportFormat> formatTypeComboBox;
    DesignerContext context;


    public RunScriptActionPanel(ReportingResourceWorkspace workspace, ReportResource reportResource) {
        // "fill" lets the code editor take the space the header labels and format box leave free.
        super(new MigLayout("ins 0, fill"), workspace, reportResource);
        context = workspace.getContext();
        initUI();
    }

    @Override
    public void applyConfig(AbstractReportActionConfig config) {
        if (config instanceof RunScriptActionConfig runConfig) {
            formatTypeComboBox.setSelectedItem(runConfig.getFormat());
            // The descriptor is built only here, not in initUI, so it is rebuilt each time a
            // config is applied.
            codeEditor.setDescriptor(buildDescriptor());
            if (!TypeUtilities.isNullOrEmpty(runConfig.getScriptString())) {
                // when we display this in the UI we want to lose all of the python syntax.
                String actualScript = ExtensionFunctionDescriptor.extractUserScript(runConfig.getScriptString(),
                    FUNCTION_NAME);
                codeEditor.setUserScript(actualScript);
            } else {
                // A null or empty stored script yields a body of a single tab, so the editor opens
                // on an indented, empty function body.
                codeEditor.setUserScript("\t");
            }
        }
    }

    @Override
    public AbstractReportActionConfig getConfig() {
        RunScriptActionConfig config = new RunScriptActionConfig();
        // getScript returns the whole script, wrapper included; on the next apply,
        // extractUserScript removes that wrapper again.
        config.setScriptString(ExtensionFunctionDescriptor.addBackwardsCompatibilityWarning(codeEditor.getScript()));

        Object selectedFileType = formatTypeComboBox.getSelectedItem();
        // With no selection the format falls back to PDF, the same value initUI preselects, so
        // every returned config has a format.
        if (selectedFileType != null) {
            config.setFormat((ReportFormat) selectedFileType);
        } else {
            config.setFormat(ReportFormat.PDF);
        }
        return config;
    }


    /**
     * This method constructs our descriptor with the constraints our function will accept
     */
    private ExtensionFunctionDescriptor buildDescriptor() {
        // The parameters are, in order: report name and report path as strings, the data map as a
        // dictionary, and the bytes as a list.
        return new ExtensionFunctionDescriptor.Builder(FUNCTION_NAME)
            .description(BundleUtil.i18n("reporting.Action.RunScript.desc"))
            .param(BundleUtil.i18n("reporting.Action.RunScript.reportName.name"), BundleUtil.i18n(
                "reporting.Action.RunScript.reportName.desc"), TypeDescriptor.String)
            .param(BundleUtil.i18n("reporting.Action.RunScript.reportPath.name"), BundleUtil.i18n(
                "reporting.Action.RunScript.reportPath.desc"), TypeDescriptor.String)
            .param(BundleUtil.i18n("reporting.Action.RunScript.dataMap.name"), BundleUtil.i18n(
                "reporting.Action.RunScript.dataMap.desc"), TypeDescriptor.Dictionary)
            .param(BundleUtil.i18n("reporting.Action.RunScript.bytes.name"), BundleUtil.i18n(
                "reporting.Action.RunScript.bytes.desc"), TypeDescriptor.List)
            .build();
    }

    /**
     * Initialize the user interface for this panel
     */
    public void initUI() {
        codeEditor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        codeEditor.getDocument().addDocumentListener(documentListener);

        formatTypeComboBox = new JComboBox<ReportFormat>(RunScriptActionConfig.getAvailableFormats());
        formatTypeComboBox.addActionListener(actionListener);
        // Because the box is not editable, only formats from
        // RunScriptActionConfig.getAvailableFormats can be chosen.
        formatTypeComboBox.setEditable(false);
        formatTypeComboBox.setSelectedItem(ReportFormat.PDF);

        add(HeaderLabel.forKey("reporting.ScriptAction.Panel.header"));
        add(HeaderLabel.forKey("reporting.ScriptAction.Panel.Format"), "wrap");
        // The labels form the first row, and the editor grows into the second row with the format
        // box top-aligned beside it.
        add(codeEditor, "push, grow");
        add(formatTypeComboBox, "top, wrap");
    }

}

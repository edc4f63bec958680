/*
 * Provides the configuration editor and factory for report data sources backed by a user script.
 * The constructor builds a type description of the script's data argument from the report's
 * parameters and from the keys of data sources listed before this script. That description feeds
 * the script editor's hints. Edits are read back only when getConfigObject is called, which builds
 * a new config object from the current name and script text.
 */
package com.garvozo.reporting.designer.workspace.data.sources;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.data.ScriptReportDataObject;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractDataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigPanel;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;

import java.io.Serializable;
import java.util.Objects;

import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ScriptDataConfigPanel extends DataSourceConfigPanel {

    private final ExtensionFunctionPanel editor;

    public final static DataSourceConfigFactory FACTORY = new AbstractDataSourceConfigFactory(
        "com.ia.reporting.script-data-type",
        "reporting.Data.ScriptType"
    ) {
        @Override
        public Serializable newConfigObject() {
            // New sources start with a commented example script and the name "script".
            return new ScriptReportDataObject("\t#data['myKey']='Example'", "script");
        }

        @Override
        public DataSourceConfigPanel createConfigPanel(DesignerContext context,
                                                       ReportResource report,
                                                       Serializable configObject) {

            return new ScriptDataConfigPanel(context, (ScriptReportDataObject) configObject, report);
        }

        @Override
        public Optional<String> getDataKeyForConfigObject(Serializable configObject) {
            // Script sources report no data key, so later scripts do not get hints for keys this
            // script adds.
            return Optional.absent();
        }
    };

    private final JTextField nameField;


    public ScriptDataConfigPanel(DesignerContext context, ScriptReportDataObject scriptObject, ReportResource resource) {

        super(new MigLayout(""));

        // A null stored name falls back to "script".
        this.nameField = new JTextField(Objects.requireNonNullElse(scriptObject.getName(), "script"));
        // Name edits fire a state change through a debounced listener.
        DebouncedCatchAllListener.install(this.nameField, this::fireStateChanged);

        this.editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);

        TypeDescriptor.Builder dataDescriptor = TypeDescriptor.Dictionary.toBuilder();
        for (ReportParameter parameter : resource.getDataConfig().getParameters()) {
            // Each parameter becomes a hinted key with its default value; the type descriptor is
            // supplied lazily.
            dataDescriptor.addItem(parameter.getName(), parameter.getDefaultValue(), () -> TypeDescriptor.of(parameter.getType()));
        }

        DesignerDataSourceRegistry registry = DesignerDataSourceRegistry.get(context);

        // Only data sources that come before this script are offered as known keys
        for (DataSourceConfig datasource : resource.getDataConfig().getDatasources()) {

            // Compared by identity, so only this exact object stops the loop. If the script object
            // is not in the list, every data source is offered as a key.
            if (datasource.getConfigObject() == scriptObject) {
                break;
            }
            Optional<DataSourceConfigFactory> dsConfigFactory = registry.findDataSource(datasource.getDataSourceId());
            if (dsConfigFactory.isPresent()) {
                Optional<?> dataKey = dsConfigFactory.get().getDataKeyForConfigObject(datasource.getConfigObject());
                String displayName = dsConfigFactory.get().getDisplayName();
                if (dataKey.isPresent()) {
                    // Keys from other factories may be non-string, so each is converted to text
                    // before being added as a hint.
                    String actualKey = TypeUtilities.toString(dataKey.get());
                    dataDescriptor.addItem(actualKey, displayName);
                }
            }
        }



        ExtensionFunctionDescriptor header = new ExtensionFunctionDescriptor.Builder("updateData")
            .description("This function has the opportunity to add additional data into the report's data map.")
            .param("data",
                "This is a map, whose keys are report data keys (must NOT start with a number) " +
                    "and values should be sequences, maps, scalar values, or datasets to provide information to the report.",
                dataDescriptor.build()
            )
            .param("sample",
                "A flag that will be True if the report data being gathered is for a preview of the report." +
                    " Use to avoid slow queries and calculations to keep previews quick.",
                TypeDescriptor.Boolean)
            .build();


        this.editor.setDescriptor(header);
        this.editor.setUserScript(scriptObject.getScript());

        add(HeaderLabel.forKey("words.name"), "wrap r");
        add(this.nameField, "wrap r, width 200");

        add(this.editor, "push, grow");

    }

    @Override
    public Serializable getConfigObject() {

        // Reads the editor's current text, so unsaved edits are included; each call builds a new
        // object.
        String script = this.editor.getUserScript();

        return new ScriptReportDataObject(script, this.nameField.getText());
    }
}

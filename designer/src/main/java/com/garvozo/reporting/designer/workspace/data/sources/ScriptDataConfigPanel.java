/*
 * Builds the designer panel for a script data source: a name field plus a script editor for an
 * updateData function whose "data" argument hints at the keys already available. The constructor
 * gathers those hints from the report's parameters and from the data sources listed before this
 * script, asking each source's registered factory for its data key. Edits to the name are reported
 * through fireStateChanged. getConfigObject reads the current script and name back into a new data
 * object on every call.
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
import com.garvozo.reporting.common.resource.DataSourceConfigObject;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractDataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigPanel;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;

import java.util.Objects;

import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ScriptDataConfigPanel extends DataSourceConfigPanel {

    private final ExtensionFunctionPanel editor;

    /**
     * Registered factory for the script data type; new instances start with a commented-out sample
     * line and the name "script".
     */
    public static final DataSourceConfigFactory FACTORY = new AbstractDataSourceConfigFactory(
        "com.ia.reporting.script-data-type",
        "reporting.Data.ScriptType"
    ) {

        @Override
        public DataSourceConfigObject newConfigObject() {
            return new ScriptReportDataObject("\t#data['myKey']='Example'", "script");
        }

        @Override
        public DataSourceConfigPanel createConfigPanel(DesignerContext context, ReportResource report,
                                                       DataSourceConfigObject configObject) {
            return new ScriptDataConfigPanel(context, (ScriptReportDataObject) configObject, report);
        }

        // Script sources publish no data key, so a later script panel gets no hint from them when
        // it walks the data sources.
        @Override
        public Optional<String> getDataKeyForConfigObject(DataSourceConfig config) {
            return Optional.absent();
        }

    };

    private final JTextField nameField;

    public ScriptDataConfigPanel(DesignerContext context, ScriptReportDataObject scriptObject, ReportResource resource) {
        super(new MigLayout(""));

        // A missing stored name falls back to "script", matching the factory default.
        nameField = new JTextField(Objects.requireNonNullElse(scriptObject.getName(), "script"));
        // Edits to the name notify the panel's listeners through fireStateChanged.
        DebouncedCatchAllListener.install(nameField, this::fireStateChanged);

        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        // Dictionary descriptor that becomes the type hint for the "data" argument; each item
        // added below is one key the editor can suggest.
        TypeDescriptor.Builder dataDescriptor = TypeDescriptor.Dictionary.toBuilder();

        for (ReportParameter parameter : resource.getDataConfig().getParameters()) {
            // Each report parameter becomes a key with its default value, and its type descriptor
            // is supplied lazily from the parameter's declared type.
            dataDescriptor.addItem(parameter.getName(), parameter.getDefaultValue(), () -> TypeDescriptor.of(parameter.getType()));
        }

        DesignerDataSourceRegistry registry = DesignerDataSourceRegistry.get(context);

        // only data sources listed before this script are offered as known keys
        for (DataSourceConfig datasource : resource.getDataConfig().getDatasources()) {
            // Matched by identity, so the loop stops at this exact config object; with no match,
            // every data source in the list is walked.
            if (datasource.getConfigObject() == scriptObject) {
                break;
            } else {
                // Sources whose id has no registered factory are skipped, as are those whose
                // factory reports no key.
                Optional<DataSourceConfigFactory> dsConfigFactory = registry.findDataSource(datasource.getDataSourceId());

                if (dsConfigFactory.isPresent()) {
                    Optional<?> dataKey = dsConfigFactory.get().getDataKeyForConfigObject(datasource);
                    String displayName = dsConfigFactory.get().getDisplayName();

                    if (dataKey.isPresent()) {
                        // The key object is turned into text before it is added, paired with the
                        // factory's display name.
                        String actualKey = TypeUtilities.toString(dataKey.get());
                        dataDescriptor.addItem(actualKey, displayName);
                    }
                }
            }
        }

        // Describes the signature shown in the editor, updateData(data, sample), with data typed
        // by the descriptor built above.
        ExtensionFunctionDescriptor header = new ExtensionFunctionDescriptor.Builder("updateData")
            .description("This function has the opportunity to add additional data into the report's data map.")
            .param("data",
                "This is a map, whose keys are report data keys " +
                    "(must " +
                    "NOT start" +
                    " with a" +
                    " number) and values should be sequences, maps, scalar values, " +
                    "or datasets" +
                    " to provide " +
                    "information to the report.", dataDescriptor.build())
            .param("sample", "A flag that will be True if the report data being gathered is for a preview of the " +
                "report. Use to avoid slow queries and calculations to keep previews quick.", TypeDescriptor.Boolean)
            .build();

        editor.setDescriptor(header);
        editor.setUserScript(scriptObject.getScript());


        add(HeaderLabel.forKey("words.name"), "wrap r");
        add(nameField, "wrap r, width 200");
        add(editor, "push, grow");
    }


    @Override
    public DataSourceConfigObject getConfigObject() {
        String script = editor.getUserScript();

        // Builds a fresh object from the editor's current text and the name field on every call;
        // nothing is cached.
        return new ScriptReportDataObject(script, nameField.getText());
    }
}

/*
 * Provides the configuration editor and factory for report data sources whose data is typed
 * directly into the report as text in a chosen format. The panel shows a validated data-key field,
 * a non-editable format combo box and a code editor, all filled from the given config object.
 * getConfigObject builds a new object from the current field values, and dispose releases the code
 * editor.
 */
package com.garvozo.reporting.designer.workspace.data.sources;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.data.StaticReportDataObject;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractDataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigPanel;
import com.garvozo.rm.base.RMKey;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;

import java.io.Serializable;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class StaticDataConfigPanel extends DataSourceConfigPanel {

    private final JTextField dataKeyTextField;
    private final ValidatedTextField dataKeyValidatedField;
    private final JComboBox format;
    private final CodeEditor dataCodeEditor;

    public final static DataSourceConfigFactory FACTORY = new AbstractDataSourceConfigFactory(
        "com.ia.reporting.static-data-type",
        "reporting.Data.StaticType"
    ) {
        @Override
        public Serializable newConfigObject() {
            // The default data is a three-column CSV sample with a header row and two rows, stored
            // under the key "static_data".
            String csv = "Column1, Column2, Column3\n" +
                "\"String value\", 0, 5.97\n" +
                "\"Another string\", 1, 8.1";

            return new StaticReportDataObject("static_data", StaticReportDataObject.StaticDataFormat.CSV, csv);
        }

        @Override
        public DataSourceConfigPanel createConfigPanel(DesignerContext context,
                                                       ReportResource report,
                                                       Serializable configObject) {

            StaticReportDataObject obj = (StaticReportDataObject) configObject;
            return new StaticDataConfigPanel(obj);
        }

        @Override
        public Optional getDataKeyForConfigObject(Serializable configObject) {
            StaticReportDataObject staticDataObject = (StaticReportDataObject) configObject;
            // Exposes this source's key so later data sources, such as scripts, can offer it as a
            // known key; a null key yields absent.
            return Optional.fromNullable(staticDataObject.getKey());
        }
    };

    protected StaticDataConfigPanel(StaticReportDataObject obj) {

        super(new MigLayout("fill"));

        this.dataKeyTextField = new JTextField(16);
        dataKeyTextField.setText(obj.getKey());

        // A null return means the text is valid; otherwise the localized invalid-key message is
        // shown. The check reads the text field directly and accepts only text that RMKey.isKey
        // accepts.
        this.dataKeyValidatedField = new ValidatedTextField(dataKeyTextField) {
            @Override
            protected String validate(String textValue) {
                if (RMKey.isKey(dataKeyTextField.getText())) {
                    return null;
                }

                return BundleUtil.i18n("reporting.Data.InvalidKey");
            }
        };

        // Options come from every value of the format enum; editing is disabled so only those
        // values can be selected.
        this.format = new JComboBox(StaticReportDataObject.StaticDataFormat.values());
        format.setEditable(false);
        format.setSelectedItem(obj.getFormat());


        HeaderLabel dataEditorLabel = HeaderLabel.forKey("reporting.Data.StaticType.Data");
        this.dataCodeEditor = new CodeEditor(DefaultSettings.getDefaults());
        dataCodeEditor.setLineNumberVisible(false);
        dataCodeEditor.setText(obj.getData());

        add(HeaderLabel.forKey("reporting.Data.DataKey"), "wrap r");
        add(dataKeyValidatedField, "gapleft 2px, wrap u");

        add(dataEditorLabel, "wrap r");
        add(dataCodeEditor, "gapleft 2px, push, grow");
    }

    @Override
    public Serializable getConfigObject() {
        // The selected item is cast back to the format enum, which holds because the combo box
        // lists only those values. The key is taken from the raw text field, so an invalid key is
        // still returned as entered.
        return new StaticReportDataObject(dataKeyTextField.getText(), (StaticReportDataObject.StaticDataFormat) format.getSelectedItem(), dataCodeEditor.getText());
    }

    @Override
    public void dispose() {
        dataCodeEditor.dispose();
    }
}

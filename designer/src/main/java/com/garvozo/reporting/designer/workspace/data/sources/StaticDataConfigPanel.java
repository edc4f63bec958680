/*
 * Builds the designer panel for a static data source: a data key field checked as the user types,
 * a format choice and a text editor holding the raw data. The factory creates the starting CSV
 * object, opens this panel for a given object and reports the source's data key so script panels
 * can list it. getConfigObject reads the three inputs back into a new object, and dispose releases
 * the code editor.
 */
package com.garvozo.reporting.designer.workspace.data.sources;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.data.StaticReportDataObject;
import com.garvozo.reporting.common.data.StaticReportDataObject.StaticDataFormat;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.DataSourceConfigObject;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractDataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigPanel;
import com.garvozo.rm.base.RMKey;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class StaticDataConfigPanel extends DataSourceConfigPanel {

	private final JTextField dataKeyTextField = new JTextField(16);
	private final ValidatedTextField dataKeyValidatedField;

	private final CodeEditor dataCodeEditor;

	private final JComboBox format;

	/**
	 * Factory for the static data type; its key lookup is what script panels call to offer this
	 * source's key.
	 */
	public final static DataSourceConfigFactory FACTORY = new AbstractDataSourceConfigFactory(
		"com.ia.reporting.static-data-type",
		"reporting.Data.StaticType") {

		@Override
		public DataSourceConfigObject newConfigObject() {
            // Default sample data: a header row of three columns followed by two rows, stored
            // under the key "static_data".
            String csv = "Column1, Column2, Column3\n\"String value\", 0, 5.97\n\"Another string\", 1, 8.1";
            return new StaticReportDataObject("static_data", StaticDataFormat.CSV, csv);
		}

		@Override
		public DataSourceConfigPanel createConfigPanel(DesignerContext context, ReportResource report,
                                                       DataSourceConfigObject configObject) {
			StaticReportDataObject obj = (StaticReportDataObject) configObject;
			return new StaticDataConfigPanel(obj);
		}

		@Override
		public Optional<String> getDataKeyForConfigObject(DataSourceConfig config) {
			// A config may hold only its JSON form with no parsed object; in that case the object
			// is parsed from JSON before the key is read.
			DataSourceConfigObject object = config.getConfigObject();

			if (object == null) { // Try to parse json
				object = StaticReportDataObject.fromJson(config.getConfigObjectJson());
			}

			StaticReportDataObject staticDataObject = (StaticReportDataObject) object;

			// A null key gives an absent result rather than an exception.
			return Optional.fromNullable(staticDataObject.getKey());
		}
	};

	protected StaticDataConfigPanel(StaticReportDataObject obj) {
		super(new MigLayout("fill"));

		dataKeyTextField.setText(obj.getKey());
		// Wraps the plain text field so a message is shown while the key is invalid.
		dataKeyValidatedField = new ValidatedTextField(dataKeyTextField) {
			@Override
			protected String validate(String textValue) {
				// Returning null marks the key valid; otherwise the localized invalid-key message
				// is shown. The check runs RMKey.isKey on the field's text.
				if (RMKey.isKey(dataKeyTextField.getText())) {
					return null;
				} else {
					return BundleUtil.i18n("reporting.Data.InvalidKey");
				}
			}
		};

		// Offers every StaticDataFormat value and preselects the object's current format; not
		// editable, so only listed formats can be picked.
		format = new JComboBox(StaticDataFormat.values());
		format.setEditable(false);
		format.setSelectedItem(obj.getFormat());

		HeaderLabel dataEditorLabel = HeaderLabel.forKey("reporting.Data.StaticType.Data");


		dataCodeEditor = new CodeEditor(DefaultSettings.getDefaults());

		dataCodeEditor.setLineNumberVisible(false);
		dataCodeEditor.setText(obj.getData());

		add(HeaderLabel.forKey("reporting.Data.DataKey"), "wrap r");
		add(dataKeyValidatedField, "gapleft 2px, wrap u");
		add(format, "gapleft 2px, wrap u");

		add(dataEditorLabel, "wrap r");
		add(dataCodeEditor, "gapleft 2px, push, grow");
	}

	@Override
	public DataSourceConfigObject getConfigObject() {
		// The cast holds because the combo box only contains StaticDataFormat values.
		return new StaticReportDataObject(dataKeyTextField.getText(), (StaticDataFormat) format.getSelectedItem(),
			dataCodeEditor.getText());
	}

	@Override
	public void dispose() {
		// Releases the code editor's resources when the panel is thrown away.
		dataCodeEditor.dispose();
	}
}

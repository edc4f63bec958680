/*
 * Edits a single report parameter in place: the name, value type and default-value expression each
 * write straight back to the ReportParameter and fire an editor change as soon as they change, and
 * commit copies all three again. The name field is checked against key syntax, the reserved name
 * and every other parameter and data source key in the shared DataListModel.
 */
package com.garvozo.reporting.designer.workspace.data;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.workspace.ReportExpressionEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.base.RMKey;

import java.awt.Component;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * UI for editing report parameters.
 */
class ParameterEditorPanel extends DataPanelEditor.DataPanelSubEditor {

    /**
     * The model's own parameter object is edited directly, so changes show in the list without a
     * copy being written back.
     */
    private final ReportParameter parameter;
    
    DesignerContext context;
    
    private final JTextField name;
    private final JComboBox<Class<?>> type;
    private final ExpressionEditor defaultValue;
    private final DataListModel listModel;

	/**
	 * Types offered in the type combo, in display order.
	 */
	static Class<?>[] CLASSES = new Class[] {
		Boolean.class,
		Dataset.class,
		Date.class,
		Double.class,
		Long.class,
		String.class,
		byte[].class};
	
	ParameterEditorPanel(final ReportingResourceWorkspace workspace, final DataListModel listModel, final ReportParameter param) {
		super(new MigLayout("fill"));
		this.parameter = param;
		this.listModel = listModel;
		this.context = workspace.getContext();
		
		name = new JTextField(parameter.getName());
		// Returns null when the name is acceptable, otherwise the message to show; syntax is
		// checked first, then the reserved name, then duplicates.
		ValidatedTextField nameValidator = new ValidatedTextField(name) {
			@Override
			protected String validate(String textValue) {
				if (RMKey.isKey(name.getText())) {
					if (isUniqueDatakey(name.getText(), listModel)) {
						return null;
					}
					else if (name.getText().equals("Report")) {
						return BundleUtil.i18n("reporting.Data.ReportKey", new Object[0]);
					}
					else {
						return BundleUtil.i18n("reporting.Data.DuplicateKey", new Object[0]);
					}
				}
				else {
					return BundleUtil.i18n("reporting.Data.InvalidKey", new Object[0]);
				}
			}
		};
		// Each document change renames the parameter at once and notifies the sub-editor's
		// listeners, rather than waiting for commit.
		name.getDocument().addDocumentListener(new CatchAllListener() {
			@Override
			protected void onChange() {
				parameter.setName(name.getText());
				fireEditorChanged();
			}
		});
		
		type = new JComboBox<Class<?>>(CLASSES);
		type.setRenderer(new ClassRenderer());
		type.setSelectedItem(parameter.getType());
		// A new type choice is written to the parameter and announced in the same way as a name
		// change.
		Listen.toCombobox(type, selection -> {
			parameter.setType(selection);
			fireEditorChanged();
		});

		defaultValue = new ReportExpressionEditor(context,null, false);
		defaultValue.setExpression(parameter.getDefaultValue());
		// Edits to the expression update the parameter's default value whenever the editor fires
		// its expression-changed property.
		Listen.toProperty(defaultValue, "exp_changed", document -> {
			parameter.setDefaultValue(defaultValue.getExpression());
			fireEditorChanged();
		});
		
		add(HeaderLabel.forKey("reporting.Data.Param.Name"), "wrap");
		add(nameValidator, "gapleft 2px, wmin 200px, wrap");
		
		add(HeaderLabel.forKey("reporting.Data.Param.Type"), "wrap");
		add(type, "gapleft 2px, wmin 185px, wrap");
		
		add(HeaderLabel.forKey("reporting.Data.Param.Default"), "wrap");
		add(defaultValue, "gapleft 2px, push, grow");
		
		// Focus and select-all let the user overwrite the default name just by typing.
		Later.focus(name);
		Later.selectAll(name);
	}

	@Override
	public void commit() {
		// Copies the current field values again, so the parameter matches the fields even if a
		// listener missed a change.
		parameter.setName(name.getText());
		parameter.setType((Class) type.getSelectedItem());
		parameter.setDefaultValue(defaultValue.getExpression());
	}

	/**
	 * The reserved name is never unique. The parameter being edited is skipped by identity, so its
	 * own current name does not count against it; for example, renaming to b fails only if another
	 * parameter or a data source already uses b. Data sources that are unregistered or report no
	 * key are ignored.
	 */
	public boolean isUniqueDatakey(String datakey, DataListModel listModel) {
		boolean isUnique = !datakey.equals("Report");
		if (isUnique) {
			for (ReportParameter reportParameter : listModel.parameters) {
				if (reportParameter != parameter) {
					isUnique &= !reportParameter.getName().equals(datakey);
				}
			}
		}
		DesignerDataSourceRegistry registry = DesignerDataSourceRegistry.get(context);
		if (isUnique) {
			for (DataSourceConfig config : listModel.dataSources) {
                String id = config.getDataSourceId();
                Optional<DataSourceConfigFactory> dataSourceFactory = registry.findDataSource(id);
                if(dataSourceFactory.isPresent()) {
                    Optional<?> configDatakey = dataSourceFactory.get().getDataKeyForConfigObject(config);
                    if(configDatakey.isPresent()) {
                        isUnique &= !configDatakey.get().equals(datakey);
                    }
                }
			}
		}
		return isUnique;
	}

	@Override
	public Object getEditingObject() {
		return parameter;
	}

	@Override
	void dispose() {
		if (defaultValue != null && defaultValue.getCodeEditor() != null) {
			defaultValue.getCodeEditor().dispose();
		}
	}

	/**
	 * Shows each type by its simple class name, except byte arrays, which get a localized label.
	 */
	private static class ClassRenderer extends ComboListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			Class<?> valueAsClass = (Class<?>) value;
			if (valueAsClass == byte[].class) {
				setText(BundleUtil.i18n("reporting.Data.Param.BinaryData", new Object[0]));
			}
			else {
				setText(valueAsClass.getSimpleName());
			}
			
			return this;
		}
	}
}

/*
 * Edits one report parameter's name, type and default-value expression in a panel of the data
 * editor. Each widget listener writes its value straight into the shared ReportParameter and then
 * calls fireEditorChanged, so the parameter stays current while the user edits. commit copies all
 * three values again in one step. The name field's validator requires a key-shaped name that is
 * not the reserved name Report and is not used by another parameter or by a data source's data
 * key.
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

class ParameterEditorPanel extends DataPanelEditor.DataPanelSubEditor {
    /**
     * The parameter being edited; the listeners mutate this same instance, and getEditingObject
     * returns it.
     */
    private final ReportParameter parameter;
    DesignerContext context;

    private final JTextField name;
    private final JComboBox<Class< ? >> type;
    private final ExpressionEditor defaultValue;
    private final DataListModel listModel;

    /**
     * Types offered in the type combo, in this display order. ClassRenderer shows byte[] under a
     * localized binary-data label instead of its simple name.
     */
    static Class< ?>[] CLASSES = new Class[] {
        Boolean.class,
        Dataset.class,
        Date.class,
        Double.class,
        Long.class,
        String.class,
        byte[].class
    };

    ParameterEditorPanel(ReportingResourceWorkspace workspace, DataListModel listModel, ReportParameter param) {
        super(new MigLayout("fill"));

        parameter = param;
        this.listModel = listModel;
        context = workspace.getContext();

        name = new JTextField(parameter.getName());
        ValidatedTextField nameValidator = new ValidatedTextField(name) {
            // Reads the field text directly rather than textValue. A null result marks the name
            // valid; otherwise the returned localized message is shown. A key-shaped name that is
            // rejected fails as reserved when it equals Report and as a duplicate otherwise. Text
            // that RMKey.isKey does not accept fails as invalid.
            protected String validate(String textValue) {

                if (RMKey.isKey(name.getText())) {
                    if (isUniqueDatakey(name.getText(), listModel))
                        return null;
                    else if (name.getText().equals("Report"))
                        return BundleUtil.i18n("reporting.Data.ReportKey");
                    return BundleUtil.i18n("reporting.Data.DuplicateKey");
                }
                return BundleUtil.i18n("reporting.Data.InvalidKey");
            }
        };

        name.getDocument().addDocumentListener(new CatchAllListener() {
            protected void onChange() {
                // Writes the name on every document change, whether or not the validator currently
                // accepts it.
                parameter.setName(name.getText());
                fireEditorChanged();
            }
        });

        type = new JComboBox<>(CLASSES);
        type.setRenderer(new ClassRenderer());
        type.setSelectedItem(parameter.getType());
        Listen.toCombobox(type, selection -> {
            parameter.setType(selection);
            fireEditorChanged();
        });

        defaultValue = new ReportExpressionEditor(context, null, false);
        defaultValue.setExpression(parameter.getDefaultValue());
        // On each exp_changed property change, the listener reads the whole expression back from
        // the editor rather than using the event's value.
        Listen.toProperty(defaultValue, "exp_changed", (document -> {
            parameter.setDefaultValue(defaultValue.getExpression());
            fireEditorChanged();
        }));

        add(HeaderLabel.forKey("reporting.Data.Param.Name"), "wrap");
        add(nameValidator, "gapleft 2px, wmin 200px, wrap");

        add(HeaderLabel.forKey("reporting.Data.Param.Type"), "wrap");
        add(type, "gapleft 2px, wmin 185px, wrap");

        add(HeaderLabel.forKey("reporting.Data.Param.Default"), "wrap");
        add(defaultValue, "gapleft 2px, push, grow");

        // Focuses the name field and selects its text, so typing replaces the current name.
        Later.focus(name);
        Later.selectAll(name);
    }

    /**
     * Copies all three widget values into the parameter at once, the same values the individual
     * listeners write during editing.
     */
    public void commit() {
        parameter.setName(name.getText());
        parameter.setType((Class< ? >) type.getSelectedItem());
        parameter.setDefaultValue(defaultValue.getExpression());
    }

    /**
     * Returns false when datakey is Report, equals the name of any other parameter in listModel,
     * or equals the data key reported for any data source config. This panel's own parameter is
     * skipped by identity, so keeping its unchanged name stays valid. Data sources whose id has no
     * registered factory, or whose factory gives no key, are ignored. Example: if another
     * parameter is named Start, the key Start is rejected.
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
                if (dataSourceFactory.isPresent()) {
                    Optional< ? > configDatakey = dataSourceFactory.get().getDataKeyForConfigObject(config.getConfigObject());
                    if (configDatakey.isPresent()) {
                        isUnique &= !configDatakey.get().equals(datakey);
                    }
                }
            }
        }
        return isUnique;
    }

    public Object getEditingObject() {
        return parameter;
    }

    /**
     * Disposes only the code editor inside the default-value editor, and only when one exists.
     */
    void dispose() {
        if (defaultValue != null && defaultValue.getCodeEditor() != null)
            defaultValue.getCodeEditor().dispose();
    }

    private static class ClassRenderer extends ComboListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            Class< ? > valueAsClass = (Class< ? >) value;
            // An array's simple name is "byte[]", so it gets a localized label instead. Every
            // other class shows its simple name, such as Double.
            if (valueAsClass == byte[].class) {
                setText(BundleUtil.i18n("reporting.Data.Param.BinaryData"));
            } else {
                setText(valueAsClass.getSimpleName());
            }

            return this;
        }
    }
}

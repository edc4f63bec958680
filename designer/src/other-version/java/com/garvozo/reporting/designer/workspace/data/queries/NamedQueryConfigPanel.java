/*
 * Edits a report query that refers to a project named query by path, together with the argument
 * values for its parameters. A NamedQueryChoicePanel holds the path and the parameter table, and a
 * key popup can write a report parameter reference into the selected table row. A project resource
 * listener, registered in the constructor and removed in dispose, reloads the parameter table when
 * the chosen named query changes. getConfigObject builds a new NamedQueryConfig from the choice
 * panel, the sample-limit spinner and its checkbox.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel;
import com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.NamedQueryConfig;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractQueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.reporting.designer.workspace.inspector.editors.ParameterKeyPopup;

import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class NamedQueryConfigPanel extends QueryConfigPanel {
    /**
     * createConfigPanel casts to NamedQueryConfig, so it must receive configs of that type, such
     * as those from newConfigObject.
     */
    public static final AbstractQueryConfigFactory FACTORY = new AbstractQueryConfigFactory(
            "com.ia.reporting.named-query-type",
            "reporting.Data.NamedQueryType",
            "named_query") {

        @Override
        public QueryConfig newConfigObject() {
            return new NamedQueryConfig();
        }

        @Override
        public QueryConfigPanel createConfigPanel(DesignerContext context, ReportResource report, QueryConfig configObject) {
            return new NamedQueryConfigPanel(context, report, (NamedQueryConfig) configObject);
        }
    };

    /**
     * Only used to seed the path, arguments and limit settings; getConfigObject never reads it, so
     * later edits live only in the widgets.
     */
    private NamedQueryConfig dataObject;

    private NamedQueryChoicePanel choicePanel;

    private JSpinner limit = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 10));
    private JCheckBox sampleLimitEnabled = new JCheckBox(BundleUtil.i18n("reporting.Data.Query.Limit"));

    private JideToolbarButton keyButton;

    private DesignerContext context;
    private ProjectResourceListener resourceListener;

    private NamedQueryConfigPanel(DesignerContext context, ReportResource report, NamedQueryConfig dataObject) {
        super(new MigLayout("ins 0 5 5 0"));

        this.dataObject = dataObject;
        this.context = context;

        // This button is handed to the choice panel, and the popup created below is attached to
        // it.
        keyButton = new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        // The popup is not stored; it stays reachable through the button it is attached to.
        new ParameterKeyPopup(report, keyButton) {
            @Override
            protected void onKeySelected(String key) {
                ParameterChoiceTable table = choicePanel.getTable();
                int row = table.getSelectedRow();
                // With no selected row the chosen key is dropped.
                if (row != -1) {
                    TableCellEditor editor = table.getCellEditor();
                    if (editor != null) {
                        // An open cell editor is stopped first, so its pending text cannot be
                        // committed after, and over, the inserted value.
                        editor.stopCellEditing();
                    }
                    // Wraps the key in braces and writes it to the fourth column, e.g. key
                    // "StartDate" becomes "{StartDate}".
                    table.setValueAt("{" + key + "}", row, 3);
                }
            }
        };

        choicePanel = new NamedQueryChoicePanel(context, new JButton[]{keyButton}, false);
        add(choicePanel, "push, grow");

        String path = dataObject.getPath();
        Map<String, Object> args = dataObject.getArguments();
        // The choice panel is filled from the saved path and arguments before the listener is
        // added, so only later changes trigger a reload.
        choicePanel.setConfig(path, args);

        // Refresh the parameter table when the referenced named query is modified
        resourceListener = new ProjectResourceListener() {
            @Override
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {

            }

            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                resources.forEach(op -> {
                    // The selected path is read for each operation, so the listener follows the
                    // query chosen in the panel now, not the one saved in dataObject.
                    ProjectResourceId id = op.getResourceId();
                    // Matches only resources from the "ignition" module whose sub-path equals the
                    // currently selected path, ignoring case.
                    String current = choicePanel.getPath();
                    if ("ignition".equals(id.getResourceType().getModuleId())
                            && StringUtils.equalsIgnoreCase(current, ResourceUtil.subPath(op.getResource()))) {
                        // Reloads with the currently selected path and arguments.
                        choicePanel.setConfig(current, choicePanel.getParams());
                    }
                });
            }

            @Override
            public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {

            }

            @Nonnull
            @Override
            public ResourceFilter getResourceFilter() {
                // Only named query resources reach this listener, so the module and path test
                // below runs on nothing else.
                return ResourceFilter.newBuilder().addResourceType(NamedQuery.RESOURCE_TYPE).build();
            }
        };
        // The project keeps this listener until dispose removes it; without that call, changes
        // would keep reloading a closed panel.
        context.getProject().addProjectResourceListener(resourceListener);
    }

    @Override
    public void dispose() {
        context.getProject().removeProjectResourceListener(resourceListener);
        super.dispose();
    }

    @Override
    public Optional<JPanel> createSidebarPanel() {
        limit.setValue(dataObject.getSampleLimit());
        // Fixes the spinner width at 45 pixels and keeps its default height.
        limit.setPreferredSize(new Dimension(45, limit.getPreferredSize().height));

        sampleLimitEnabled.setSelected(dataObject.isUseSampleLimit());
        sampleLimitEnabled.setFont(HeaderLabel.FONT);
        sampleLimitEnabled.setHorizontalTextPosition(SwingConstants.LEFT);
        sampleLimitEnabled.setMargin(new Insets(0, 0, 0, 0));

        // Two columns; the checkbox spans both, and the spinner sits in the first, fill column
        // below it.
        JPanel sidebar = new JPanel(new MigLayout("ins 0", "[fill][grow]"));
        sidebar.add(sampleLimitEnabled, "pad 0 -2 0 0, spanx 2, wrap 1");
        sidebar.add(limit, "gapleft 2px");

        // Installed after the checkbox state is set from the config.
        EnablerItemListener.install(sampleLimitEnabled, false, new JComponent[]{limit});

        return Optional.of(sidebar);
    }

    @Override
    public QueryConfig getConfigObject() {
        NamedQueryConfig config = new NamedQueryConfig();

        try {
            // Pushes typed spinner text into the model. If it does not parse, the last valid value
            // is kept and the error is ignored, so the config still gets a number between 1 and
            // Integer.MAX_VALUE.
            limit.commitEdit();
        } catch (ParseException e1) {
        }

        config.setPath(choicePanel.getPath());
        config.setArguments(choicePanel.getParams());
        // The cast holds because the SpinnerNumberModel was built with int values, so it stores
        // Integer.
        config.setSampleLimit((Integer) limit.getValue());
        config.setUseSampleLimit(sampleLimitEnabled.isSelected());

        return config;
    }
}

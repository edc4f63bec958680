/*
 * Builds and runs the designer's editor for a named query data source. A NamedQueryChoicePanel
 * holds the query path and its parameter table, and a key-picker button writes a report parameter
 * key in braces into the selected parameter row. The sidebar holds a sample-limit spinner and the
 * checkbox that turns the limit on. While the panel is open, a project resource listener reacts to
 * edits of the chosen named query; dispose must be called to unregister it. getConfigObject builds
 * a fresh NamedQueryConfig from the choice panel and the sidebar widgets.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel;
import com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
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

    public static final AbstractQueryConfigFactory FACTORY = new AbstractQueryConfigFactory(
            "com.ia.reporting.named-query-type", "reporting.Data.NamedQueryType",
            "named_query") {

        @Override
        public QueryConfig newConfigObject() {
            return new NamedQueryConfig();
        }

        @Override
        public QueryConfigPanel createConfigPanel(DesignerContext context,
                                                  ReportResource report,
                                                  QueryConfig configObject) {
            return new NamedQueryConfigPanel(context, report, (NamedQueryConfig) configObject);
        }
    };

    private NamedQueryConfig dataObject;
    private NamedQueryChoicePanel choicePanel;
    /**
     * Starts at 100, with a minimum of 1, a maximum of Integer.MAX_VALUE and a step of 10; the
     * model's values are Integers, which the cast in getConfigObject relies on.
     */
    private JSpinner limit = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 10));
    private JCheckBox sampleLimitEnabled = new JCheckBox(BundleUtil.i18n("reporting.Data.Query.Limit"));

    private JideToolbarButton keyButton;

    private final DesignerContext context;
    private final ResourceListener resourceListener;

    /**
     * Private, so instances are made only through FACTORY.createConfigPanel.
     */
    private NamedQueryConfigPanel(DesignerContext context, ReportResource report, NamedQueryConfig dataObject) {
        super(new MigLayout("ins 0 5 5 0"));
        this.dataObject = dataObject;
        this.context = context;

        keyButton = new JideToolbarButton(
                VectorIcons.get("search"),
                BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey")
        );

        new ParameterKeyPopup(report, keyButton) {

            @Override
            protected void onKeySelected(String key) {
                // choicePanel is assigned further down in the constructor, but this callback only
                // runs once a key is picked, after construction has finished.
                ParameterChoiceTable table = choicePanel.getTable();

                int row = table.getSelectedRow();
                if (row != -1) {
                    // An active editor is stopped first; otherwise it would commit its own value
                    // when editing ends and overwrite the key written below.
                    TableCellEditor editor = table.getCellEditor();
                    if (editor != null) {
                        editor.stopCellEditing();
                    }

                    // Writes into column index 3 of the selected row; nothing happens when no row
                    // is selected (row is -1).
                    table.setValueAt("{" + key + "}", row, 3);
                }
            }
        };

        choicePanel = new NamedQueryChoicePanel(context, new JButton[]{keyButton}, false);
        add(choicePanel, "push, grow");

        // Path and args are read once here. The listener below reapplies the panel's current values.
        String path = dataObject.getPath();
        Map<String, Object> args = dataObject.getArguments();

        choicePanel.setConfig(path, args);

        resourceListener = new ResourceListener() {
            @Override
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {

            }

            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                String currentPath = choicePanel.getPath();
                resources.forEach(op -> {
                    ResourceId id = op.getResourceId();
                    if ("ignition".equals(id.getResourceType().moduleId()) &&
                            StringUtils.equalsIgnoreCase(currentPath, ResourceUtil.subPath(op.getResource()))) {
                        choicePanel.setConfig(currentPath, choicePanel.getParams());
                    }
                });
            }

            @Override
            public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {

            }

            @Nonnull
            @Override
            public ResourceFilter getResourceFilter() {
                return ResourceFilter.newBuilder()
                        .addResourceType(NamedQuery.RESOURCE_TYPE)
                        .build();
            }
        };
        // Stays registered until dispose removes it.
        context.getProject().addResourceListener(resourceListener);

    }

    @Override
    public void dispose() {
        context.getProject().removeResourceListener(resourceListener);
        super.dispose();
    }

    @Override
    public Optional<JPanel> createSidebarPanel() {
        limit.setValue(dataObject.getSampleLimit());
        limit.setPreferredSize(new Dimension(45, limit.getPreferredSize().height));

        sampleLimitEnabled.setSelected(dataObject.isUseSampleLimit());
        sampleLimitEnabled.setFont(HeaderLabel.FONT);
        sampleLimitEnabled.setHorizontalTextPosition(SwingConstants.LEFT);
        sampleLimitEnabled.setMargin(new Insets(0, 0, 0, 0));

        JPanel sidebar = new JPanel(new MigLayout("ins 0", "[fill][grow]"));

        sidebar.add(sampleLimitEnabled, "pad 0 -2 0 0, spanx 2, wrap 1");

        sidebar.add(limit, "gapleft 2px");

        EnablerItemListener.install(sampleLimitEnabled, false, new JComponent[]{limit});

        return Optional.of(sidebar);
    }

    @Override
    public QueryConfig getConfigObject() {
        NamedQueryConfig config = new NamedQueryConfig();

        try {
            limit.commitEdit();
        } catch (ParseException ignored) {
        }

        config.setPath(choicePanel.getPath());
        config.setArguments(choicePanel.getParams());
        config.setSampleLimit((Integer) limit.getValue());
        config.setUseSampleLimit(sampleLimitEnabled.isSelected());
        return config;
    }

}

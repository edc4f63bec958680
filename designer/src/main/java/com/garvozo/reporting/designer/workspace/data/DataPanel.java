/*
 * Provides the report designer's data tab: a split pane with a grouped list of report parameters
 * and data sources on the left and an editor for the selected entry on the right. DataListModel
 * holds the entries, and every add, remove or change event it fires rewrites the report's data
 * config, which commitChanges also does after flushing the editor. Selection changes enable the
 * delete and move buttons according to the model's rules and load the chosen entry into
 * DataPanelEditor. The add button opens a popup built from DesignerDataSourceRegistry, and each
 * new entry is selected once added so the editor shows it.
 */
package com.garvozo.reporting.designer.workspace.data;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.SyntheticaSafeGroupList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.location.Locatable;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.reporting.common.data.QueryReportDataObject;
import com.garvozo.reporting.common.data.ScriptReportDataObject;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.DataSourceConfigObject;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.api.QueryConfigFactory;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.base.RMKey;
import com.jidesoft.list.GroupList;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as one sub-editor of the report resource editor; onActivate, onDeactivate and locate do
 * nothing here.
 */
public class DataPanel extends JideSplitPane implements ReportingResourceEditor.ReportSubEditor, Locatable {
    private final ReportingResourceWorkspace workspace;

    /**
     * Shared with editorPanel, so edits made in the editor and list operations made here act on
     * the same entries.
     */
    private DataListModel listModel;
    private GroupList list;

    private DataPanelEditor editorPanel;
    private final ReportResource report;

    /**
     * initComponents must run before initEvents, because the selection listener is attached to the
     * list that initComponents creates.
     */
    public DataPanel(ReportingResourceWorkspace workspace, ReportResource report) {
        super(JideSplitPane.HORIZONTAL_SPLIT);
        this.workspace = workspace;

        initComponents(report);
        initEvents();
        this.report = report;
    }

    /**
     * Looked up from the workspace context on every call rather than cached.
     */
    private DesignerDataSourceRegistry registry() {
        return DesignerDataSourceRegistry.get(workspace.getContext());
    }

    @Override
    public void commitChanges(ReportResource report) {
        // The editor is committed first so pending field values reach the model objects before the
        // config is rebuilt from the model.
        editorPanel.commit();
        report.setDataConfig(listModel.createDataConfig());
    }

    protected void initComponents(ReportResource report) {
        listModel = new DataListModel(report);
        list = new SyntheticaSafeGroupList(listModel);
        list.setGroupCellRenderer(new GroupCellRenderer());
        list.setGroupCellSelectable(false);
        list.setCellRenderer(new DataListCellRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Every model change, including changes made through the editor, is pushed straight into
        // the report, so the resource stays in step without waiting for commitChanges.
        listModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                updateReportConfig();
                revalidate();
            }

            public void intervalRemoved(ListDataEvent e) {
                updateReportConfig();
                revalidate();
            }

            public void contentsChanged(ListDataEvent e) {
                updateReportConfig();
                revalidate();
            }
        });

        JPanel listPanel = new JPanel(new MigLayout("fill"));
        // The list spans the four button rows; the buttons share one size group, and the last one
        // takes the remaining height aligned to the top so the buttons stay stacked.
        listPanel.add(new JScrollPane(list), "pushx, grow, spany 4");
        listPanel.add(new JideToolbarButton(addAction), "wrap, sg a");
        listPanel.add(new JideToolbarButton(deleteAction), "wrap, sg a");
        listPanel.add(new JideToolbarButton(upAction), "wrap, sg a");
        listPanel.add(new JideToolbarButton(downAction), "sg a, pushy, ay 0%");

        editorPanel = new DataPanelEditor(workspace, report, listModel);

        addPane(listPanel);
        addPane(editorPanel);

        setShowGripper(true);
        Later.setDividerLocation(this, 0, 200);
    }

    protected void initEvents() {
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events are ignored so the buttons and the editor refresh once per
                // settled selection.
                if (!e.getValueIsAdjusting()) {
                    int index = list.getSelectedIndex();
                    deleteAction.setEnabled(listModel.canDelete(index));
                    upAction.setEnabled(listModel.canMoveUp(index));
                    downAction.setEnabled(listModel.canMoveDown(index));

                    Object value = list.getSelectedValue();
                    // Anything that is neither a parameter nor a data source, such as null when
                    // nothing is selected, clears the editor.
                    if (value instanceof ReportParameter) {
                        editorPanel.load((ReportParameter) value);
                    } else if (value instanceof DataSourceConfig) {
                        editorPanel.load((DataSourceConfig) value);
                    } else {
                        editorPanel.clear();
                    }
                }
            }
        });
    }

    /**
     * The popup is anchored to the pressed button, just below its bottom edge.
     */
    private Action addAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            JComponent c = (JComponent) e.getSource();

            JPopupMenu menu = new NewPopupMenu();
            menu.show(c, 0, c.getHeight());
        }
    };

    private Action deleteAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
        {
            // Starts disabled; the selection listener enables it only when the model allows a
            // delete at the selected index.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = list.getSelectedIndex();
            listModel.delete(selectedIndex);

            // Keep the selection at the same position after the delete.
            if (selectedIndex < listModel.getSize() + 2) {
                // Queued on the event thread so the re-selection runs after the list has finished
                // handling the removal.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        list.setSelectedIndex(selectedIndex);
                    }
                });
            }
        }
    };

    private Action upAction = new BaseAction("Actions.Up", JideToolbarButton.MOVE_UP_ICON) {
        {
            // Starts disabled until the selection listener finds that the selected entry can move
            // up.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = list.getSelectedIndex();
            // moveUp reports whether the entry moved; only then does the selection follow it, for
            // example from index 3 to index 2.
            if (listModel.moveUp(selectedIndex)) {
                EventQueue.invokeLater(() -> list.setSelectedIndex(selectedIndex - 1));
            }
        }
    };

    private Action downAction = new BaseAction("Actions.Down", JideToolbarButton.MOVE_DOWN_ICON) {
        {
            // Starts disabled until the selection listener finds that the selected entry can move
            // down.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = list.getSelectedIndex();
            // The selection follows the moved entry one row down, for example from index 3 to
            // index 4, only when moveDown reports success.
            if (listModel.moveDown(selectedIndex)) {
                EventQueue.invokeLater(() -> list.setSelectedIndex(selectedIndex + 1));
            }
        }
    };

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void dispose() {
        // Clearing the editor releases whatever sub-editor is currently loaded.
        editorPanel.clear();
    }

    /**
     * Rebuilds the whole data config from the model on each call rather than patching the report.
     */
    private void updateReportConfig() {
        report.setDataConfig(listModel.createDataConfig());
    }

    /**
     * Built afresh on each press of the add button, so it reflects the data sources registered at
     * that moment. Its order is the new-parameter item, a separator, the query-type items, a
     * separator, then the other data sources.
     */
    private class NewPopupMenu extends JPopupMenu {
        public NewPopupMenu() {
            add(newParameter);
            addSeparator();

            List<QueryTypeMenuItem> queryList = new ArrayList<QueryTypeMenuItem>(4);
            List<DataSourceMenuItem> dsList = new ArrayList<DataSourceMenuItem>(2);

            // The data source with the query-type id is not offered by itself; it is expanded into
            // one item per registered query type, each pairing that source with the query factory.
            // Every other data source gets a single item.
            for (DataSourceConfigFactory dataSource : registry().getDataSources()) {
                if ("com.ia.reporting.query-type".equals(dataSource.getId())) {
                    for (QueryConfigFactory factory : registry().getQueryTypes()) {
                        queryList.add(new QueryTypeMenuItem(dataSource, factory));
                    }
                } else {
                    dsList.add(new DataSourceMenuItem(dataSource));
                }
            }

            // Query items always precede the other data sources, whatever order the registry
            // returns.
            for (QueryTypeMenuItem item : queryList) {
                add(item);
            }

            addSeparator();

            for (DataSourceMenuItem item : dsList) {
                add(item);
            }
        }

        /**
         * Adds a String parameter with the localized default name; the model returns the new
         * index, which is selected after the add has been processed so the editor opens on it.
         */
        private Action newParameter = new AbstractAction(BundleUtil.i18n("reporting.Data.NewParameter", new Object[0])) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ReportParameter parameter = new ReportParameter(BundleUtil.i18n("reporting.Data.NewParameterName",
                        new Object[0]), String.class);
                int index = listModel.add(parameter);
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        list.setSelectedIndex(index);
                    }
                });
            }
        };

        /**
         * Menu action that creates a query-based data source for one query type, labelled and
         * tooltipped from the query factory.
         */
        private class QueryTypeMenuItem extends AbstractAction {
            private final DataSourceConfigFactory dsFactory;
            private final QueryConfigFactory qFactory;

            public QueryTypeMenuItem(DataSourceConfigFactory dsFactory, QueryConfigFactory qFactory) {
                super(qFactory.getDisplayName());
                putValue(SHORT_DESCRIPTION, qFactory.getTooltip());
                this.dsFactory = dsFactory;
                this.qFactory = qFactory;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The new entry wraps a single sub-query that carries the query type's default
                // data key and a fresh config, and it is stored under the outer data source's id.
                QueryReportDataObject.SubQuery query = new QueryReportDataObject.SubQuery();
                query.setDataKey(qFactory.getDefaultDataKey());
                query.setQueryConfig(qFactory.newConfigObject());

                QueryReportDataObject object = new QueryReportDataObject(query);
                DataSourceConfig config = new DataSourceConfig(dsFactory.getId(), object);

                int index = listModel.add(config);
                Later.select(list, index);
            }

            @Override
            public String toString() {
                return qFactory.getDisplayName();
            }
        }

        /**
         * Menu action that creates a data source entry with a fresh config object from its
         * factory, labelled with the factory's name and small icon.
         */
        private class DataSourceMenuItem extends AbstractAction {
            private final DataSourceConfigFactory factory;

            public DataSourceMenuItem(DataSourceConfigFactory factory) {
                super(factory.getDisplayName(), factory.getSmallIcon());
                this.factory = factory;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                DataSourceConfigObject configObject = factory.newConfigObject();
                DataSourceConfig config = new DataSourceConfig(factory.getId(), configObject);
                int index = listModel.add(config);

                Later.select(list, index);
            }
        }


    }

    /**
     * Colors each entry red with an explaining tooltip when its name or data key is reserved,
     * blank, duplicated or not a valid key, and black with no tooltip otherwise.
     */
    private class DataListCellRenderer extends DefaultListCellRenderer {

        private static final String HTML = "<html>";
        private static final String RED = "<font color=\"red\">";
        private static final String ITALIC = "<i>";
        private static final String MISSING = "missing";

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The base call sets default text and colors from the value; the branches below then
            // override text and foreground for parameters and data sources.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof ReportParameter) {
                String name = ((ReportParameter) value).getName();
                // Checks run in priority order, so a name breaking several rules shows only the
                // first message; the reserved name is tested before the duplicate and validity
                // checks.
                if (name.equals("Report")) {
                    setToolTipText(BundleUtil.i18n("reporting.Data.ReportParameterName", new Object[0]));
                    setForeground(new Color(255, 0, 0));
                } else if (StringUtils.isBlank(name)) {
                    // A blank name is replaced by HTML markup so the cell shows the word in red
                    // italics instead of an empty row.
                    name = HTML + RED + ITALIC + MISSING;
                    setToolTipText(BundleUtil.i18n("reporting.Data.ReportParameterMissing", new Object[0]));
                } else if (!isUniqueDataKey(value)) {
                    setToolTipText(BundleUtil.i18n("reporting.Data.DuplicateParameterName", new Object[0]));
                    setForeground(new Color(255, 0, 0));
                } else if (!isValidDataKey(value)) {
                    setToolTipText(BundleUtil.i18n("reporting.Data.InvalidParameterName", new Object[0]));
                    setForeground(new Color(255, 0, 0));
                } else {
                    setToolTipText(null);
                    setForeground(Color.BLACK);
                }

                setText(name);
            }

            // The parameter count is used to number data sources apart from the parameters listed
            // above them.
            int pcount = listModel.parameters.size();

            if (value instanceof DataSourceConfig) {
                DataSourceConfig config = (DataSourceConfig) value;
                String id = config.getDataSourceId();
                // A registered source shows its display name, followed by the script name for
                // script data objects or by the data key otherwise when that text is not blank; an
                // unregistered source shows its raw id.
                Optional<DataSourceConfigFactory> datasource = registry().findDataSource(id);
                String dataKey = getDatasourceKey(config);
                String datasourceDisplayName;
                if (datasource.isPresent()) {
                    if (config.getConfigObject() instanceof ScriptReportDataObject) {
                        ScriptReportDataObject scriptConfig = (ScriptReportDataObject) config.getConfigObject();
                        if (StringUtils.isBlank(scriptConfig.getName())) {
                            datasourceDisplayName = datasource.get().getDisplayName();
                        } else {
                            datasourceDisplayName = datasource.get().getDisplayName() + " - " + scriptConfig.getName();
                        }
                    } else if (StringUtils.isNotBlank(dataKey)) {
                        datasourceDisplayName = datasource.get().getDisplayName() + " - " + getDatasourceKey(config);
                    } else {
                        datasourceDisplayName = datasource.get().getDisplayName();
                    }
                } else {
                    datasourceDisplayName = id;
                }
                // The list index is offset by the parameter count plus one so data sources are
                // numbered independently of the parameters before them.
                setText(String.format("%d %s", index - pcount - 1, datasourceDisplayName));
                // A null key, from an unregistered source or a factory that reports none, is
                // treated as acceptable and drawn black.
                if (dataKey == null) {
                    setToolTipText(null);
                    setForeground(Color.BLACK);
                } else if (dataKey.equals("Report")) {
                    setToolTipText(BundleUtil.i18n("reporting.Data.ReportKey", new Object[0]));
                    setForeground(new Color(255, 0, 0));
                } else if (StringUtils.isBlank(dataKey)) {
                    setToolTipText(BundleUtil.i18n("reporting.Data.MissingKey", new Object[0]));
                    setForeground(new Color(255, 0, 0));
                } else if (!isUniqueDataKey(value)) {
                    setToolTipText(BundleUtil.i18n("reporting.Data.DuplicateKey", new Object[0]));
                    setForeground(new Color(255, 0, 0));
                } else if (!isValidDataKey(value)) {
                    setToolTipText(BundleUtil.i18n("reporting.Data.InvalidKey", new Object[0]));
                    setForeground(new Color(255, 0, 0));
                } else {
                    setToolTipText(null);
                    setForeground(Color.BLACK);
                }
            }

            return this;
        }

        /**
         * Asks the data source's factory for the key of this config and returns it as text.
         */
        private String getDatasourceKey(DataSourceConfig config) {
            String id = config.getDataSourceId();
            Optional<DataSourceConfigFactory> dataSourceFactory = registry().findDataSource(id);
            // An unregistered data source has no key.
            if (!dataSourceFactory.isPresent()) {
                return null;
            }
            // The key comes back untyped and is turned into text with toString; an absent key
            // yields null.
            Optional configDatakey = dataSourceFactory.get().getDataKeyForConfigObject(config);
            return configDatakey.isPresent() ? configDatakey.get().toString() : null;
        }

        /**
         * Both kinds are checked with RMKey.isKey; any other value is never valid.
         */
        private boolean isValidDataKey(Object value) {
            if (value instanceof DataSourceConfig) {
                String datakey = getDatasourceKey((DataSourceConfig) value);
                return RMKey.isKey(datakey);
            } else if (value instanceof ReportParameter) {
                return RMKey.isKey(((ReportParameter) value).getName());
            }
            return false;
        }

        /**
         * Counts how many parameters and data sources share this value's key. The value itself is
         * among them, so a count below 2 means unique: with parameters a and b and a data source
         * keyed a, the key a counts 2 and is a duplicate. A null key is always unique and the
         * reserved name never is.
         */
        private boolean isUniqueDataKey(Object value) {
            String datakey = null;
            int matchCount = 0;
            if (value instanceof ReportParameter) {
                datakey = ((ReportParameter) value).getName();
            } else if (value instanceof DataSourceConfig) {
                datakey = getDatasourceKey((DataSourceConfig) value);
            }
            if (datakey == null) {
                return true;
            } else if (datakey.equals("Report")) {
                return false;
            }
            for (ReportParameter reportParameter : listModel.parameters) {
                if (reportParameter.getName().equals(datakey)) {
                    matchCount++;
                }
            }
            for (DataSourceConfig config : listModel.dataSources) {
                String configDataKey = getDatasourceKey(config);
                if (datakey.equals(configDataKey)) {
                    matchCount++;
                }
            }

            return matchCount < 2;
        }
    }

    /**
     * Draws group headers bold on a tinted background; only the data sources header gets a
     * 10-pixel white band above it, separating it from the parameter group.
     */
    private class GroupCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            int hpad = value == DataListModel.DATASOURCES ? 10 : 0;

            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            setBackground(isSelected ? list.getSelectionBackground() : new Color(221, 231, 238));
            setForeground(new Color(0, 21, 110));

            setFont(getFont().deriveFont(Font.BOLD));
            setBorder(IgnitionSwingUtilities.compoundBorder(new Border[]{
                    new MatteBorder(hpad, 0, 0, 0, Color.WHITE),
                    new PartialLineBorder(Color.LIGHT_GRAY, 1, 2),
                    new EmptyBorder(2, 6, 2, 2)}));
            return this;
        }
    }

    /**
     * Nothing is located within this panel; the hint is ignored.
     */
    public void locate(Location hint) {
    }
}

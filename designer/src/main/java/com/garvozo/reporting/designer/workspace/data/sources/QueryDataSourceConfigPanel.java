/*
 * Edits a query data source as a tree of sub-queries, where each sub-query holds a data key and a
 * query configuration of a registered query type. Choosing a node in the tree first saves the
 * fields into the previously loaded sub-query, then loads the chosen one: its data key goes into
 * the text field, its type into the dropdown, and a type-specific editor into the left split pane.
 * A `lockout` flag is set during each load so the field and dropdown listeners ignore the changes
 * that loading itself makes. Added and deleted nodes live only in the tree nodes until
 * `getConfigObject` flushes them into the sub-queries and returns a serialized copy.
 */
package com.garvozo.reporting.designer.workspace.data.sources;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.QueryReportDataObject;
import com.garvozo.reporting.common.data.query.PrepStmtQueryConfig;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.DataSourceConfigObject;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractDataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigPanel;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.api.QueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.rm.base.RMKey;
import com.garvozo.snap.swing.CenterLayout;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QueryDataSourceConfigPanel extends DataSourceConfigPanel {

    /**
     * Factory that registers the query data source type, supplies its default config and builds
     * this panel for it.
     */
    public static final DataSourceConfigFactory FACTORY = new AbstractDataSourceConfigFactory("com.ia.reporting.query-type", "reporting.Data.QueryType") {

        @Override
        public DataSourceConfigObject newConfigObject() {
            // A new data source starts with one root sub-query keyed "data" that uses the default
            // prepared-statement config and has no children.
            QueryReportDataObject.SubQuery defaultQuery = new QueryReportDataObject.SubQuery();
            defaultQuery.setDataKey("data");
            defaultQuery.setQueryConfig(PrepStmtQueryConfig.createDefault());
            return new QueryReportDataObject(defaultQuery);
        }

        @Override
        public DataSourceConfigPanel createConfigPanel(DesignerContext context,
                                                                    ReportResource report,
                                                                    DataSourceConfigObject configObject) {
            // The panel edits a serialization clone, so its edits reach the caller only through
            // `getConfigObject`.
            QueryReportDataObject queryDataObject = (QueryReportDataObject)SerializationUtils.clone(configObject);
            return new QueryDataSourceConfigPanel(context, report, queryDataObject);
        }

        /**
         * Get the data key from a DataSourceConfig. For the query type, this first initializes the config object, if
         * it hasn't been created yet. Then it pulls the data key from it.
         */
        @Override
        public Optional<String> getDataKeyForConfigObject(DataSourceConfig config) {
            DataSourceConfigObject object = config.getConfigObject();
            if (object == null) {
                // The config object is parsed from its stored JSON on first use and cached on the
                // config, so later calls skip the parse.
                config.setConfigObject(QueryReportDataObject.fromJson(config.getConfigObjectJson()));
            }

            QueryReportDataObject dataObject = (QueryReportDataObject)config.getConfigObject();
            return Optional.fromNullable(dataObject.getRootQuery().getDataKey());
        }
    };

    private final DesignerContext context;
    private final ReportResource report;
    private final DesignerDataSourceRegistry registry;
    /**
     * Root of the sub-query tree being edited; the tree nodes and `getConfigObject` both work from
     * this same instance.
     */
    private final QueryReportDataObject.SubQuery root;
    /**
     * Sub-query whose values are shown in the fields; null until the constructor's first `load`,
     * and `save` does nothing while it is null.
     */
    private QueryReportDataObject.SubQuery loaded;
    /**
     * Type-specific editor for `loaded`; `load` disposes it and replaces it with a new one each
     * time.
     */
    private QueryConfigPanel queryPanel;

    private final JPanel mainConfigHolder;
    private final JPanel subConfigHolder;
    private final ValidatedTextField dataKeyField;
    private final QueryTypeModel queryTypeModel;
    private final JComboBox queryTypeDropdown;
    private final SubQueryPanel subQueryPanel;
    private final JideSplitPane split;

    /**
     * Kept so `dispose` can detach the first-display hook from the split pane.
     */
    private final java.util.Optional<HierarchyListener> firstDisplayedListener;

    /**
     * True only while `load` fills the fields, so the document and item listeners do not save or
     * prompt for values that came from the model.
     */
    private boolean lockout = false;

    public QueryDataSourceConfigPanel(DesignerContext context, ReportResource report, QueryReportDataObject configObject) {
        super(new MigLayout("ins 0"));
        this.context = context;
        this.report = report;
        this.registry = DesignerDataSourceRegistry.get(context);
        this.root = configObject.getRootQuery();

        mainConfigHolder = new JPanel(new BorderLayout());
        subConfigHolder = new JPanel(new BorderLayout());

        dataKeyField = new ValidatedTextField(new JTextField()) {
            @Override
            protected String validate(String textValue) {
                // Returning null marks the text valid; any other value is the error shown.
                // "Report" is refused even when it is a well-formed key.
                if (!RMKey.isKey(textValue)) {
                    return BundleUtil.i18n("reporting.Data.InvalidKey");
                } else if (textValue.equals("Report")) {
                    return BundleUtil.i18n("reporting.Data.ReportKey");
                } else {
                    return null;
                }
            }
        };

        dataKeyField.getField().getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                // The task runs later on the event queue, so lockout is read when the text
                // changed, not when it runs.
                final boolean locked = lockout;
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // When `load` set the text, `locked` is true, so no save or change event
                        // follows from loading a sub-query.
                        if (!locked) {
                            save();
                            fireStateChanged();
                        }
                    }
                });
            }
        });

        queryTypeModel = new QueryTypeModel(registry);
        queryTypeDropdown = new JComboBox<>(queryTypeModel);
        queryTypeDropdown.setRenderer(new ComboListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    // Each dropdown item is a (type id, display name) pair from `QueryTypeModel`,
                    // and only the display name is shown.
                    Pair<String, String> v = (Pair)value;
                    setText(v.getValue());
                }
                return this;
            }
        });

        queryTypeDropdown.addItemListener(queryTypeListener);

        subQueryPanel = new SubQueryPanel(root);

        JPanel right = new JPanel(new MigLayout(""));
        right.add(HeaderLabel.forKey("reporting.Data.DataKey"), "wrap 0");
        right.add(dataKeyField, "gapleft 2px, pushx, growx, wrap u");
        right.add(HeaderLabel.forKey("reporting.Data.Query.QueryTypeHeader"), "wrap 0");
        right.add(queryTypeDropdown, "gapleft 2px, gapright 15px, pushx, growx, wrap u");
        // With hidemode 3 the hidden sidebar holder takes no space in the layout.
        right.add(subConfigHolder, "pushx, growx, wrap u, hidemode 3");
        right.add(HeaderLabel.forKey("reporting.Data.Query.SubQueries"), "wrap 0");
        right.add(subQueryPanel, "push, grow");

        split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        split.setShowGripper(true);
        split.addPane(mainConfigHolder);
        split.addPane(right);
        // Once the split pane is first shown, the right pane is set to 260 pixels wide; e.g. a
        // width of 900 puts the divider at 640. Narrower panes keep the default divider.
        firstDisplayedListener = EDTUtil.invokeAfterFirstDisplayed(split, () -> {
            if (split.getWidth() > 260) {
                split.setDividerLocation(0, split.getWidth() - 260);
            }
        });

        add(split, "push, grow");

        load(root);
    }

    @Override
    public DataSourceConfigObject getConfigObject() {
        // The save pushes pending field edits into `loaded`, and the flush writes added and
        // deleted nodes into the sub-queries' child lists. Only then is the root complete enough
        // to clone.
        save();
        subQueryPanel.flushTreeStructure();
        return new QueryReportDataObject((QueryReportDataObject.SubQuery)SerializationUtils.clone(root));
    }

    private void save() {
        if (loaded != null) {
            // Trailing spaces are stripped, so "key  " is stored as "key"; leading spaces are
            // kept. The tree is then told that the node changed, so its label shows the new key.
            loaded.setDataKey(StringUtils.stripEnd(dataKeyField.getField().getText(), " "));
            loaded.setQueryConfig(queryPanel.getConfigObject());
            subQueryPanel.updateTree(loaded);
        }
    }

    /**
     * Replaces the field values and the editor with those of `query`. Callers that switch nodes
     * call `save` first, because the previous sub-query's edits are lost otherwise.
     */
    private void load(QueryReportDataObject.SubQuery query) {

        try {
            lockout = true;
            String queryTypeId = query.getQueryConfig().getQueryTypeId();
            dataKeyField.getField().setText(query.getDataKey());
            // `find` returns null when the type id is not registered, and the dropdown selection
            // is then cleared.
            queryTypeDropdown.setSelectedItem(queryTypeModel.find(queryTypeId));

            if (queryPanel != null) {
                // The old editor is disposed before it is replaced, so each sub-query switch
                // leaves only one live editor.
                queryPanel.dispose();
            }
            Optional<QueryConfigFactory> factory = registry.findQueryType(queryTypeId);
            if (factory.isPresent()) {
                queryPanel = factory.get().createConfigPanel(context, report, query.getQueryConfig());
            } else {
                // An unregistered type gets a placeholder editor that keeps the sub-query's
                // existing config.
                queryPanel = new NotFoundPanel(query);
            }

            Optional<JPanel> sidebar = queryPanel.createSidebarPanel();
            subConfigHolder.removeAll();
            if (sidebar.isPresent()) {
                subConfigHolder.add(sidebar.get(), BorderLayout.CENTER);
            }
            subConfigHolder.revalidate();
            subConfigHolder.repaint();
            // The sidebar holder is shown only when the new editor supplies a sidebar.
            subConfigHolder.setVisible(sidebar.isPresent());

            mainConfigHolder.removeAll();
            mainConfigHolder.add(queryPanel, BorderLayout.CENTER);
            mainConfigHolder.revalidate();
            mainConfigHolder.repaint();

            // `loaded` is set last, so if any step above throws, later saves still go to the
            // previously loaded sub-query.
            loaded = query;
        } finally {
            // Cleared in `finally`, so a failed load cannot leave both listeners permanently
            // silenced.
            lockout = false;
        }
    }

    @Override
    public void dispose() {
        // Releases the editor and the listeners registered in the constructor; the panel is not
        // meant to be used afterwards.
        removeAll();

        if (queryPanel != null) {
            queryPanel.dispose();
        }

        if (queryTypeDropdown != null) {
            queryTypeDropdown.removeItemListener(queryTypeListener);
        }

        firstDisplayedListener.ifPresent(split::removeHierarchyListener);
    }

    /**
     * Tree view of the sub-query hierarchy with add and delete buttons. Its nodes wrap the
     * sub-queries, so selection changes drive `save` and `load` in the outer panel.
     */
    private class SubQueryPanel extends JPanel {

        private final QueryNavModel model;
        private final JTree tree;

        SubQueryPanel(QueryReportDataObject.SubQuery root) {
            super(new MigLayout("ins 0"));

            model = new QueryNavModel(root);
            tree = new JTree(model);
            tree.setCellRenderer(new Renderer());

            add(new JScrollPane(tree), "pushx, grow, spany 2");
            add(new JideToolbarButton(newSubQuery), "wrap");
            add(new JideToolbarButton(deleteSubQuery), "skip, pushy, ay 0%");

            tree.addTreeSelectionListener(new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent e) {
                    // A null lead path means the selection was cleared; the loaded sub-query stays
                    // as it is in that case.
                    TreePath path = e.getNewLeadSelectionPath();
                    if (path != null) {
                        save();
                        QueryNavNode node = (QueryNavNode)path.getLastPathComponent();
                        load(node.getQuery());
                    }
                }
            });
        }

        /**
         * Writes each node's child list back into its sub-query, depth first, so structural edits
         * reach the data model.
         */
        public void flushTreeStructure() {
            model.getRoot().flush();
        }

        public void updateTree(QueryReportDataObject.SubQuery query) {
            model.notifyUpdated(query);
        }

        /**
         * With nothing selected, actions act on the root: Add appends a top-level child, and
         * Delete does nothing.
         */
        private QueryNavNode getSelected() {
            TreePath path = tree.getSelectionPath();
            if (path == null) {
                return model.getRoot();
            } else {
                return (QueryNavNode)path.getLastPathComponent();
            }
        }

        /**
         * Selection is deferred to the event queue. When it runs, the selection listener saves the
         * current sub-query and loads this node's one.
         */
        private void select(final QueryNavNode query) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    tree.setSelectionPath(new TreePath(model.getPathToRoot(query)));
                }
            });
        }

        private Action newSubQuery = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                QueryReportDataObject.SubQuery newQuery = new QueryReportDataObject.SubQuery();
                newQuery.setDataKey("sub_query");
                newQuery.setQueryConfig(PrepStmtQueryConfig.createDefault());
                // The new sub-query becomes the last child of the selected node. It is in the
                // sub-query's own child list only after `flushTreeStructure`.
                QueryNavNode newNode = getSelected().addChild(newQuery);
                select(newNode);
                fireStateChanged();
            }
        };

        private Action deleteSubQuery = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                QueryNavNode node = getSelected();
                QueryNavNode parent = node.getParent();
                // The root has no parent, so it can never be deleted; after a delete the parent is
                // selected and loaded.
                if (parent != null) {
                    parent.deleteChild(node);
                    select(parent);
                    fireStateChanged();
                }
            }
        };

        private class Renderer extends PanelBasedTreeCellRenderer {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

                // A node's text is its data key, and keys that `RMKey` rejects get an error icon.
                String dataKey = value.toString();
                if (!RMKey.isKey(dataKey)) {
                    addIcon(IgnitionLookAndFeel.StatusIcons.ErrorIcon, BundleUtil.i18n("reporting.Data.InvalidKey"));
                }

                label.setForeground(isDuplicateRow(tree, row) ? Color.RED : Color.BLACK);
                return this;
            }

            /**
             * Counts the visible rows whose path string matches this row's. Path strings list the
             * data keys from the root, so two siblings both keyed "sub_query" under "data" each
             * read "[data, sub_query]", giving a count of 2 and a red label. Rows hidden inside
             * collapsed nodes are not counted.
             */
            private boolean isDuplicateRow(JTree tree, int row) {
                int count = 0;
                TreePath path = tree.getPathForRow(row);
                for (int i = 0; i < tree.getRowCount(); i++) {
                    if (path != null && path.toString().equals(tree.getPathForRow(i).toString())) {
                        count++;
                    }
                }
                return count > 1;
            }
        }

        /**
         * Tree model over `QueryNavNode`s that adds lookup by sub-query and event helpers for the
         * node edits.
         */
        private class QueryNavModel extends DefaultTreeModel {

            QueryNavModel(QueryReportDataObject.SubQuery root) {
                super(new QueryNavNode(null, root));
            }

            @Override
            public QueryNavNode getRoot() {
                return (QueryNavNode)super.getRoot();
            }

            private Optional<QueryNavNode> find(final QueryReportDataObject.SubQuery query) {
                // `root` here is the model's root node, not the outer panel's sub-query.
                TreePath path = TreeVisitor.depthFirstSearch(root, new TreeVisitor() {
                    @Override
                    public boolean visit(TreeNode node) {
                        // Matches by identity, so two sub-queries with equal contents are still
                        // told apart.
                        return ((QueryNavNode)node).getQuery() == query;
                    }
                });

                if (path == null) {
                    return Optional.absent();
                } else {
                    QueryNavNode node = (QueryNavNode)path.getLastPathComponent();
                    return Optional.of(node);
                }
            }

            public void notifyAdded(QueryNavNode parent, QueryNavNode child, int index) {
                TreeNode[] parentPath = getPathToRoot(parent);
                fireTreeNodesInserted(this, parentPath, new int[] { index }, new Object[] { child });
            }

            public void notifyDeleted(QueryNavNode parent, QueryNavNode child, int index) {
                TreeNode[] parentPath = getPathToRoot(parent);
                fireTreeNodesRemoved(this, parentPath, new int[] { index }, new Object[] { child });
            }

            public void notifyUpdated(QueryReportDataObject.SubQuery query) {
                Optional<QueryNavNode> node = find(query);
                if (node.isPresent()) {
                    notifyUpdated(node.get());
                }
            }

            /**
             * Fires a change for one node so the tree redraws its label.
             */
            public void notifyUpdated(QueryNavNode node) {
                QueryNavNode parent = node.getParent();

                int[] children = new int[0];
                if (parent != null) {
                    children = new int[] { parent.getIndex(node) };
                }
                // `getPathToRoot(null)` returns null, so for the root node the else branch runs.
                // That branch reports the change with the root's own path and no child indices,
                // which Swing treats as a change to the root itself.
                Object[] parentPath = getPathToRoot(parent);

                if (parentPath != null) {
                    fireTreeNodesChanged(this, parentPath, children, new Object[] { node });
                } else {
                    parentPath = getPathToRoot(getRoot());
                    fireTreeNodesChanged(this, parentPath, null, new Object[] { node });
                }

            }
        }


        /**
         * Tree node that wraps a sub-query. The child list it builds at construction is the
         * working copy of the structure until `flush` writes it back.
         */
        private class QueryNavNode implements TreeNode {

            QueryNavNode parent;
            QueryReportDataObject.SubQuery query;
            List<QueryNavNode> childNodes;

            public QueryNavNode(QueryNavNode parent, QueryReportDataObject.SubQuery query) {
                this.parent = parent;
                this.query = query;

                // Builds the child nodes recursively from the sub-query; a null child list is
                // treated as empty.
                List<QueryReportDataObject.SubQuery> children = query.getChildren();
                childNodes = new ArrayList<>(children != null ? children.size() : 0);
                if (children != null) {
                    for (QueryReportDataObject.SubQuery child : children) {
                        childNodes.add(new QueryNavNode(this, child));
                    }
                }
            }

            /**
             * Children are flushed before the list is replaced, so the whole subtree is written
             * back in one call from the root.
             */
            public void flush() {
                List<QueryReportDataObject.SubQuery> children = new ArrayList<>(childNodes.size());
                for (QueryNavNode node : childNodes) {
                    node.flush();
                    children.add(node.getQuery());
                }
                query.setChildren(children);
            }

            public QueryNavNode addChild(QueryReportDataObject.SubQuery query) {
                QueryNavNode child = new QueryNavNode(this, query);
                childNodes.add(child);
                // Children are only appended, so the insert index is always the last position.
                model.notifyAdded(this, child, childNodes.size() - 1);
                return child;
            }

            public void deleteChild(QueryNavNode child) {
                // A node that is not a child of this node is ignored, and no event is fired.
                int index = childNodes.indexOf(child);
                if (index >= 0) {
                    childNodes.remove(index);
                    model.notifyDeleted(this, child, index);
                }
            }

            public QueryReportDataObject.SubQuery getQuery() {
                return query;
            }

            @Override
            public String toString() {
                return query.getDataKey();
            }

            @Override
            public TreeNode getChildAt(int index) {
                return childNodes.get(index);
            }

            @Override
            public int getChildCount() {
                return childNodes.size();
            }

            @Override
            public QueryNavNode getParent() {
                return parent;
            }

            @Override
            public int getIndex(TreeNode node) {
                return childNodes.indexOf(node);
            }

            @Override
            public boolean getAllowsChildren() {
                return true;
            }

            /**
             * Returning false for every node gives even childless sub-queries an expand handle,
             * hinting that children can be added.
             */
            @Override
            public boolean isLeaf() {
                return false;
            }

            @Override
            public Enumeration children() {
                return Collections.enumeration(childNodes);
            }
        }
    }

    /**
     * Handles a type change chosen in the dropdown. After the user confirms, the loaded
     * sub-query's config is replaced by a fresh default of the new type, and its previous type
     * settings are discarded.
     */
    private ItemListener queryTypeListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            if (!lockout) {
                // Switching items fires a DESELECTED event for the old item and a SELECTED event
                // for the new one; only the second acts, and only once a sub-query is loaded.
                if (e.getStateChange() == ItemEvent.SELECTED && loaded != null) {
                    String id = (String)((Pair)queryTypeDropdown.getSelectedItem()).getKey();
                    Optional<QueryConfigFactory> factory = registry.findQueryType(id);

                    if (ErrorUtil.showConfirm(BundleUtil.i18n("reporting.Data.Query.ConfirmChangeDialog", id), BundleUtil.i18n("words.warning"))) {
                        if (factory.isPresent()) {
                            QueryConfig config = factory.get().newConfigObject();
                            // `load` builds the editor for the new config, and `save` then writes
                            // that editor's config and the current data key back and refreshes the
                            // tree node.
                            loaded.setQueryConfig(config);
                            load(loaded);
                            save();
                            fireStateChanged();
                        } else {
                            ErrorUtil.showError(BundleUtil.i18n("reporting.Data.Query.UnknownType", id));
                        }
                    } else {
                        // Cancelled: restore the type of the currently loaded query
                        queryTypeDropdown.removeItemListener(this);
                        // The listener is detached for this call, so the restoring selection does
                        // not trigger a second confirm dialog.
                        queryTypeDropdown.setSelectedItem(queryTypeModel.find(loaded.getQueryConfig().getQueryTypeId()));
                        queryTypeDropdown.addItemListener(this);
                    }
                }
            }
        }
    };

    /**
     * Dropdown items are (type id, display name) pairs, in the order the registry lists the query
     * types.
     */
    private class QueryTypeModel extends DefaultComboBoxModel {

        public QueryTypeModel(DesignerDataSourceRegistry registry) {
            for (QueryConfigFactory factory : registry.getQueryTypes()) {
                addElement(Pair.of(factory.getId(), factory.getDisplayName()));
            }
        }

        /**
         * Linear scan by type id that returns null when no item matches, including when `id` is
         * null.
         */
        public Pair<String,String> find(String id) {
            for (int i = 0; i < getSize(); i++) {
                if (((String)((Pair)getElementAt(i)).getKey()).equals(id)) {
                    return (Pair)getElementAt(i);
                }
            }
            return null;
        }
    }

    /**
     * Placeholder editor for a type id that has no registered factory; it shows a warning in place
     * of a real editor.
     */
    private class NotFoundPanel extends QueryConfigPanel {

        private final QueryConfig config;

        public NotFoundPanel(QueryReportDataObject.SubQuery query) {
            super(new CenterLayout());

            add(new JLabel(BundleUtil.i18n("reporting.Data.Query.UnknownType", query.getQueryConfig().getQueryTypeId()),
                IconUtil.getIcon("sign_warning"), SwingConstants.TRAILING));
            config = query.getQueryConfig();
        }

        @Override
        public QueryConfig getConfigObject() {
            // Returns the original config unchanged, so saving a sub-query of an unknown type
            // keeps its stored settings.
            return config;
        }
    }

}

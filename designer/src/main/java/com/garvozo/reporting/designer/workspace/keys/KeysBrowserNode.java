/*
 * Builds the tree of data keys for the key browser from the report's sample-data schema. The root
 * constructor adds up to three folders: Parameters (root-entity properties named as report
 * parameters), Data Sources (the other public properties except the one named Report), and Built
 * In (the Report relation plus fixed keys such as Page and Row). Relation nodes expand their whole
 * subtree eagerly through createChildren, which can also attach aggregate leaves. Each node stores
 * a dotted key path derived from its parent's path when it is built, and getKeyPath wraps that
 * path in @ signs.
 */
package com.garvozo.reporting.designer.workspace.keys;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.util.DataKeyUtils;
import com.garvozo.reporting.designer.workspace.design.SampleData;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.snap.data.Entity;
import com.garvozo.snap.data.Property;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is the TreeNode implementation for Key Browser tree.
 */

public class KeysBrowserNode extends DefaultMutableTreeNode {
    /**
     * Added once under each expanded entity when aggregates are shown, giving paths such as
     * Orders.count.
     */
    private static final String[] DATASOURCE_GROUP_KEYS = { "count" };
    /**
     * Aggregate leaves added under every attribute and relation child of an expanded entity;
     * "value" maps back to the column itself, see buildAggKeyPath.
     */
    private static final String[] DATASOURCE_COLUMN_KEYS = {
            "value", "total", "average", "max", "min",
            "Running.total", "Running.average", "Running.count"
    };
    /**
     * Fixed leaves of the Built In folder; each key path equals the key, except "Page of PageMax",
     * which becomes a combined key.
     */
    private static final String[] BUILT_IN_KEYS = {
            "Date", "Page", "PageMax", "Page of PageMax", "PageBreak",
            "PageBreakMax", "PageBreakPage", "PageBreakPageMax", "Row"
    };
    /**
     * Name of the root relation that is kept out of Data Sources and shown under Built In instead.
     */
    public static final String REPORT_FOLDER_NAME = "Report";


    Property prop;                  // if no prop, then not a relation, but might be an aggregate function
    String nodeName;
    Entity entity;
    /**
     * Dotted path without @ delimiters; it is null on the root, and folders reset it to "" so that
     * getKeyPath returns "" for them.
     */
    String keyPath;
    /**
     * Passed to relation children, so the whole subtree follows the checkbox state that was set
     * when the tree was built.
     */
    boolean showAggregates;
    boolean builtIn = false;        // built-in keys (not from a real default node)


    /**
     * Construct the root node with all the folders (recursive)
     */
    public KeysBrowserNode(ReportResource reportResource, SampleData sampleData, boolean showAggregates) {
        // root node. build top level folders and set up the special keys folder.
        this.showAggregates = showAggregates;

        // internal root node
        parent = null;
        nodeName = "root";
        prop = null;
        entity = null;
        keyPath = null;
        // The root needs its own Vector because folders are appended to children directly instead
        // of through add(); their parent is already set by the folder constructor.
        children = new Vector<>();

        ReportDataConfiguration dataConfiguration = reportResource.getDataConfig();
        // The schema entity named "root" supplies every parameter and data-source property; if it
        // is missing, an error is shown and only the Built In folder is built.
        Entity anEntity = sampleData.getLoadedSampleData().getSchema().getEntity("root");
        if (anEntity != null) {
            if (dataConfiguration != null) {

                // Get the Parameters folder
                List<String> params = dataConfiguration.getParameterNames();
                // With no parameters, params becomes an empty list, so the data-source filter
                // below excludes nothing.
                if(CollectionUtils.isEmpty(params)) {
                    params = Collections.emptyList();
                }
                else {
                    KeysBrowserNode paramsFolder = getParametersFolderWithChildren(
                        "Parameters",
                        anEntity,
                        params
                    );

                    // Add the parameter folder
                    if(paramsFolder != null) {
                        // The constructor computed the path "Parameters" from the root; clearing
                        // it makes getKeyPath return "", so the folder itself yields no drag data
                        // and never matches a selected key.
                        paramsFolder.setKeyPath("");
                        children.add(paramsFolder);
                    }
                }

                // Get the Data sources folder
                List<DataSourceConfig> datasourcelist = dataConfiguration.getDatasources();
                // Data-source properties are only listed when at least one data source is
                // configured.
                if (datasourcelist != null && !datasourcelist.isEmpty()) {
                    KeysBrowserNode dataFolder = getDatasourcesFolderWithChildren(
                        "Data Sources",
                        anEntity,
                        params
                    );

                    // Add datasources folder
                    if (dataFolder != null) {
                        dataFolder.setKeyPath("");
                        children.add(dataFolder);
                    }
                }
            }
        }
        else {
            ErrorUtil.showError("Failed to get report data. Check data configuration.");
        }

        // The Built In folder is added even when the root entity is null, and in that case it
        // holds only the fixed keys.
        KeysBrowserNode builtinFolder = getBuiltinFolderWithChildren("Built In", anEntity);
        builtinFolder.setKeyPath("");
        children.add(builtinFolder);
    }

    /**
     * The key path is set before createChildren because each child builds its path from this
     * node's keyPath; e.g. relation Orders under a parent with path Data gives Data.Orders, and
     * its attribute Total gives Data.Orders.Total.
     */
    KeysBrowserNode(KeysBrowserNode aParent, String aName, Property aProperty, Entity entity, boolean showAggregates) {
        // relation nodes

        parent = aParent;
        nodeName = aName;
        prop = aProperty;
        this.entity = entity;
        this.showAggregates = showAggregates;
        setKeyPath(buildDataKeyPath());
        children = createChildren();
    }

    /**
     * Used for attributes, folders and fixed keys; when isRMKey is true, createChildren is skipped
     * and children stays null, so the node is a leaf until add() is called on it.
     */
    private KeysBrowserNode(KeysBrowserNode aParent, String aName, Property aProperty, boolean isRMKey) {
        // attribute nodes or special key nodes

        parent = aParent;
        nodeName = aName;
        prop = aProperty;
        setKeyPath(buildDataKeyPath());

        if (!isRMKey) {
            children = createChildren();
        }
    }

    /**
     * This returns the keypath string appropriate to this node.
     * <p>
     * If the shape is null, return the unmodified dataKeyPath.
     * If the shape is not null and the key path starts with the selected data key, return it without that prefix.
     * Otherwise, return the unmodified dataKeyPath.
     *
     * @param shape the shape we're editing, or null. We need this to remove the main table key from the beginning, but only if we're in a shape.
     * @return the key path for this node, or an empty string.
     */
    public String getAdjustedKeyPath(RMShape shape) {
        String dataKeyPath = getKeyPath();
        if (shape != null && StringUtils.isNotBlank(dataKeyPath)) {
            // remove main table name from beginning if there
            String datasetKey = DataKeyUtils.getSelectedDataKey();
            // The startsWith offset of 1 skips the leading @; with selected data key Orders,
            // @Orders.Total@ becomes @Total@, and replaceOnce removes the first "Orders." it
            // finds, which is that prefix.
            if (StringUtils.isNotBlank(datasetKey) && dataKeyPath.startsWith(datasetKey + ".", 1)) {
                dataKeyPath = StringUtils.replaceOnce(dataKeyPath, datasetKey + ".", "");
            }
        }
        return dataKeyPath;
    }

    public String getName() {
        return nodeName;
    }

    /**
     * Builds children from the resolved entity: public attributes first, then public relations,
     * each in the entity's sorted order; returns an empty Vector when no entity resolves.
     */
    private Vector createChildren() {
        Vector<KeysBrowserNode> children = new Vector<KeysBrowserNode>();
        Entity entity = getEntity();

        if (entity == null)
            return children;

        // Set once any public attribute or relation is added, so an entity with no public members
        // gets no aggregate or group keys.
        boolean hasSiblings = false;

        // attributes
        int iMax = entity.getAttributeCount();
        for (int i = 0; i < iMax; i++) {
            Property attr = entity.getAttributeSorted(i);
            if (!attr.isPrivate()) {
                KeysBrowserNode child = new KeysBrowserNode(this, attr.getName(), attr, false);
                child.setKeyPath(child.buildDataKeyPath());
                children.add(child);

                hasSiblings = true;
            }
        }

        // relations
        int iMax1 = entity.getRelationCount();
        for (int i = 0; i < iMax1; i++) {
            Property rel = entity.getRelationSorted(i);
            if (!rel.isPrivate()) {
                // Relation children recurse through the relation constructor, so the subtree is
                // built now and not when the node is expanded.
                KeysBrowserNode child = new KeysBrowserNode(this, rel.getName(), rel, rel.getRelationEntity(), showAggregates);
                child.setKeyPath(child.buildDataKeyPath());
                children.add(child);

                hasSiblings = true;
            }
        }

        // relation aggregate functions (only if there are siblings)
        if (getShowAggregates(hasSiblings)) {
            for (KeysBrowserNode child : children) {
                // Aggregate keys

                for (String key : DATASOURCE_COLUMN_KEYS) {
                    // Created with no parent, so the constructor's path is only the name; add()
                    // below sets the parent, and only after that can buildAggKeyPath reach the
                    // parent and grandparent.
                    KeysBrowserNode aggChild = new KeysBrowserNode(null, key, null, true);
                    aggChild.builtIn = true;
                    child.add(aggChild);
                    // E.g. under Orders with column Total: total gives Orders.total.Total, while
                    // value gives Orders.Total.
                    aggChild.setKeyPath(aggChild.buildAggKeyPath());
                }
            }

            // Group keys hang off this node itself, e.g. Orders.count.
            for(String key : DATASOURCE_GROUP_KEYS) {
                KeysBrowserNode child = new KeysBrowserNode(this, key, null, true);
                child.builtIn = true;
                child.setKeyPath(child.buildDataKeyPath());
                children.add(child);
            }
        }

        return children;
    }

    private boolean getShowAggregates(boolean hasSiblings) {
        return showAggregates && hasSiblings;
    }

    /**
     *
     * @return Builtin folder and all children
     */
    private KeysBrowserNode getBuiltinFolderWithChildren(String folderName, @Nullable Entity entity) {
        // special folder for built-ins like "Page" and the report relation
        KeysBrowserNode folder = new KeysBrowserNode(this, folderName, null, true);

        // Only the relation named Report is taken from the root entity; it is built with no parent
        // and aggregates off, so its paths start at Report, e.g. Report.Name.
        if(entity != null) {
            // special functions for relations
            int iMax = entity.getRelationCount();
            for (int i = 0; i < iMax; i++) {
                Property rel = entity.getRelation(i);
                if (REPORT_FOLDER_NAME.equals(rel.getName())) {
                    KeysBrowserNode child = new KeysBrowserNode(
                        null, rel.getName(), rel, rel.getRelationEntity(), false);
                    folder.add(child);
                }
            }
        }

        // built-in keys
        for(String key : BUILT_IN_KEYS) {
            KeysBrowserNode child = new KeysBrowserNode(null, key, null, true);
            if("Page of PageMax".equals(key)) {
                // A combined key: getKeyPath wraps it as @Page@ of @PageMax@, which is two keys
                // with literal text between them.
                child.setKeyPath("Page@ of @PageMax");
            } else {
                child.setKeyPath(key);
            }
            child.builtIn = true;
            folder.add(child);
        }

        return folder;
    }

    @Nullable
    private KeysBrowserNode getParametersFolderWithChildren(
            String folderName, @Nullable Entity entity, @Nullable List<String> params) {
        // The folder starts with null children and is filled only through add(); if nothing is
        // added, isEmpty treats null as empty and the method returns null.
        KeysBrowserNode folder = new KeysBrowserNode(this, folderName, null, true);

        if (entity != null && params != null) {
            List<Property> props = entity.getProperties();

            for (Property prop : props) {
                String name = prop.getName();
                if(StringUtils.isNotBlank(name) && !prop.isPrivate()) {
                    // Only properties whose names exactly match an entry in the parameter list are
                    // listed.
                    if (params.contains(name)) {
                        addToFolder(prop, folder);
                    }
                }
            }
        }

        return CollectionUtils.isEmpty(folder.children) ? null : folder;
    }

    @Nullable
    private KeysBrowserNode getDatasourcesFolderWithChildren(@Nonnull String folderName, @Nullable Entity entity, @Nonnull List<String> params) {
        KeysBrowserNode folder = new KeysBrowserNode(this, folderName, null, true);

        if (entity != null) {
            List<Property> props = entity.getProperties();

            for (Property prop : props) {
                String name = prop.getName();
                // This is the complement of the parameter folder: every public property that is
                // not a parameter, except Report; a blank name raises an error dialog and the
                // property is skipped.
                if(!prop.isPrivate() && !params.contains(name)) {

                    // Don't include report resource data
                    if(!REPORT_FOLDER_NAME.equals(name)) {
                        if (StringUtils.isNotBlank(name)) {
                            addToFolder(prop, folder);
                        }

                        // Shouldn't ever happen but let user know just in case
                        else {
                            ErrorUtil.showError("A data source is missing a name. Check data source keys.");
                        }
                    }
                }
            }
        }

        return CollectionUtils.isEmpty(folder.children) ? null : folder;
    }

    /**
     * The child is built with no parent, so its key path starts at the property name and not the
     * folder name; attribute nodes also resolve no entity through the stored field, so
     * createChildren gives them no children.
     */
    private void addToFolder(Property prop, KeysBrowserNode folder) {
        KeysBrowserNode child;
        String name = prop.getName();
        if(prop.isRelation()) {
            child = new KeysBrowserNode(null, name, prop, prop.getRelationEntity(), showAggregates);
        }
        else {
            child = new KeysBrowserNode(null, name, prop, false);
        }
        folder.add(child);
    }

    /**
     * Top-level nodes use the stored entity, nodes with a property use its relation entity, and
     * nodes without one, such as aggregate and group keys, inherit the parent's entity; folders
     * therefore resolve the root's null entity.
     */
    protected Entity getEntity() {
        if (parent == null) {
            return entity;
        }
        else if (prop != null) {
            return prop.getRelationEntity();
        }
        else {
            return ((KeysBrowserNode) parent).getEntity();
        }
    }

    public Property getProp() {
        return prop;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    /**
     * Joins the parent path and the name with a dot; a null or blank parent path gives just the
     * name, e.g. parent Orders and name Total give Orders.Total.
     */
    protected String buildDataKeyPath() {
        StringBuilder sb = new StringBuilder();
        String parentKey = getParentKeyPath();
        if (StringUtils.isNotBlank(parentKey))
            sb.append(parentKey).append(".");
        sb.append(nodeName);
        return sb.toString();
    }

    /**
     * A "value" key resolves to the parent column itself; other aggregates are
     * built as grandparentKey.aggregate.parentName.
     * Note that there are two parents involved here.
     *
     * @return the key path for an aggregate column
     */
    protected String buildAggKeyPath() {
        boolean isValueKey = StringUtils.equals(nodeName, "value");
        StringBuilder sb = new StringBuilder();
        String grandparentKey = getGrandParentKeyPath();
        if (StringUtils.isNotBlank(grandparentKey)) {
            sb.append(grandparentKey).append(".");
        }
        String parentName = getParentName();
        if (!isValueKey) {
            sb.append(nodeName);
        }
        // For value the name was skipped, so no dot is inserted and the parent name follows the
        // grandparent path directly.
        if (StringUtils.isNotBlank(parentName)) {
            if (!isValueKey) {
                sb.append(".");
            }
            sb.append(parentName);
        }

        return sb.toString();
    }

    protected String getParentKeyPath() {
        String path = null;
        if (parent != null) {
            path = ((KeysBrowserNode) parent).keyPath;
        }
        return path;
    }

    protected String getParentName() {
        String name = null;
        if (parent != null) {
            name = ((KeysBrowserNode) parent).nodeName;
        }
        return name;
    }

    protected String getGrandParentKeyPath() {
        String path = null;
        if (parent != null) {
            // Reads through the live tree structure, so it only yields a path after this node has
            // been added under a parent that itself has a parent.
            KeysBrowserNode grandParent = (KeysBrowserNode)parent.getParent();
            if (grandParent != null) {
                path = grandParent.keyPath;
            }
        }
        return path;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    @Nonnull
    public String getKeyPath() {
        // Blank paths, as on the root and folders, map to "" rather than "@@"; other paths are
        // wrapped, e.g. Orders.Total becomes @Orders.Total@.
        if (StringUtils.isNotBlank(keyPath)) {
            return "@" + keyPath + "@";
        } else {
            return "";
        }
    }

    @Nonnull
    public String getTrimmedKeyPath() {
        // The unwrapped path, used to match nodes against the selected data key.
        return keyPath == null ? "" : keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    @Override
    @Nonnull
    public String toString() {
        return StringUtils.defaultString(getName());
    }
}

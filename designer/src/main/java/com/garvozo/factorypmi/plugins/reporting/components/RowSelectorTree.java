/*
 * Groups the rows of an input dataset into a JTree, one tree level per Filter, and offers the rows
 * of the selected node as a RowFilteredDataSet. The field data holds both the input and the
 * current selection. setDataIn and setData replace it and then call rebuild. Rebuild makes a new
 * tree from scratch: the root holds every row index, and addChildren splits each node's rows by
 * the filter at its depth, recursing down to the last filter. The selection listener replaces data
 * with a new RowFilteredDataSet over the same input and fires dataOut and data. Setters whose
 * values are built into nodes call rebuild, and the others repaint or set tree flags.
 */
package com.garvozo.factorypmi.plugins.reporting.components;

import com.garvozo.factorypmi.plugins.reporting.components.rowselector.Filter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.RowFilteredDataSet;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree that sorts the rows of its input dataset by a list of filters (e.g. year, then month, then shift): each
 * level of the tree is one filter, each node the rows whose value falls in one group. The rows of the selected node
 * are the output dataset.
 */
public class RowSelectorTree extends AbstractVisionPanel {

    /**
     * The model starts with no root, so the tree is empty until an input with columns arrives.
     */
    private final JTree tree = new JTree(new DefaultTreeModel(null));

    private Color selectionBackground = new Color(0xC6DBF5);
    private String allDataNodeText = "All Data";
    private String unknownNodeText = "Unknown";
    private String unknownIconPath;
    private boolean showAllDataNode = true;
    private boolean expandAllDataNode = true;
    private boolean showRootHandles = true;
    private boolean showNodeSize = true;
    private int propertiesLoading;

    /**
     * List order is tree depth: the filter at index 0 splits the children of the root.
     */
    private List<Filter> filters = new ArrayList<>();
    /**
     * Never null: getDataIn reads the input from here, so it starts as an empty dataset with no
     * rows selected.
     */
    private RowFilteredDataSet data = new RowFilteredDataSet(new BasicDataset(), new int[0]);

    public RowSelectorTree() {
        super(new BorderLayout());
        tree.setCellRenderer(new NodeRenderer());
        // With single selection the output is always the rows of one node.
        tree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The listener also runs for selections made in code, such as the root selection in
        // rebuild.
        tree.addTreeSelectionListener(e -> selectionChanged());
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /** The rows of one node and how it shows. */
    private record NodeData(String text, int[] rows, Icon icon) {
    }

    private void rebuild() {
        Dataset input = getDataIn();
        DefaultMutableTreeNode root = null;
        // An input with no columns gives an empty tree. One with columns but no rows still gets a
        // root holding zero rows.
        if (input.getColumnCount() > 0) {
            int[] all = new int[input.getRowCount()];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            root = new DefaultMutableTreeNode(new NodeData(allDataNodeText, all, null));
            addChildren(root, input, all, 0);
        }
        // A new model on each rebuild, so the expansion and selection of the old tree are not
        // kept.
        tree.setModel(new DefaultTreeModel(root));
        tree.setRootVisible(showAllDataNode);
        tree.setShowsRootHandles(showRootHandles);
        if (root != null && expandAllDataNode) {
            tree.expandPath(new TreePath(root));
            // Selecting the root fires selectionChanged, so the output becomes every input row.
            tree.setSelectionPath(new TreePath(root));
        }
    }

    private void addChildren(DefaultMutableTreeNode parent, Dataset input, int[] rows, int level) {
        // Nodes at the depth of the last filter are leaves.
        if (level >= filters.size()) {
            return;
        }
        Filter filter = filters.get(level);
        // A null column name gives -1, so every row falls into the unknown group.
        int col = filter.getColumnName() == null ? -1 : input.getColumnIndex(filter.getColumnName());
        Map<Comparable<?>, List<Integer>> groups = new LinkedHashMap<>();
        List<Integer> unknown = new ArrayList<>();
        for (int row : rows) {
            // A null group sends the row to the unknown list. Rows with equal groups share one
            // list and keep their input order.
            Comparable<?> group = col < 0 ? null : filter.getGroup(input.getValueAt(row, col));
            (group == null ? unknown : groups.computeIfAbsent(group, g -> new ArrayList<>())).add(row);
        }
        List<Comparable<?>> keys = new ArrayList<>(groups.keySet());
        Comparator<Comparable<?>> order = RowSelectorTree::compareGroups;
        // Example: Integer groups 2022, 2021 and 2023 sort to 2021, 2022, 2023, or to 2023, 2022,
        // 2021 when the filter reverses the sort.
        keys.sort(filter.isReverseSort() ? order.reversed() : order);

        // Loaded once per call and shared by all group nodes under this parent; the unknown node
        // takes unknownIconPath instead.
        Icon icon = loadIcon(filter.getIconPath());
        for (Comparable<?> key : keys) {
            int[] groupRows = groups.get(key).stream().mapToInt(Integer::intValue).toArray();
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new NodeData(filter.getGroupText(key), groupRows, icon));
            parent.add(node);
            addChildren(node, input, groupRows, level + 1);
        }
        // The unknown node is always added after the sorted groups, even when the sort is
        // reversed, and the next filters split it like any other node.
        if (!unknown.isEmpty()) {
            int[] unknownRows = unknown.stream().mapToInt(Integer::intValue).toArray();
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                new NodeData(unknownNodeText, unknownRows, loadIcon(unknownIconPath)));
            parent.add(node);
            addChildren(node, input, unknownRows, level + 1);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareGroups(Comparable<?> a, Comparable<?> b) {
        // Same class uses natural order. Mixed classes compare as text, so Integer 10 comes before
        // String "9", because "1" sorts before "9".
        if (a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** An icon from an image path: a classpath resource or a file; null if there is none. */
    private static Icon loadIcon(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        // The leading slash makes the path absolute on the classpath, not relative to this class's
        // package.
        URL url = RowSelectorTree.class.getResource(path.startsWith("/") ? path : "/" + path);
        if (url != null) {
            return new ImageIcon(url);
        }
        // Returns null when neither a resource nor a file is found, and the renderer then keeps
        // its default icon.
        return new File(path).isFile() ? new ImageIcon(path) : null;
    }

    private void selectionChanged() {
        TreePath path = tree.getSelectionPath();
        Dataset input = getDataIn();
        // No selection yields zero rows.
        int[] rows = path == null ? new int[0]
                                  : ((NodeData) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).rows();
        RowFilteredDataSet old = data;
        data = new RowFilteredDataSet(input, rows);
        firePropertyChange("dataOut", old, data);
        // Both property names carry the same old and new value.
        firePropertyChange("data", old, data);
    }

    private class NodeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            // The super call sets the default text, icons and colors, which are then overridden.
            // Example text with sizes shown: "2023 (12)".
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
            if (userObject instanceof NodeData node) {
                setText(showNodeSize ? node.text() + " (" + node.rows().length + ")" : node.text());
                if (node.icon() != null) {
                    setIcon(node.icon());
                }
            }
            // Set on every render, so a new selectionBackground shows after a repaint.
            setBackgroundSelectionColor(selectionBackground);
            return this;
        }
    }

    /** The input dataset; an empty one when none is set. */
    public Dataset getDataIn() {
        return data.getInput();
    }

    public void setDataIn(Dataset dataIn) {
        Dataset old = getDataIn();
        // The new input starts with no rows selected; rebuild may then select the root.
        data = new RowFilteredDataSet(dataIn == null ? new BasicDataset() : dataIn, new int[0]);
        // Listeners get the value as passed, even null, while an empty dataset is what gets
        // stored.
        firePropertyChange("dataIn", old, dataIn);
        rebuild();
    }

    public Dataset getDataOut() {
        return data;
    }

    /** The input and the selected rows, as stored with the window. */
    public RowFilteredDataSet getData() {
        return data;
    }

    public void setData(RowFilteredDataSet data) {
        // A null value, or one with no input, becomes an empty dataset with no rows.
        RowFilteredDataSet stored = data == null || data.getInput() == null ? new RowFilteredDataSet(new BasicDataset(), new int[0]) : data;
        this.data = stored;
        // Rebuild may replace data through the root selection, so the stored rows are restored
        // afterwards and listeners are told of the change from the rebuilt value.
        rebuild();
        RowFilteredDataSet rebuilt = this.data;
        this.data = stored;
        firePropertyChange("dataOut", rebuilt, stored);
        firePropertyChange("data", rebuilt, stored);
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        List<Filter> old = this.filters;
        // The list is kept by reference; null becomes an empty list, which gives a tree with a
        // root only.
        this.filters = filters == null ? new ArrayList<>() : filters;
        firePropertyChange("filters", old, this.filters);
        rebuild();
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public void setSelectionBackground(Color selectionBackground) {
        this.selectionBackground = selectionBackground;
        tree.repaint();
    }

    public String getAllDataNodeText() {
        return allDataNodeText;
    }

    public void setAllDataNodeText(String allDataNodeText) {
        this.allDataNodeText = allDataNodeText;
        // Node text is built into NodeData when the tree is made, so a change here needs a
        // rebuild.
        rebuild();
    }

    public String getUnknownNodeText() {
        return unknownNodeText;
    }

    public void setUnknownNodeText(String unknownNodeText) {
        this.unknownNodeText = unknownNodeText;
        rebuild();
    }

    public String getUnknownIconPath() {
        return unknownIconPath;
    }

    public void setUnknownIconPath(String unknownIconPath) {
        this.unknownIconPath = unknownIconPath;
        rebuild();
    }

    public boolean isShowAllDataNode() {
        return showAllDataNode;
    }

    public void setShowAllDataNode(boolean showAllDataNode) {
        this.showAllDataNode = showAllDataNode;
        // Root visibility changes in place, without building the tree again.
        tree.setRootVisible(showAllDataNode);
    }

    public boolean isExpandAllDataNode() {
        return expandAllDataNode;
    }

    public void setExpandAllDataNode(boolean expandAllDataNode) {
        // Takes effect only on the next rebuild.
        this.expandAllDataNode = expandAllDataNode;
    }

    public boolean isShowRootHandles() {
        return showRootHandles;
    }

    public void setShowRootHandles(boolean showRootHandles) {
        this.showRootHandles = showRootHandles;
        tree.setShowsRootHandles(showRootHandles);
    }

    public boolean isShowNodeSize() {
        return showNodeSize;
    }

    public void setShowNodeSize(boolean showNodeSize) {
        this.showNodeSize = showNodeSize;
        // The size suffix is added in the renderer, so a repaint is enough.
        tree.repaint();
    }

    public int getPropertiesLoading() {
        return propertiesLoading;
    }

    public void setPropertiesLoading(int propertiesLoading) {
        int old = this.propertiesLoading;
        this.propertiesLoading = propertiesLoading;
        // Only stores the value and notifies listeners.
        firePropertyChange("propertiesLoading", old, propertiesLoading);
    }
}

/*
 * Dockable key browser: once the base class supplies the main editor, it shows a checkbox and a
 * drag-enabled tree of KeysBrowserNode built from the selected report's sample data. loadUI
 * refreshes the sample data, and maybeDoUpdate either rebuilds the tree at once or waits for a
 * change event if loading is still under way. After each rebuild the tree selects the node
 * matching the current driving data key. It selects that node again when the editor's shape
 * selection or the selected shape's main table changes. Dragging a node exports its key path,
 * shortened by the selected data key when a shape is selected.
 */
package com.garvozo.reporting.designer.workspace.keys;

import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.reportingdnd.DataKeyTransferable;
import com.garvozo.reporting.common.util.DataKeyUtils;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.reporting.designer.workspace.design.SampleData;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMShape;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the main designer 'frame' used for showing keys.
 */
public class KeysFrame extends AbstractRMDesignerFrame {

    public static final String DOCKING_KEY = "Report Key Browser";
    private JTree tree;
    private DefaultTreeModel model;
    private JScrollPane treeView;
    /**
     * Set by loadUI; while it is null, maybeDoUpdate never rebuilds the tree.
     */
    RMEditor editor;
    SampleData sampleData;
    JPanel keyPanel = new JPanel(new MigLayout("ins 0"));
    JCheckBox showAggregates = new JCheckBox(BundleUtil.i18n("reporting.Keys.ShowAggregates"));
    /**
     * The shape that currently holds mainTableListener, kept so the listener can be moved when the
     * selection changes.
     */
    private RMShape listenedShape;

    /**
     * Fires on every sample-data change but rebuilds only once loading has finished; doUpdate then
     * unregisters it.
     */
    private final ChangeListener sampleDataLoadListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            if (!sampleData.isLoading()) {
                doUpdate();
            }
        }
    };
    private final PropertyChangeListener mainTableListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("MainTable".equals(evt.getPropertyName())) {
                selectCurrentDrivingDatakey();
            }
        }
    };
    private final PropertyChangeListener selectedShapeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("SelectedShapes".equals(evt.getPropertyName())) {
                // Register the main table listener on the newly selected shape, so that its
                // main table changes update the highlighted key.
                RMShape rmShape = RMEditor.getMainEditor().getSelectedOrSuperSelectedShape();
                // Moves the listener from the previously tracked shape to the new selection;
                // nothing is removed when the same shape is reselected.
                if (listenedShape != null && listenedShape != rmShape) {
                    listenedShape.removePropertyChangeListener(mainTableListener);
                }
                listenedShape = rmShape;
                if (rmShape != null) {
                    rmShape.removePropertyChangeListener(mainTableListener);  // just in case.
                    rmShape.addPropertyChangeListener(mainTableListener);
                }
            }
            // we do this regardless, because selection could be cleared or changed to something else
            selectCurrentDrivingDatakey();
        }
    };

    public KeysFrame(ReportingResourceWorkspace workspace) {
        super(workspace, DOCKING_KEY, VectorIcons.get("key"));
        setInitMode(4);
        setInitSide(8);
        setInitIndex(8);
        setTitle(BundleUtil.i18n("reporting.Keys.Title"));
        setTabTitle(BundleUtil.i18n("reporting.Keys.Title"));
        setSideTitle(BundleUtil.i18n("reporting.Keys.Title"));

        init();
    }

    protected void init() {
        // Placeholder root with no entity and therefore no children; doUpdate replaces it with the
        // real root.
        model = new DefaultTreeModel(new KeysBrowserNode(null, "root", null, null, showAggregates.isSelected()));
        tree = new JTree(model);
        // The root is hidden, so its folders appear as the top-level rows.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setDragEnabled(true);
        // Single selection matters because createTransferable reads only getSelectionPath.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        DataKeyTransferHandler transferHandler = new DataKeyTransferHandler();
        tree.setTransferHandler(transferHandler);
        tree.setCellRenderer(new Renderer());

        // Listeners
        showAggregates.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Toggling rebuilds the tree with the new aggregate setting, but only after loadUI
                // has supplied the editor and sample data.
                maybeDoUpdate();
            }
        });

        treeView = new JScrollPane(tree);

        // Layout
        keyPanel.add(showAggregates, "wrap");
        keyPanel.add(treeView, "grow, push");

        // keyPanel is not installed yet; doUpdate makes it the content pane, and the base class
        // placeholder stays until then.
        revalidate();
    }

    @Override
    public void dispose() {
        super.dispose();

        // mainTableListener is removed both from the shape selected now and from the last tracked
        // shape, since the two can differ; the sample-data and selection listeners added in
        // maybeDoUpdate and doUpdate are then detached.
        RMEditor mainEditor = RMEditor.getMainEditor();
        RMShape rmShape = mainEditor == null ? null : mainEditor.getSelectedOrSuperSelectedShape();
        if (rmShape != null) {
            rmShape.removePropertyChangeListener(mainTableListener);
        }
        if (listenedShape != null) {
            listenedShape.removePropertyChangeListener(mainTableListener);
            listenedShape = null;
        }
        if (reportResourceEditor != null) {
            reportResourceEditor.getSampleData().removeChangeListener(sampleDataLoadListener);
        }
        if (editor != null) {
            editor.removePropertyChangeListener("SelectedShapes", selectedShapeListener);
            editor.removeAll();
        }
        if (tree != null) {
            tree.setTransferHandler(null);
            tree.removeAll();
        }
        if (sampleData != null) {
            sampleData.removeChangeListener(sampleDataLoadListener);
        }
    }

    public static class Renderer extends DefaultTreeCellRenderer {
        Icon relationIcon = SvgIconUtil.getIcon(getClass(), "report");
        Icon keyIcon = VectorIcons.get("tree-node");

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Built-in nodes, including aggregate and group keys, get the key icon even when they
            // inherit an entity; other nodes with an entity get the relation icon, plain
            // attributes get the key icon, and folders keep the default icon.
            if (value instanceof KeysBrowserNode) {
                KeysBrowserNode node = (KeysBrowserNode) value;
                node.getEntity();
                if (node.isBuiltIn()) {
                    setIcon(keyIcon);
                } else if (node.getEntity() != null) {
                    setIcon(relationIcon);
                } else if (node.getProp() != null) {
                    setIcon(keyIcon);
                }
            }
            return this;
        }
    }

    @Override
    protected void loadUI(RMEditor editor) {
        // Runs on the event thread once the main editor exists; update() is called first, and if
        // the data is still loading afterwards, maybeDoUpdate waits for the change listener.
        this.editor = editor;
        sampleData = reportResourceEditor.getSampleData();
        sampleData.update();
        maybeDoUpdate();
    }

    private void maybeDoUpdate() {
        // A rebuild needs the editor and sample data from loadUI and a visible design tab; while
        // loading, the work is handed to sampleDataLoadListener.
        if (editor != null && reportResourceEditor.isDesignVisible() && sampleData != null) {
            if (sampleData.isLoading()) {
                sampleData.addChangeListener(sampleDataLoadListener);
            } else {
                doUpdate();
            }
        }
    }

    private void doUpdate() {
        // Unregistered first, so further change events after loading do not rebuild again.
        reportResourceEditor.getSampleData().removeChangeListener(sampleDataLoadListener);
        model.setRoot(new KeysBrowserNode(getResourceForEditor(), sampleData, showAggregates.isSelected()));
        setContentPane(keyPanel);
        // Removing before adding keeps exactly one selection listener on the editor across
        // repeated rebuilds.
        editor.removePropertyChangeListener("SelectedShapes", selectedShapeListener);
        editor.addPropertyChangeListener("SelectedShapes", selectedShapeListener);
        selectCurrentDrivingDatakey();
        revalidate();
    }

    private void selectCurrentDrivingDatakey() {
        // When no node matches the driving key, the current tree selection is left unchanged.
        TreePath path = findTreePath(DataKeyUtils.getSelectedDataKey());
        if (path != null) {
            tree.setSelectionPath(path);
            tree.expandPath(path);
            tree.scrollPathToVisible(path);
        }
    }


    /**
     * Find the treePath that corresponds to the dataKey.  eg, "Root.BasicDetails".
     *
     * @param datakey The data key to look for, or null.
     * @return The tree path or null.  Does a case-insensitive exact match only, not find "best match".
     */
    @Nullable
    private TreePath findTreePath(@Nullable String datakey) {
        if (StringUtils.isNotBlank(datakey)) {
            KeysBrowserNode root = (KeysBrowserNode) tree.getModel().getRoot();
            // A postorder walk that visits children before their parent; the first node whose
            // unwrapped path equals the key, ignoring case, is returned, e.g. key orders.total
            // matches path Orders.Total.
            Enumeration<TreeNode> e = root.depthFirstEnumeration();
            while (e.hasMoreElements()) {
                KeysBrowserNode node = (KeysBrowserNode) e.nextElement();
                if (node.getTrimmedKeyPath().equalsIgnoreCase(datakey)) {
                    return new TreePath(node.getPath());
                }
            }
        }
        return null;
    }

    protected class DataKeyTransferHandler extends TransferHandler {

        /**
         * Overridden TransferHandler.getSourceActions()
         */
        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        /**
         * createTransferable is over-ridden for dnd - called when a drag is
         * initiated on a DnD-enabled JTree
         */
        @Override
        protected Transferable createTransferable(JComponent c) {
            // Stays null, so no data is exported, when the node's path is blank, as for folders;
            // the adjusted path keeps its @ delimiters, e.g. @Total@.
            DataKeyTransferable draggedObject = null;
            if (c instanceof JTree) {
                JTree tree = (JTree) c;
                TreePath path = tree.getSelectionPath();
                KeysBrowserNode node = (KeysBrowserNode) path.getLastPathComponent();
                String keyPath = node.getAdjustedKeyPath(editor.getSelectedOrSuperSelectedShape());

                if (StringUtils.isNotBlank(keyPath))
                    draggedObject = new DataKeyTransferable(keyPath, node.getEntity());
            }
            return draggedObject;
        }
    }
}

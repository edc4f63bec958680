/*
 * An editable tree-backed combo box for picking a report path from the designer's project. init
 * builds the whole tree in one pass: folder resources become ReportFolderTreeNode and load their
 * own children recursively, and every other resource becomes a ReportTreeNode leaf. The popup tree
 * accepts only report leaves as selections and puts the chosen TreePath into the editor.
 * getSelectedPath turns either typed text or that TreePath into a slash-separated path with the
 * root left out.
 */
package com.garvozo.reporting.designer.beaninfo.editors;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.resource.ReportResource;
import com.jidesoft.combobox.TreeChooserPanel;
import com.jidesoft.combobox.TreeComboBox;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

public class ReportPathComboBox extends TreeComboBox {

    /**
     * Being editable lets the user type a path, so the selected item may be a plain String as well
     * as a TreePath.
     */
    public ReportPathComboBox() {
        setEditable(true);
    }

    /**
     * Nodes load their children only in their constructors, so the tree reflects the project as it
     * was when init was called.
     */
    public void init(DesignerContext context) {
        ReportFolderTreeNode root = new ReportFolderTreeNode(context.getProject());
        this.setTreeModel(new DefaultTreeModel(root));
    }

    /**
     * For a TreePath [root, Sales, Monthly], joining elements 1 up to the path count (3) with '/'
     * uses each node's toString and gives "Sales/Monthly". Any other selected type, including
     * none, yields null.
     */
    public String getSelectedPath() {
        Object selected = getSelectedItem();
        if (selected instanceof String) {
            return (String) selected;
        } else if (selected instanceof TreePath path) {
            // trim the root from the path
            return StringUtils.join(path.getPath(), '/', 1, path.getPathCount());
        } else {
            return null;
        }
    }

    protected TreeChooserPanel createTreeChooserPanel(TreeModel treeModel) {

        return new TreeChooserPanel(treeModel) {
            protected void setupTree(final JTree jTree) {

                super.setupTree(jTree);

                jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                    public void valueChanged(TreeSelectionEvent e) {
                        // Skips null paths, changes that come from the popup's mouse-rollover
                        // highlighting, and folder nodes, so only a deliberate choice of a report
                        // updates the combo and its editor text.
                        if (e.getPath() != null && !Boolean.TRUE.equals(jTree.getClientProperty("PopupPanel.selectedByMouseRollover")) && isValidSelection(e.getPath())) {
                            setSelectedObject(e.getPath(), false);
                            ReportPathComboBox.this.getEditor().setItem(e.getPath());
                            ReportPathComboBox.this.getEditor().selectAll();
                        }
                    }
                });
                // With the root hidden and no root handles, the project's top-level report folders
                // and reports appear as the tree's first level.
                jTree.setRootVisible(false);
                jTree.setShowsRootHandles(false);

                DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) jTree.getCellRenderer();
                renderer.setLeafIcon(IconUtil.getRootIcon(getClass(), "report-icon.png"));
            }

            protected boolean isValidSelection(TreePath path) {
                // Only ReportTreeNode is accepted, so folders can be expanded but never chosen as
                // a value.
                return path != null && path.getLastPathComponent() instanceof ReportTreeNode;
            }
        };
    }

    /**
     * Leaf node for a single report resource; its toString supplies both the tree label and the
     * path segment used by getSelectedPath.
     */
    private static class ReportTreeNode extends DefaultMutableTreeNode {
        Resource resource;
        public ReportTreeNode(Resource resource) {
            this.resource = resource;
        }

        @Override
        public String toString() {
            return resource.getResourceName();
        }
    }


    /**
     * Folder node; resource is null only for the root, which browses the report type's root path
     * instead of a resource path.
     */
    private static class ReportFolderTreeNode extends DefaultMutableTreeNode {
        ResourceCollection project;
        Resource resource;

        public ReportFolderTreeNode(ResourceCollection project) {
            this.project = project;
            // A browse result with no value is treated as an empty list, leaving the root with no
            // children.
            loadChildren(project.browse(ReportResource.RESOURCE_TYPE.rootPath()).orElse(Collections.emptyList()));
        }

        public ReportFolderTreeNode(ResourceCollection project, Resource resource) {
            this.project = project;
            this.resource = resource;
            loadChildren(project.browse(resource.getResourcePath()).orElse(Collections.emptyList()));
        }

        private void loadChildren(Collection<Resource> children) {
            for (Resource resource : children) {
                if (resource.isFolder()) {
                    add(new ReportFolderTreeNode(project, resource));
                } else {
                    add(new ReportTreeNode(resource));
                }
            }
        }

        @Override
        public String toString() {
            // The "root" label is never seen in practice, because the root is hidden and
            // getSelectedPath skips it.
            return resource == null ? "root" : resource.getResourceName();
        }
    }

}

/*
 * Editable combo box whose popup is a tree of the project's report resources, used to pick a
 * report path. init builds the tree eagerly from the project's report root and recurses into every
 * folder, so the model is a snapshot taken at that call. Picking a report leaf in the popup puts
 * its TreePath into the editor. getSelectedPath turns either typed text or a TreePath into a
 * slash-separated path below the hidden root.
 */
package com.garvozo.reporting.designer.beaninfo.editors;

import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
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

    public ReportPathComboBox() {
        // Editable so a path can also be typed, in which case getSelectedPath receives a String
        // instead of a TreePath.
        setEditable(true);
    }

    public void init(DesignerContext context) {
        // Each call replaces the model with a tree rebuilt from the project.
        ReportFolderTreeNode root = new ReportFolderTreeNode(context.getProject());
        setTreeModel(new DefaultTreeModel(root));
    }

    /**
     * Returns null when nothing is selected or when the item is of any other type.
     */
    public String getSelectedPath() {
        Object selected = getSelectedItem();

        if (selected instanceof String) {
            return (String) selected;
        } else if (selected instanceof TreePath) {
            TreePath path = (TreePath) selected;

            // Starts the join at index 1 to drop the root node, and each node contributes its
            // toString. For example, a path root → Folder → Daily gives "Folder/Daily".
            return StringUtils.join(path.getPath(), '/', 1, path.getPathCount());
        }

        return null;
    }

    @Override
    protected TreeChooserPanel createTreeChooserPanel(TreeModel model) {
        TreeChooserPanel panel = new TreeChooserPanel(model) {
            @Override
            protected void setupTree(JTree jTree) {
                super.setupTree(jTree);

                jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                        // Ignores selections caused by mouse rollover in the popup, so only real
                        // selections update the combo.
                        if (e.getPath() != null
                            && !Boolean.TRUE.equals(jTree.getClientProperty("PopupPanel.selectedByMouseRollover"))) {
                            // Folders can be expanded but not picked; only report leaves are
                            // accepted.
                            if (isValidSelection(e.getPath())) {
                                setSelectedObject(e.getPath(), false);
                                // Shows the chosen TreePath in the editor and selects its text so
                                // that typing replaces it.
                                ReportPathComboBox.this.getEditor().setItem(e.getPath());
                                ReportPathComboBox.this.getEditor().selectAll();
                            }
                        }
                    }
                });

                // The root node, labelled "root", stays hidden, so top-level folders and reports
                // appear as the first level.
                jTree.setRootVisible(false);
                jTree.setShowsRootHandles(false);

                DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) jTree.getCellRenderer();
                // The report icon goes on every leaf. A folder with no children is also a leaf to
                // the tree and shows it, but it cannot be picked.
                renderer.setLeafIcon(IconUtil.getRootIcon(getClass(), "report-icon.png"));
            }

            protected boolean isValidSelection(TreePath path) {
                return path != null && (path.getLastPathComponent() instanceof ReportTreeNode);
            }
        };

        return panel;
    }

    /**
     * Leaf for one report; its label, and so its segment in getSelectedPath, is the resource name.
     */
    private static class ReportTreeNode extends DefaultMutableTreeNode {
        ProjectResource resource;

        public ReportTreeNode(ProjectResource resource) {
            this.resource = resource;
        }

        @Override
        public String toString() {
            return resource.getResourceName();
        }
    }

    /**
     * Folder node that loads its whole subtree in its constructor by browsing the project. The
     * one-argument form is the root and keeps a null resource.
     */
    private static class ReportFolderTreeNode extends DefaultMutableTreeNode {
        Project project;
        ProjectResource resource;

        public ReportFolderTreeNode(Project project) {
            this.project = project;

            // A report root that browse does not find yields an empty tree rather than an error.
            loadChildren(project.browse(ReportResource.RESOURCE_TYPE.rootPath()).orElse(Collections.emptyList()));
        }

        public ReportFolderTreeNode(Project project, ProjectResource resource) {
            this.project = project;
            this.resource = resource;

            loadChildren(project.browse(resource.getResourcePath()).orElse(Collections.emptyList()));
        }

        /**
         * Folders recurse through the two-argument constructor, so the full depth is browsed up
         * front.
         */
        private void loadChildren(Collection<ProjectResource> children) {
            for (ProjectResource resource : children) {
                if (resource.isFolder()) {
                    add(new ReportFolderTreeNode(project, resource));
                } else {
                    add(new ReportTreeNode(resource));
                }
            }
        }

        @Override
        public String toString() {
            return resource == null ? "root" : resource.getResourceName();
        }
    }
}

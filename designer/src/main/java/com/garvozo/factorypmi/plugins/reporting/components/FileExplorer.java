/*
 * Browses the file system under a root folder as a tree whose folder nodes load their entries only
 * when first expanded, and publishes the chosen node's absolute path. Setting the root or the
 * filter calls reload, which builds a new tree model, lists the root and expands it; the
 * will-expand listener then fills each folder on demand through loadChildren, which uses accepts
 * to keep matching files. Tree selection flows into setSelectedPath, which fires both
 * "selectedPath" and "selectedPathIsFile".
 */
package com.garvozo.factorypmi.plugins.reporting.components;

import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * A tree of the folders and files under a root folder; files are listed only when their extension is in the file
 * filter (all files when it is blank). The selected file or folder is the "selectedPath" property.
 */
public class FileExplorer extends AbstractVisionPanel {

    private final JTree tree = new JTree(new DefaultTreeModel(null));
    private String rootDir = "";
    private String fileFilter = "pdf;html;txt";
    private String selectedPath = "";

    public FileExplorer() {
        super(new BorderLayout());
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                Object file = ((DefaultMutableTreeNode) value).getUserObject();
                // Files are rendered as leaves and folders as non-leaves whatever their loaded
                // children, so an empty or not yet loaded folder still shows a folder icon.
                boolean isFile = file instanceof File f && f.isFile();
                super.getTreeCellRendererComponent(tree, value, sel, expanded, isFile, row, hasFocus);
                if (file instanceof File f) {
                    // A file-system root such as "/" has an empty name, so its path is shown
                    // instead.
                    setText(f.getName().isEmpty() ? f.getPath() : f.getName());
                }
                return this;
            }
        });
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                // Children load before the tree expands, so the first expansion already shows
                // them.
                loadChildren((DefaultMutableTreeNode) event.getPath().getLastPathComponent());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        tree.addTreeSelectionListener(e -> {
            TreePath path = tree.getSelectionPath();
            File file = path == null ? null : (File) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            // An empty selection yields an empty path.
            setSelectedPath(file == null ? "" : file.getAbsolutePath());
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
        reload();
    }

    private void reload() {
        // A null or blank root falls back to the user's home folder.
        File root = new File(rootDir == null || rootDir.isBlank() ? System.getProperty("user.home") : rootDir);
        DefaultMutableTreeNode rootNode = node(root);
        // With asksAllowsChildren true, a node is a leaf by its allowsChildren flag, which node
        // sets from isDirectory, so unloaded folders still show an expand handle.
        tree.setModel(new DefaultTreeModel(rootNode, true));
        loadChildren(rootNode);
        tree.expandPath(new TreePath(rootNode));
    }

    private static DefaultMutableTreeNode node(File file) {
        return new DefaultMutableTreeNode(file, file.isDirectory());
    }

    /** Lists a folder's subfolders, then its files that pass the filter, each by name. Done once per folder. */
    private void loadChildren(DefaultMutableTreeNode node) {
        File folder = (File) node.getUserObject();
        // A node that already has children is not listed again; an empty folder has none, so it is
        // listed again on each expansion.
        if (node.getChildCount() > 0 || !folder.isDirectory()) {
            return;
        }
        // Hidden entries are skipped and folders are always kept, even when nothing in them passes
        // the filter. listFiles returns null when the folder cannot be read, and the node then
        // stays empty.
        File[] files = folder.listFiles(f -> !f.isHidden() && (f.isDirectory() || accepts(f)));
        if (files == null) {
            return;
        }
        // Folders sort before files (false before true for !isDirectory), then by name ignoring
        // case.
        Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory())
            .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File file : files) {
            node.add(node(file));
        }
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
    }

    private boolean accepts(File file) {
        if (fileFilter == null || fileFilter.isBlank()) {
            return true;
        }
        // Matching ignores case and an optional leading dot on each entry: with "pdf; .HTML",
        // "Report.html" passes, and entries left empty by ";;" are skipped.
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : fileFilter.split(";")) {
            String ext = extension.trim().toLowerCase(Locale.ROOT);
            if (!ext.isEmpty() && name.endsWith("." + (ext.startsWith(".") ? ext.substring(1) : ext))) {
                return true;
            }
        }
        return false;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public void setSelectedPath(String selectedPath) {
        String old = this.selectedPath;
        // The old file flag is read before the path changes, since it is computed from the path.
        boolean oldIsFile = isSelectedPathIsFile();
        this.selectedPath = selectedPath == null ? "" : selectedPath;
        firePropertyChange("selectedPath", old, this.selectedPath);
        firePropertyChange("selectedPathIsFile", oldIsFile, isSelectedPathIsFile());
    }

    public boolean isSelectedPathIsFile() {
        // Checked against the file system on each call, so it turns false once the file is
        // removed.
        return !selectedPath.isEmpty() && new File(selectedPath).isFile();
    }

    public String getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(String fileFilter) {
        this.fileFilter = fileFilter;
        reload();
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
        reload();
    }
}

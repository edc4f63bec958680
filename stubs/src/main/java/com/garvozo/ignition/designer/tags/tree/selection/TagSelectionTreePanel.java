// Stand-in for the host designer's tag chooser: a tree of the gateway's tags (provider, folders,
// tags; the tags the gateway records history for).
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.designer.HostDesignerContext;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TagSelectionTreePanel extends JPanel {

    protected final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("Tags")));

    protected TagSelectionTreePanel(LayoutManager layout) {
        super(layout);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        add(new JScrollPane(tree), layout instanceof BorderLayout ? BorderLayout.CENTER : "grow, push");
    }

    public static TagSelectionTreePanel gatewayTagsTree(DesignerContext context) {
        TagSelectionTreePanel panel = new TagSelectionTreePanel(new BorderLayout());
        panel.refresh();
        return panel;
    }

    /** Reads the gateway's tags again. */
    public void refresh() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Tags");
        HostDesignerContext context = HostDesignerContext.current();
        for (String path : context == null ? List.<String>of() : context.getTagPaths()) {
            add(root, path);
        }
        tree.setModel(new DefaultTreeModel(root));
    }

    private static void add(DefaultMutableTreeNode root, String fullPath) {
        List<String> parts = new ArrayList<>();
        String rest = fullPath;
        if (rest.startsWith("[") && rest.indexOf(']') > 0) {
            parts.add(rest.substring(0, rest.indexOf(']') + 1));
            rest = rest.substring(rest.indexOf(']') + 1);
        }
        for (String p : rest.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        DefaultMutableTreeNode node = root;
        for (int i = 0; i < parts.size(); i++) {
            DefaultMutableTreeNode child = null;
            for (Enumeration<?> e = node.children(); e.hasMoreElements(); ) {
                DefaultMutableTreeNode c = (DefaultMutableTreeNode) e.nextElement();
                if (c.getUserObject() instanceof TagItem t && t.name.equals(parts.get(i))) {
                    child = c;
                }
            }
            if (child == null) {
                child = new DefaultMutableTreeNode(new TagItem(parts.get(i), i == parts.size() - 1 ? fullPath : null));
                node.add(child);
            }
            node = child;
        }
    }

    public JTree getBrowserTree() {
        return tree;
    }

    /** The full paths ("[provider]folder/tag") of the selected tags. */
    public List<String> getSelectedTagPaths() {
        List<String> paths = new ArrayList<>();
        TreePath[] selection = tree.getSelectionPaths();
        if (selection != null) {
            for (TreePath p : selection) {
                Object item = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
                if (item instanceof TagItem t && t.fullPath != null) {
                    paths.add(t.fullPath);
                }
            }
        }
        return paths;
    }

    public void dispose() {
        tree.setModel(null);
    }

    private record TagItem(String name, String fullPath) {
        @Override
        public String toString() {
            return name;
        }
    }
}

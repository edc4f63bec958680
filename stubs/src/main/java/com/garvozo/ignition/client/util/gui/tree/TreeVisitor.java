// Stand-in for the host client's tree visitor: visit answers true for the node sought.
package com.garvozo.ignition.client.util.gui.tree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public interface TreeVisitor {

    boolean visit(TreeNode node);

    /** The path to the first node, depth first from the root, for which the visitor answers true; or null. */
    static TreePath depthFirstSearch(TreeNode root, TreeVisitor visitor) {
        List<TreeNode> path = new ArrayList<>();
        return search(root, visitor, path) ? new TreePath(path.toArray()) : null;
    }

    private static boolean search(TreeNode node, TreeVisitor visitor, List<TreeNode> path) {
        path.add(node);
        if (visitor.visit(node)) {
            return true;
        }
        Enumeration<? extends TreeNode> children = node.children();
        while (children != null && children.hasMoreElements()) {
            if (search(children.nextElement(), visitor, path)) {
                return true;
            }
        }
        path.remove(path.size() - 1);
        return false;
    }
}

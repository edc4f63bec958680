// Stand-in for the host designer's project tree node: a tree node with a name, text and icon
// whose children are loaded lazily (loadChildren) and rebuilt by recreate(). Nodes of one tree
// share the NavTree that shows them (found through the root). The popup menu and the Edit menu
// reach the node's edit actions (rename, cut, copy, paste, delete).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class AbstractNavTreeNode implements TreeNode {

    /** Why nodes are deleted. */
    public enum DeleteReason {
        Delete, Cut
    }

    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    protected DesignerContext context;
    protected AbstractNavTreeNode parent;
    protected String name;
    private String text;
    private Icon icon;
    private List<AbstractNavTreeNode> children;
    /** Set on the root node only: the tree showing it. */
    NavTree navTree;

    protected final Action renameAction = new AbstractAction("Rename") {
        @Override
        public void actionPerformed(ActionEvent e) {
            String value = JOptionPane.showInputDialog(null, "New name", getText());
            if (value != null && !value.isBlank() && isEditable()) {
                onEdit(value.trim());
            }
        }
    };
    protected final Action cutAction = editAction("Cut", NavTree.Edit.CUT);
    protected final Action copyAction = editAction("Copy", NavTree.Edit.COPY);
    protected final Action pasteAction = editAction("Paste", NavTree.Edit.PASTE);
    protected final Action deleteAction = editAction("Delete", NavTree.Edit.DELETE);

    private Action editAction(String label, NavTree.Edit edit) {
        return new AbstractAction(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                NavTree tree = getNavTree();
                if (tree != null) {
                    tree.runEdit(edit);
                }
            }
        };
    }

    public void setName(String name) {
        this.name = name;
        changed();
    }

    public String getName() {
        return name;
    }

    public void setText(String text) {
        this.text = text;
        changed();
    }

    public String getText() {
        return text != null ? text : String.valueOf(name);
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        changed();
    }

    public Icon getIcon() {
        return icon;
    }

    public Icon getExpandedIcon() {
        return icon;
    }

    public AbstractNavTreeNode getParentNode() {
        return parent;
    }

    /** The children; loaded on first use. Null from loadChildren means none. */
    public synchronized List<AbstractNavTreeNode> getChildren() {
        if (children == null) {
            List<AbstractNavTreeNode> loaded = loadChildren();
            children = new ArrayList<>(loaded == null ? List.of() : loaded);
            children.forEach(c -> c.install(this));
        }
        return children;
    }

    protected List<AbstractNavTreeNode> loadChildren() {
        return List.of();
    }

    /** Called when the node is added under a parent. */
    public void install(AbstractNavTreeNode parent) {
        this.parent = parent;
        if (context == null && parent != null) {
            context = parent.context;
        }
    }

    /** Called when the node leaves the tree. */
    protected void uninstall() {
        List<AbstractNavTreeNode> old;
        synchronized (this) {
            old = children;
            children = null;
        }
        if (old != null) {
            old.forEach(AbstractNavTreeNode::uninstall);
        }
        parent = null;
    }

    /** Loads the children again and updates the tree. */
    public void recreate() {
        recreate(true);
    }

    protected void recreate(boolean keepSelection) {
        List<AbstractNavTreeNode> old;
        synchronized (this) {
            old = children;
            children = null;
        }
        if (old != null) {
            old.forEach(AbstractNavTreeNode::uninstall);
        }
        NavTree tree = getNavTree();
        if (tree != null) {
            tree.structureChanged(this, keepSelection);
        }
    }

    /** Selects this node in the tree, alone or added to the selection. */
    public void select() {
        select(false);
    }

    public void select(boolean append) {
        NavTree tree = getNavTree();
        if (tree != null) {
            tree.select(this, append);
        }
    }

    /** The user selected this node. */
    public void onSelected() {
    }

    /** The user double-clicked this node. */
    public void onDoubleClick() {
    }

    public boolean isEditable() {
        return false;
    }

    /** The node was renamed in the tree. */
    public void onEdit(String newTextValue) {
    }

    /** Adds rename, cut, copy, paste and delete to the node's popup menu. */
    protected void addEditActions(JPopupMenu menu) {
        menu.add(renameAction);
        menu.addSeparator();
        menu.add(cutAction);
        menu.add(copyAction);
        menu.add(pasteAction);
        menu.add(deleteAction);
    }

    /** Fills the popup menu for a right click on the selection (this node is the clicked one). */
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        addEditActions(menu);
    }

    // Edit actions: a node that answers true to isEditActionHandler handles them for its selected
    // descendants; otherwise its parent does.

    public boolean isEditActionHandler() {
        return false;
    }

    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        return false;
    }

    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data, boolean isDrop) {
        return false;
    }

    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
    }

    protected NavTree getNavTree() {
        AbstractNavTreeNode n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n.navTree;
    }

    private void changed() {
        NavTree tree = getNavTree();
        if (tree != null) {
            tree.nodeChanged(this);
        }
    }

    @Override
    public String toString() {
        return getText();
    }

    // TreeNode

    @Override
    public TreeNode getChildAt(int childIndex) {
        return getChildren().get(childIndex);
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        return getChildren().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(getChildren());
    }
}

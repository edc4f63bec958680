// Stand-in for the host designer's project tree view: a JTree over AbstractNavTreeNodes. Clicks
// select (onSelected), double clicks open (onDoubleClick), right clicks show the node's popup
// menu, and cut/copy/paste/delete go to the nearest ancestor that handles edit actions. A drag
// carries what that handler's doCopy gives.
package com.garvozo.ignition.designer.navtree.model;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class NavTree extends JTree {

    public enum Edit {
        CUT, COPY, PASTE, DELETE
    }

    private static Clipboard localClipboard;
    private final DefaultTreeModel model;
    private boolean selectingProgrammatically;

    public NavTree(AbstractNavTreeNode root) {
        this.model = new DefaultTreeModel(root);
        root.navTree = this;
        setModel(model);
        setRootVisible(true);
        setShowsRootHandles(true);
        ToolTipManager.sharedInstance().registerComponent(this);
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof AbstractNavTreeNode node) {
                    setText(node.getText());
                    if (node.getIcon() != null) {
                        setIcon(expanded ? node.getExpandedIcon() : node.getIcon());
                    }
                    setToolTipText(node.getName());
                }
                return this;
            }
        });
        addTreeSelectionListener(e -> {
            if (selectingProgrammatically) {
                return;
            }
            for (TreePath p : e.getPaths()) {
                if (e.isAddedPath(p) && p.getLastPathComponent() instanceof AbstractNavTreeNode node) {
                    node.onSelected();
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    ((AbstractNavTreeNode) path.getLastPathComponent()).onDoubleClick();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
        setDragEnabled(true);
        setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                AbstractNavTreeNode handler = handler(selection());
                return handler == null ? null : handler.doCopy(selection());
            }
        });
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return;
        }
        if (!isPathSelected(path)) {
            setSelectionPath(path);
        }
        JPopupMenu menu = new JPopupMenu();
        ((AbstractNavTreeNode) path.getLastPathComponent())
            .initPopupMenu(menu, getSelectionPaths(), selection(), e.getModifiersEx());
        updateEditActions((AbstractNavTreeNode) path.getLastPathComponent());
        if (menu.getComponentCount() > 0) {
            menu.show(this, e.getX(), e.getY());
        }
    }

    private void updateEditActions(AbstractNavTreeNode node) {
        node.cutAction.setEnabled(canRun(Edit.CUT));
        node.copyAction.setEnabled(canRun(Edit.COPY));
        node.pasteAction.setEnabled(canRun(Edit.PASTE));
        node.deleteAction.setEnabled(canRun(Edit.DELETE));
        node.renameAction.setEnabled(selection().size() == 1 && node.isEditable());
    }

    /** The selected nodes, in tree order. */
    public List<AbstractNavTreeNode> selection() {
        List<AbstractNavTreeNode> nodes = new ArrayList<>();
        TreePath[] paths = getSelectionPaths();
        if (paths != null) {
            for (TreePath p : paths) {
                nodes.add((AbstractNavTreeNode) p.getLastPathComponent());
            }
        }
        return nodes;
    }

    /** The nearest common ancestor of the nodes that handles edit actions. */
    private static AbstractNavTreeNode handler(List<AbstractNavTreeNode> nodes) {
        if (nodes.isEmpty()) {
            return null;
        }
        for (AbstractNavTreeNode h = nodes.get(0).parent; h != null; h = h.parent) {
            AbstractNavTreeNode candidate = h;
            if (h.isEditActionHandler() && nodes.stream().allMatch(n -> isAncestor(candidate, n))) {
                return h;
            }
        }
        return null;
    }

    private static boolean isAncestor(AbstractNavTreeNode ancestor, AbstractNavTreeNode node) {
        for (AbstractNavTreeNode n = node.parent; n != null; n = n.parent) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    public boolean canRun(Edit edit) {
        List<AbstractNavTreeNode> nodes = selection();
        if (edit == Edit.PASTE) {
            Transferable data = clipboard().getContents(this);
            if (nodes.size() == 1 && nodes.get(0).isEditActionHandler() && nodes.get(0).canPaste(List.of(), data)) {
                return true;
            }
            AbstractNavTreeNode h = handler(nodes);
            return h != null && h.canPaste(nodes, data);
        }
        AbstractNavTreeNode h = handler(nodes);
        if (h == null) {
            return false;
        }
        return edit == Edit.DELETE ? h.canDelete(nodes) : h.canCopy(nodes);
    }

    /** Cuts, copies, pastes or deletes the selection through its edit action handler. */
    public void runEdit(Edit edit) {
        if (!canRun(edit)) {
            return;
        }
        List<AbstractNavTreeNode> nodes = selection();
        Clipboard clipboard = clipboard();
        switch (edit) {
            case COPY -> put(clipboard, handler(nodes).doCopy(nodes));
            case CUT -> put(clipboard, handler(nodes).doCut(nodes));
            case DELETE -> handler(nodes).doDelete(nodes, AbstractNavTreeNode.DeleteReason.Delete);
            case PASTE -> {
                Transferable data = clipboard.getContents(this);
                AbstractNavTreeNode only = nodes.size() == 1 ? nodes.get(0) : null;
                if (only != null && only.isEditActionHandler() && only.canPaste(List.of(), data)) {
                    only.doPaste(List.of(), data, false);
                } else {
                    handler(nodes).doPaste(nodes, data, false);
                }
            }
        }
    }

    private void put(Clipboard clipboard, Transferable t) {
        if (t != null) {
            clipboard.setContents(t, null);
        }
    }

    /** The system clipboard, or a clipboard of this program where there is none. */
    public static synchronized Clipboard clipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (RuntimeException e) {
            if (localClipboard == null) {
                localClipboard = new Clipboard("designer");
            }
            return localClipboard;
        }
    }

    void select(AbstractNavTreeNode node, boolean append) {
        onEdt(() -> {
            TreePath path = pathTo(node);
            selectingProgrammatically = true;
            try {
                if (append) {
                    addSelectionPath(path);
                } else {
                    setSelectionPath(path);
                }
                scrollPathToVisible(path);
            } finally {
                selectingProgrammatically = false;
            }
        });
    }

    void nodeChanged(AbstractNavTreeNode node) {
        onEdt(() -> model.nodeChanged(node));
    }

    void structureChanged(AbstractNavTreeNode node, boolean keepSelection) {
        onEdt(() -> {
            List<String> selected = new ArrayList<>();
            TreePath[] paths = getSelectionPaths();
            if (paths != null) {
                for (TreePath p : paths) {
                    selected.add(p.toString());
                }
            }
            List<String> expanded = new ArrayList<>();
            for (int row = 0; row < getRowCount(); row++) {
                if (isExpanded(row)) {
                    expanded.add(getPathForRow(row).toString());
                }
            }
            selectingProgrammatically = true;
            try {
                model.nodeStructureChanged(node);
                for (int row = 0; row < getRowCount(); row++) {
                    TreePath p = getPathForRow(row);
                    if (expanded.contains(p.toString())) {
                        expandRow(row);
                    }
                }
                if (keepSelection) {
                    for (int row = 0; row < getRowCount(); row++) {
                        if (selected.contains(getPathForRow(row).toString())) {
                            addSelectionPath(getPathForRow(row));
                        }
                    }
                }
            } finally {
                selectingProgrammatically = false;
            }
        });
    }

    private static TreePath pathTo(AbstractNavTreeNode node) {
        List<Object> nodes = new ArrayList<>();
        for (AbstractNavTreeNode n = node; n != null; n = n.parent) {
            nodes.add(0, n);
        }
        return new TreePath(nodes.toArray());
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}

/*
 * Lets the user pick a data key from a tree in a popup anchored to a button and passes it to the
 * subclass through onKeySelected. Each button press rebuilds the tree from the editor's report
 * resource and sample data, then preselects the node matching the currently selected data key. OK,
 * or a double-click on a leaf, hides the popup and, on a later event-queue turn, delivers the
 * node's key path adjusted for the shape with "@" removed.
 */
package com.garvozo.reporting.designer.workspace.inspector.editors;

import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.util.DataKeyUtils;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.keys.KeysBrowserNode;
import com.garvozo.reporting.designer.workspace.keys.KeysFrame;
import com.garvozo.rm.base.RMStringUtils;
import com.garvozo.rm.shape.RMShape;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public abstract class DataKeyPopup extends JPanel {

    /**
     * Shape the picked key is made relative to, through getAdjustedKeyPath, when the selection is
     * delivered.
     */
    private final RMShape shape;
    private final JTree tree;
    private final ReportingResourceEditor editor;
    private final PopupHelper popupHelper;

    public DataKeyPopup(ReportingResourceEditor editor, RMShape shape, JButton showPopupButton) {

        super(new MigLayout("ins 0"));
        this.editor = editor;

        this.shape = shape;

        tree = new JTree();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new KeysFrame.Renderer());

        setPreferredSize(new Dimension(225, 300));
        add(new JScrollPane(tree), "push, grow, wrap");
        // selectAction is a field initializer, so it is already built here: field initializers run
        // right after the super call and before the rest of this constructor.
        add(new JButton(selectAction), "ax 50%");

        // Registers this panel as the popup content for showPopupButton; both selection paths
        // later use the same helper to hide it.
        popupHelper = new PopupHelper(showPopupButton, this, false, new Insets(0, 0, 0, 0));
        popupHelper.bind();

        showPopupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh model on every press picks up keys added to the report or sample data
                // since the popup last opened, and the driving key is looked up in that new model.
                tree.setModel(new DefaultTreeModel(new KeysBrowserNode(DataKeyPopup.this.editor.getReportResource(),
                        DataKeyPopup.this.editor.getSampleData(), false)));
                selectCurrentDrivingDatakey();
            }
        });

        tree.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onPress(MouseEvent event, Point pointInComponent, int modifiersEx) {
                // Only a double press on a leaf commits; double-clicking a folder leaves the popup
                // open, and JTree's default toggle count of two opens or closes the folder
                // instead.
                if (event.getClickCount() == 2) {
                    TreePath path = tree.getSelectionPath();
                    if (path != null) {
                        KeysBrowserNode node = (KeysBrowserNode) path.getLastPathComponent();
                        if (node.isLeaf()) {
                            onKeySelectedLater(node);
                            popupHelper.hidePopup();
                        }
                    }
                }
            }
        });

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath newPath = e.getNewLeadSelectionPath();
                if (newPath != null) {
                    KeysBrowserNode node = (KeysBrowserNode) newPath.getLastPathComponent();
                    // A key path of "" or only spaces keeps OK disabled, and clearing the
                    // selection disables it as well.
                    selectAction.setEnabled(StringUtils.isNotBlank(node.getKeyPath()));
                } else {
                    selectAction.setEnabled(false);
                }
            }
        });
    }

    /**
     * Starts disabled until the selection listener enables it; pressing it with no selection still
     * hides the popup.
     */
    Action selectAction = new AbstractAction(BundleUtil.i18n("words.ok")) {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                KeysBrowserNode node = (KeysBrowserNode) path.getLastPathComponent();
                onKeySelectedLater(node);
            }
            popupHelper.hidePopup();
        }
    };

    /**
     * Deferred with invokeLater, so hidePopup, which both callers run right after this method,
     * takes effect before onKeySelected does.
     */
    private void onKeySelectedLater(final KeysBrowserNode node) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                String keyPicked = node.getAdjustedKeyPath(shape);
                // The "@" characters are removed by RMStringUtils.delete before the key reaches
                // the subclass.
                keyPicked = RMStringUtils.delete(keyPicked, "@");
                onKeySelected(keyPicked);
            }
        });
    }

    protected abstract void onKeySelected(String s);

    private void selectCurrentDrivingDatakey() {
        // A null or blank current key, or one with no matching node, leaves selection and
        // expansion as the new model set them.
        TreePath path = findTreePath(DataKeyUtils.getSelectedDataKey());

        if (path != null) {
            tree.setSelectionPath(path);
            tree.expandPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    @Nullable
    private TreePath findTreePath(@Nullable String datakey) {
        if (StringUtils.isNotBlank(datakey)) {
            KeysBrowserNode root = (KeysBrowserNode) tree.getModel().getRoot();
            // Walks the nodes in depth-first order and returns the first whose trimmed key path
            // equals datakey ignoring case, so "orders.total" matches a node with "Orders.Total".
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
}

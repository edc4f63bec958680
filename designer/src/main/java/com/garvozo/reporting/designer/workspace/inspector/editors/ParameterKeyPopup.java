/*
 * Shows a small popup panel with a tree of keys that a report can reference, and hands the chosen
 * key to the subclass through onKeySelected. The tree has a folder of the report's declared
 * parameters, present only when there are any, and a fixed "Report" folder of four built-in keys.
 * initTree rebuilds the model from the report resource on every press of the trigger button, so
 * parameter edits made since the last opening appear. A key is chosen either by double-clicking a
 * leaf or by the OK action, and in both cases every "@" is removed from the key before it is
 * handed on and the popup is hidden.
 */
package com.garvozo.reporting.designer.workspace.inspector.editors;

import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.rm.base.RMStringUtils;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Built with no trigger button, the panel gets no PopupHelper, and the tree keeps its initial
 * model until initTree is called directly.
 */
public abstract class ParameterKeyPopup extends JPanel {

    private final JTree tree;
    /**
     * Not final because it is only assigned when a trigger button is given.
     */
    private PopupHelper popupHelper;
    private final ReportResource reportResource;

    public ParameterKeyPopup(ReportResource reportResource) {
        this(reportResource, null);
    }

    public ParameterKeyPopup(ReportResource reportResource, JButton showPopupButton) {
        super(new MigLayout());
        this.reportResource = reportResource;

        tree = new JTree();
        // With the root hidden and root handles shown, the "Parameters" and "Report" folders
        // appear as the top rows, each with an expand handle.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        setPreferredSize(new Dimension(225, 300));
        add(new JScrollPane(tree), "push, grow, wrap");
        add(new JButton(selectAction), "ax 50%");

        // The PopupHelper shows this panel from the button with zero insets, and the extra
        // listener rebuilds the tree on each press.
        if(showPopupButton != null) {
            popupHelper = new PopupHelper(showPopupButton,
                                          this,
                                          false,
                                          new Insets(0,0,0,0)
            );

            popupHelper.bind();
            showPopupButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    initTree();
                }
            });
        }

        tree.addMouseListener(new CommonMouseAdapter() {
            protected void onPress(MouseEvent event, Point point, int modifiers) {
                // Reads the tree's current selection rather than the clicked point; folders are
                // skipped, so double-clicking one only toggles it.
                if(event.getClickCount() == 2) {
                    TreePath p = tree.getSelectionPath();
                    if(p != null) {
                        ParameterKeysBrowserNode node = (ParameterKeysBrowserNode) p.getLastPathComponent();
                        if(node.isLeaf()) {
                            // A built-in leaf such as "Name" yields "Report.Name", while a
                            // parameter leaf yields its bare name.
                            onKeySelected(RMStringUtils.delete(node.toDataKey(), "@"));
                            hidePopup();
                        }
                    }
                }
            }
        });

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath newPath = e.getNewLeadSelectionPath();
                if(newPath != null) {
                    ParameterKeysBrowserNode node = (ParameterKeysBrowserNode) newPath.getLastPathComponent();
                    // The root's key is empty, so selecting it disables OK. Folders are not leaves,
                    // so selecting a folder disables it too.
                    selectAction.setEnabled(node.isLeaf() && StringUtils.isNotBlank(node.toDataKey()));
                } else {
                    selectAction.setEnabled(false);
                }
            }
        });
    }

    /**
     * Field initializers run after super() but before the rest of the constructor body, so this
     * action already exists when the OK button is created there.
     */
    Action selectAction = new AbstractAction(BundleUtil.i18n("words.ok")) {
        {
            setEnabled(false);
        }
        // Unlike the double-click path, this does not recheck for a leaf; it relies on the
        // selection listener enabling OK only for non-blank leaves, and it hides the popup even
        // when nothing is selected.
        public void actionPerformed(ActionEvent e) {
            TreePath p = tree.getSelectionPath();
            if(p != null) {
                ParameterKeysBrowserNode node = (ParameterKeysBrowserNode) p.getLastPathComponent();
                onKeySelected(RMStringUtils.delete(node.toDataKey(), "@"));
            }
            hidePopup();
        }
    };

    public void initTree() {
        tree.setModel(new DefaultTreeModel(new ParameterKeysBrowserNode(reportResource)));
        expandAllNodes(tree, 0, tree.getRowCount());
    }

    protected void hidePopup() {
        popupHelper.hidePopup();
    }

    protected abstract void onKeySelected(String key);

    /**
     * Expanding a row inserts its children below it, so rows past the initial count are handled by
     * recursing over the newly added range until the count stops changing. Example: three
     * parameters give 2 rows, and the first pass expands row 0, bringing the count to 5. The next
     * pass covers rows 2 to 4 and expands "Report" at row 4, bringing the count to 9. A last pass
     * over rows 5 to 8 adds nothing, so the recursion stops.
     */
    private void expandAllNodes(JTree tree, int startingIndex, int rowCount){
        for(int i=startingIndex ; i<rowCount ; ++i){
            tree.expandRow(i);
        }
        if(tree.getRowCount() != rowCount){
            expandAllNodes(tree, rowCount, tree.getRowCount());
        }
    }

    /**
     * The root is built from the resource, and every folder and leaf is built from a display
     * string; the root keeps the default empty key.
     */
    class ParameterKeysBrowserNode extends DefaultMutableTreeNode {
        String key = "";

        public ParameterKeysBrowserNode(ReportResource reportResource) {
            List<ReportParameter> parameters = reportResource.getDataConfig().getParameters();
            // A null or empty parameter list omits the Parameters folder, but the Report folder
            // and its four leaves are always added.
            if(parameters != null && !parameters.isEmpty()) {
                ParameterKeysBrowserNode parametersFolder =
                        new ParameterKeysBrowserNode("Parameters");
                for(ReportParameter parameter : parameters) {
                    parametersFolder.add(new ParameterKeysBrowserNode(parameter.getName()));
                }
                add(parametersFolder);
            }
            ParameterKeysBrowserNode builtinFolder = new ParameterKeysBrowserNode("Report");
            builtinFolder.add(new ParameterKeysBrowserNode("Name"));
            builtinFolder.add(new ParameterKeysBrowserNode("Path"));
            builtinFolder.add(new ParameterKeysBrowserNode("Gateway"));
            builtinFolder.add(new ParameterKeysBrowserNode("Timestamp"));
            add(builtinFolder);
        }


        public ParameterKeysBrowserNode(String key) {
            this.key = key;
        }

        public String toString() {
            return key;
        }



        /**
         * The parent is recognised only by its display text, so only children of the folder
         * labelled "Report" get the prefix. For example, "Timestamp" becomes "Report.Timestamp",
         * and the root returns "".
         */
        public String toDataKey() {
            if(parent != null && ((ParameterKeysBrowserNode) parent).toString().equals("Report")) {
                return "Report." + key;
            } else {
                return key;
            }
        }
    }
}

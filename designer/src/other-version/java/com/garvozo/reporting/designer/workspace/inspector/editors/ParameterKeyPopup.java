/*
 * Popup panel offering report parameter names and built-in report keys in a tree, passing the
 * chosen key to the subclass through onKeySelected. With a button, each press rebuilds the tree
 * from the report resource's data config and expands every node; without one, no popup is bound
 * and the tree stays as created until a caller runs initTree. OK on a leaf, or a double-click on a
 * leaf, delivers the node's data key with "@" removed and then hides the popup.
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

@SuppressWarnings("serial")
public abstract class ParameterKeyPopup extends JPanel {

	private final JTree tree;
	/**
	 * Assigned only when the constructor gets a non-null button; otherwise it stays null.
	 */
	private PopupHelper popupHelper;
	private final ReportResource reportResource;

	public ParameterKeyPopup(ReportResource reportResource) {
		this(reportResource, (JButton)null);
	}
	public ParameterKeyPopup(final ReportResource reportResource, JButton showPopupButton) {
		super(new MigLayout());

		this.reportResource = reportResource;

		tree = new JTree();
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);

		setPreferredSize(new Dimension(225, 300));
		add(new JScrollPane(tree), "push, grow, wrap");
		add(new JButton(selectAction), "ax 50%");

		if (showPopupButton != null) {
			popupHelper = new PopupHelper(showPopupButton, this, false, new Insets(0, 0, 0, 0));
			popupHelper.bind();

			showPopupButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					initTree();
				}
			});
		}

		tree.addMouseListener(new CommonMouseAdapter() {
			@Override
			protected void onPress(MouseEvent event, Point pointInComponent, int modifiersEx) {
				// Folders are never delivered by a double-click; with JTree's default toggle count
				// of two the same gesture opens or closes them.
				if (event.getClickCount() == 2) {
					TreePath path = tree.getSelectionPath();
					if (path != null) {
						ParameterKeysBrowserNode node = (ParameterKeysBrowserNode)path.getLastPathComponent();
						if (node.isLeaf()) {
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
				if (newPath != null) {
					ParameterKeysBrowserNode node = (ParameterKeysBrowserNode)newPath.getLastPathComponent();
					// Folder nodes carry their label as a key, so OK is enabled only for leaves.
					// The hidden root's "" is blank.
					selectAction.setEnabled(node.isLeaf() && StringUtils.isNotBlank( node.toDataKey()));
				} else {
					selectAction.setEnabled(false);
				}
			}
		});
	}

	Action selectAction = new AbstractAction(BundleUtil.i18n("words.ok")) {
		{
			setEnabled(false);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			TreePath path = tree.getSelectionPath();
			if (path != null) {
				ParameterKeysBrowserNode node = (ParameterKeysBrowserNode)path.getLastPathComponent();
				onKeySelected(RMStringUtils.delete(node.toDataKey(), "@"));
			}
			hidePopup();
		}
	};
	public void initTree() {
		tree.setModel(new DefaultTreeModel(new ParameterKeysBrowserNode(reportResource)));
		// Rows are counted after the new model is set, so expansion starts from the top-level
		// folders.
		expandAllNodes(tree, 0, tree.getRowCount());
	}
	protected void hidePopup() {
		this.popupHelper.hidePopup();
	}

	protected abstract void onKeySelected(String s);
	// Expanding rows reveals new rows, so repeat until the row count stops changing.
	private void expandAllNodes(JTree tree, int startingIndex, int rowCount){
		for(int i=startingIndex;i<rowCount;++i){
			tree.expandRow(i);
		}

		// Example with three parameters: rows 0 and 1 start as the two folders, and expanding row
		// 0 shifts Report to row 4, so the first pass ends with 5 rows. The second pass (rows 2 to
		// 4) expands Report to reach 9 rows, and the third pass finds no change and stops.
		if(tree.getRowCount()!=rowCount){
			expandAllNodes(tree, rowCount, tree.getRowCount());
		}
	}
	/**
	 * Tree node whose label is its key; the constructor taking a ReportResource builds the hidden
	 * root with all its folders, and the other builds one folder or leaf.
	 */
	class ParameterKeysBrowserNode extends DefaultMutableTreeNode {
		String key;
		public ParameterKeysBrowserNode(ReportResource reportResource) {
			key = "";
			List<ReportParameter> parameters = reportResource.getDataConfig().getParameters();
			// A null or empty parameter list adds no Parameters folder, so no childless folder
			// appears that would count as a leaf a double-click could deliver.
			if (parameters != null && parameters.size() > 0 ) {
				ParameterKeysBrowserNode parametersFolder = new ParameterKeysBrowserNode("Parameters");
				for(ReportParameter parameter:parameters) {
					parametersFolder.add(new ParameterKeysBrowserNode(parameter.getName()));
				}
				this.add(parametersFolder);
			}
			ParameterKeysBrowserNode builtinFolder = new ParameterKeysBrowserNode("Report");
			builtinFolder.add(new ParameterKeysBrowserNode("Name"));
			builtinFolder.add(new ParameterKeysBrowserNode("Path"));
			builtinFolder.add(new ParameterKeysBrowserNode("Gateway"));
			builtinFolder.add(new ParameterKeysBrowserNode("Timestamp"));
			this.add(builtinFolder);
		}
		public ParameterKeysBrowserNode(String key) {
			this.key = key;
		}
		@Override
		public String toString() {
			return key;
		}
		// Built-in keys under the "Report" folder are prefixed with it.
		public String toDataKey() {
			// Only direct children of a node labelled "Report" are prefixed: "Timestamp" there
			// gives "Report.Timestamp", while a parameter "StartDate" stays "StartDate", and the
			// Report folder itself, under the blank root, stays "Report".
			if (this.parent != null && ((ParameterKeysBrowserNode)this.parent).toString().equals("Report")) {
				return "Report." + key;
			}
			return key;
		}
	}
}

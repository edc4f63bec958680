/*
 * Builds the designer inspector panel for editing a table group: a tree of the group's tables,
 * toolbar buttons that add, remove, reorder, nest and un-nest tables, a data key field and two
 * page-break checkboxes. The factory wraps the selected shape in a panel that mirrors the group's
 * table hierarchy as `TableGroupTreeNode`s. Every edit first changes the `RMTableGroup` model
 * through its main table, then changes the Swing tree to match. Selecting a tree node makes its
 * table the group's main table and refreshes the field, checkboxes and buttons, so all later edits
 * act on that table.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTableGroup;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TableGroupShapeConfigFactory implements ShapeConfigFactory
{
		/**
		 * Builds a fresh panel for each call; the panel constructor throws
		 * `IllegalArgumentException` when the shape is not an `RMTableGroup`.
		 */
		public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
			return new TableGroupShapeConfigPanel(editor, shape);
		}
	
		/**
		 * Keeps the group model and the tree in step by hand: every handler mutates the group
		 * through its main table, then moves, inserts or removes the matching tree node.
		 */
		public static class TableGroupShapeConfigPanel extends ShapeConfigPanel
		{
			/**
			 * The edited group; each handler reads the currently selected table from it through
			 * `getMainTable()`.
			 */
			private final RMTableGroup tableGroup;
			private final JTree tree;
			/**
			 * Its root holds a null table and is hidden, so the visible top rows are the nodes
			 * built from `getChildTables(null)`.
			 */
			private final DefaultTreeModel model;

			private final JButton addButton;
			private final JButton removeButton;
			private final JButton upButton;
			private final JButton downButton;
			private final JButton leftButton;
			private final JButton rightButton;
			private final JButton ungroupButton;
			
			private final JTextField keyTextField = new JTextField(15);
			private final ValidatedTextField keyTextValidator; 
			/**
			 * Data key that the selected table had before the current edit, captured on each
			 * selection; `updateSelectedTableKey` passes it to `setTitleForChild` as the old
			 * title.
			 */
			private String keyBeforeEdit;
			private final SelfDescribingCheckBox newPageCheckbox = new SelfDescribingCheckBox(true);
			private final SelfDescribingCheckBox newPageRowCheckbox = new SelfDescribingCheckBox(true);
			
			private final LoggerEx log;
			
			public TableGroupShapeConfigPanel(ReportingResourceEditor editor, RMShape shape)
			{
				super(new BorderLayout());
				this.log = LogUtil.getLogger("reporting.Designer.TableGroupCustomizer");
		        
				// Rejects any other shape type up front, because every handler depends on
				// `tableGroup`.
				if (shape instanceof RMTableGroup) {
				    tableGroup = (RMTableGroup)shape;
				} 
				else {
				    tableGroup = null;
				    throw new IllegalArgumentException("TableGroup Config Panel called with no TableGroup selected.");
				}

				// Building the root node recursively builds the whole subtree from the group's
				// current tables.
				model = new DefaultTreeModel(new TableGroupTreeNode(null));
				tree = new JTree(model);
				tree.setRootVisible(false);

				TreeSelectionModel selectionModel = tree.getSelectionModel();
				selectionModel.addTreeSelectionListener(new TableGroupNodeSelectionListener());
				// Single selection keeps one tree node in step with the group's single main table.
				selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

				DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)tree.getCellRenderer();
				renderer.setLeafIcon(null);
				renderer.setOpenIcon(null);
				renderer.setClosedIcon(null);

				// Expands every level so nested tables are visible from the start.
				expandAllNodes(tree, 0, tree.getRowCount());
					
				JScrollPane scrollPane = new JScrollPane(tree);

				// Shows the add-child and add-peer choices as a popup directly below the clicked
				// button.
				addButton = new JideToolbarButton(new BaseAction("reporting.Inspector.TableGroup.Add",
                        JideToolbarButton.ADD_ICON) {
					@Override
                    public void actionPerformed(ActionEvent e) {
						JComponent c = (JComponent)e.getSource();
						JPopupMenu menu = new NewPopupMenu();
	    	                menu.show(c, 0, c.getHeight());
					}
				});

				removeButton = new JideToolbarButton(new BaseAction("reporting.Inspector.TableGroup.Remove",
                        JideToolbarButton.DELETE_ICON) {
					@Override
                    public void actionPerformed(ActionEvent e) {
	    				doDelete();
					}
				});


				upButton = new JideToolbarButton(new BaseAction("reporting.Inspector.TableGroup.MoveUp",
                        JideToolbarButton.MOVE_UP_ICON) {
					@Override
                    public void actionPerformed(ActionEvent e) {
						doMoveUp();
    	                
					}
				});
				
				downButton = new JideToolbarButton(new BaseAction("reporting.Inspector.TableGroup.MoveDown",
                        JideToolbarButton.MOVE_DOWN_ICON) {
					@Override
                    public void actionPerformed(ActionEvent e) {
						doMoveDown();
					}
				});

				leftButton = new JideToolbarButton(new BaseAction("reporting.Inspector.TableGroup.MoveLeft", 
                        JideToolbarButton.MOVE_LEFT_ICON) {
					@Override
                    public void actionPerformed(ActionEvent e) {
						doMoveLeft();
					}
				});
				
				rightButton = new JideToolbarButton(new BaseAction("reporting.Inspector.TableGroup.MoveRight", 
                        JideToolbarButton.MOVE_RIGHT_ICON) {
					@Override
                    public void actionPerformed(ActionEvent e) {
						doMoveRight();
					}
				});

				ungroupButton = new JideToolbarButton(new BaseAction("reporting.Inspector.TableGroup.Ungroup", 
                    IgnitionLookAndFeel.StatusIcons.ErrorIcon) {
					@Override
                    public void actionPerformed(ActionEvent e) {
						ungroup();
					}
				});
				
				// Each keystroke writes the field's text into the main table's data key and
				// refreshes the node label, so edits apply without `commitEdit` doing anything.
				keyTextField.getDocument().addDocumentListener(new DocumentListener() {
					public void insertUpdate(DocumentEvent e) {
						updateTableDatakey();
					}
					public void removeUpdate(DocumentEvent e) {
						updateTableDatakey();
					}
					public void changedUpdate(DocumentEvent e) {
						updateTableDatakey();
					}
				});
				
				// Lets a data key be dropped onto the field; the handler keeps only the last
				// dotted part of the dropped text.
				keyTextField.setTransferHandler(new DataKeyTransferHandler());
				// Marks the field invalid when it is blank or when `RMKey.isKey` rejects the text;
				// returning null signals a valid key.
				keyTextValidator = new ValidatedTextField(keyTextField)
				{
					@Override
	                protected String validate(String textValue) {
    	                if( StringUtils.isNotBlank(textValue) ) {
			                if( RMKey.isKey(textValue) ) {
			                    return null;
			                } 
			                return BundleUtil.i18n("reporting.Data.InvalidKey"); 
		                }
		                return BundleUtil.i18n("reporting.Inspector.TableGroup.Key.NotBlank");
	                }
				};
				
    			newPageCheckbox.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Group.NewPage.Tooltip"));
			    // Clicking writes the checkbox state straight into the main table's starting page
			    // break.
			    newPageCheckbox.addActionListener(new ActionListener() {
			    	public void actionPerformed(ActionEvent e) {
			    		updateTableNewPageStart();
			    	}
		        });
    			
			    newPageRowCheckbox.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Group.RowPageBreak.Tooltip"));
		    	// Clicking writes the row page break into the main table and, when checked, into
		    	// all its ancestor tables.
		    	newPageRowCheckbox.addActionListener(new ActionListener() {
		    		public void actionPerformed(ActionEvent e) {
		    			updateTableRowNewPageStart();
		    		}
		    	});
			    
				// initialize the button state and tree selection.
				tree.setSelectionRow(0);

				ScrollablePanel scroll = new ScrollablePanel(new MigLayout("ins 2"));
				scroll.setScrollableTracksViewportWidth(true);
				scroll.setScrollableBlockIncrement(20);
				
				// The tree spans seven rows so the button column sits beside it, and it takes up
				// any spare width.
				scroll.add(scrollPane, "gapleft 6px, gaptop 6px, pushx, grow, spany 7");
				scroll.add(addButton, "gaptop 8px, sgx w, wrap 0");
				scroll.add(removeButton, "sg w, wrap 0");
				scroll.add(upButton, "sg w, wrap 0");
				scroll.add(downButton, "sg w, wrap 0");
				scroll.add(leftButton, "sg w, wrap 0");
				// `pushy` on this last move button takes the spare height, pushing the ungroup
				// button to the bottom.
				scroll.add(rightButton, "sg w, wrap 0, pushy, ay 0%");				
				scroll.add(ungroupButton, "sg w, gapright 4px, bottom, left, wrap");
				
				JPanel lowerPanel = new JPanel(new MigLayout("ins 0"));
				JPanel lowerLeftPanel = new JPanel(new MigLayout("ins 0"));
				JPanel lowerRightPanel = new JPanel(new MigLayout("ins 0"));

				lowerLeftPanel.add(HeaderLabel.forKey("reporting.Inspector.TableGroup.Key"), "wrap");
				lowerRightPanel.add(HeaderLabel.forKey("reporting.Inspector.TableGroup.NewPage"), "gapbefore 5px");
				lowerLeftPanel.add(keyTextValidator, "gapleft 2px, gapbottom 4px, gapafter 4px, wrap");
				lowerRightPanel.add(newPageCheckbox, "wrap");
				lowerRightPanel.add(HeaderLabel.forKey("reporting.Inspector.TableGroup.NewPageRow"), "gapbefore 5px");
				lowerRightPanel.add(newPageRowCheckbox);

				lowerPanel.add(lowerLeftPanel, "w 100::");
				lowerPanel.add(lowerRightPanel);
				scroll.add(lowerPanel, "spanx 2, gapleft 6px");
				
				JScrollPane jsp = new JScrollPane(scroll);
				jsp.setBorder(null);
				// use the panel background color for the viewport
				jsp.getViewport().setBackground(UIManager.getColor("Panel.background"));
    			add(jsp, BorderLayout.CENTER);
				
    			// Pressing Enter runs the fuller key update, which also renames the table's
    			// details and child title.
    			keyTextField.addActionListener(new ActionListener() {
				    public void actionPerformed(ActionEvent e) {
				    	updateSelectedTableKey();
				    }
			    });
			}

			/**
			 * Applies a confirmed key to the selected node's table: it sets the key, adds details
			 * under the new key, retitles the child from `keyBeforeEdit`, then stores the new key
			 * as the old one for the next edit.
			 */
			private void updateSelectedTableKey() {
				Object treeSelection = tree.getLastSelectedPathComponent();
				if (treeSelection instanceof TableGroupTreeNode)
				{
					RMTable table = ((TableGroupTreeNode)treeSelection).getTable();
					if( table != null ) {
						String oldKey = keyBeforeEdit;
						String newKey = keyTextField.getText();
						
						// Empty text is ignored, leaving the table's details and title as they
						// were.
						if (!TypeUtilities.isNullOrEmpty(newKey)) {

							table.setDatasetKey(keyTextField.getText());
							table.addDetails(keyTextField.getText());
							table.setTitleForChild(oldKey, keyTextField.getText());
							keyBeforeEdit = newKey;
							table.repaint();
						}
					}
				}
				
			}
			
			/**
			 * Breaks the group apart by moving its first child table into the group's own parent,
			 * giving the table the group's frame and selecting it in the main editor.
			 */
			private void ungroup() {			    
				List<RMTable> childTables = tableGroup.getChildTables();
				if (childTables != null) {
				    RMTable table = childTables.get(0);	
					tableGroup.getParent().addChild(table);				
					table.setFrame(tableGroup.getFrame());
					
					// remove the tableGroup
					if (tableGroup.getChildCount() == 0)
					{
						// The group shape is removed from its parent only when this leaves it with
						// no children, under an undo title.
						tableGroup.undoerSetUndoTitle("Destroy TableGroup");
						tableGroup.getParent().removeChild(tableGroup);
					}

	                RMEditor.getMainEditor().setSelectedShape(table);
					table.repaint();
				}				
			}
			
			/**
			 * Removes the selected table from the model, then removes its node and selects the
			 * parent node, or the first row when the parent is the hidden root.
			 */
			private void doDelete() {
    			tableGroup.removeTable(tableGroup.getMainTable());

    			TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
    			if (selectedNode != null)
    			{
    				TableGroupTreeNode parentNode = (TableGroupTreeNode)selectedNode.getParent();
    				if (parentNode != null)
    				{
    					// Removing through the model fires the node-removed event, so the JTree
    					// updates its rows.
    					model.removeNodeFromParent(selectedNode);
    	    			expandAllNodes(tree, 0, tree.getRowCount());

    					// set selection to the parent node
    					if (!parentNode.equals(model.getRoot())) {
    					    tree.setSelectionPath(new TreePath(parentNode.getPath()));	    
    					}
    					else {
    						// The parent is the hidden root here, so the first visible row is
    						// selected instead; that fires the selection listener, which sets a
    						// new main table.
    						tree.setSelectionRow(0);
    					}
    				}
    				else
    				{
    					log.warnf("Error encountered in deleting table %s from tablegroup.", 
    							selectedNode.getTable().getDatasetKey());
    					
    					// A selected node with no parent can only be the root, so the tree is
    					// rebuilt from the group rather than edited.
    					model.setRoot(new TableGroupTreeNode(null));
    	    			expandAllNodes(tree, 0, tree.getRowCount());
	    			
    					// select the first row
    					tree.setSelectionRow(0);
    				}

    			}
			}
			
			/**
			 * Moves the selected table one place earlier among its peers, in the model and then in
			 * the tree.
			 */
			private void doMoveUp() {
				// Example: the third of three peers, at index 2, moves to index 1; in the tree the
				// node is removed and reinserted at `index-1`.
				tableGroup.moveTable(tableGroup.getMainTable(), -1);

    			TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
    			if (selectedNode != null)
    			{
    				TableGroupTreeNode parentNode = (TableGroupTreeNode)selectedNode.getParent();
    				if (parentNode != null)
    				{
    	                int index = parentNode.getIndex(selectedNode);
    	                // A node already at index 0 stays put in the tree.
    	                if (index > 0)
    	                {
        					model.removeNodeFromParent(selectedNode);
        			        model.insertNodeInto(selectedNode, parentNode, index-1);
        			        tree.setSelectionPath(new TreePath(selectedNode.getPath()));	    
    	                }
    				}
    			}
    			
    			// expand it all again
    			expandAllNodes(tree, 0, tree.getRowCount());
    			// Position changed, so the up, down, left and right availability is recomputed.
    			updateButtonsEnabled();
			}
			
			/**
			 * Moves the selected table one place later among its peers, mirroring the model move
			 * in the tree.
			 */
			private void doMoveDown() {
				tableGroup.moveTable(tableGroup.getMainTable(), 1);
				
    			TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
    			if (selectedNode != null)
    			{
    				TableGroupTreeNode parentNode = (TableGroupTreeNode)selectedNode.getParent();
    				if (parentNode != null)
    				{
    	                int index = parentNode.getIndex(selectedNode);
    	                // Example: with three children, index 1 moves to 2, while index 2 is
    	                // already last and stays put.
    	                if (index >= 0 && index < parentNode.getChildCount() - 1)
    	                {
        					model.removeNodeFromParent(selectedNode);
        			        model.insertNodeInto(selectedNode, parentNode, index+1);
        			        tree.setSelectionPath(new TreePath(selectedNode.getPath()));	    
    	                }
    				}
    			}
    			
				// expand it all again
    			expandAllNodes(tree, 0, tree.getRowCount());
    			updateButtonsEnabled();
			}
			
			/**
			 * Lifts the selected table one nesting level, making it a peer of its former parent
			 * placed directly after that parent.
			 */
			private void doMoveLeft() {
				RMTable mainTable = tableGroup.getMainTable();
				RMTable parentTable = tableGroup.getParentTable(mainTable);
				RMTable grandparentTable = tableGroup.getParentTable(parentTable);	
				int parentIndex = tableGroup.indexOf(parentTable);	

				// `grandparentTable` is null when the parent is top-level; that call then receives
				// a null parent.
				tableGroup.makeTableChildOfTable(mainTable, grandparentTable);

				// move the table directly below its former parent
				int mainIndex = tableGroup.indexOf(mainTable);
				if (mainIndex > parentIndex + 1) {
				    //[ Main.Parent [ Main ] ] ->move main up one-> [ Main.Parent [ ] Main ]
    			    int diff =  1 - (mainIndex - parentIndex);
    			    // Example: parentIndex 2 and mainIndex 5 give diff 1 - (5 - 2) = -2, moving
    			    // the table back to index 3, right after its former parent.
    			    tableGroup.moveTable(mainTable, diff);
				}

				TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
    			if (selectedNode != null)
    			{
    				TableGroupTreeNode parentNode = (TableGroupTreeNode)selectedNode.getParent();
    				if (parentNode != null)
    				{
    					// For a top-level table the parent is the hidden root, whose parent is
    					// null, so the tree is left unchanged; the left button is disabled in that
    					// case anyway.
    					TableGroupTreeNode grandparentNode = (TableGroupTreeNode)parentNode.getParent();    					
    					if (grandparentNode != null)
    					{
        					model.removeNodeFromParent(selectedNode);
        			        // Inserting at the parent's index plus one matches the model's
        			        // placement right after the former parent.
        			        model.insertNodeInto(selectedNode, grandparentNode, grandparentNode.getIndex(parentNode)+1);
        			        tree.setSelectionPath(new TreePath(selectedNode.getPath()));	    
    					}
    				}
    			}
				
				// expand it all again
    			expandAllNodes(tree, 0, tree.getRowCount());
    			updateButtonsEnabled();
			}

			/**
			 * Nests the selected table as the last child of its previous peer, which the right
			 * button requires to exist.
			 */
			private void doMoveRight() {
				RMTable mainTable = tableGroup.getMainTable();
				RMTable tableBefore = tableGroup.getPeerTablePrevious(mainTable);
				tableGroup.makeTableChildOfTable(mainTable, tableBefore);
				
    			TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
    			if (selectedNode != null)
    			{
    				TableGroupTreeNode parentNode = (TableGroupTreeNode)selectedNode.getParent();
    				if (parentNode != null)
    				{
    	                int index = parentNode.getIndex(selectedNode);
    	                if (index > 0)
    	                {
    	                	TableGroupTreeNode siblingNode = (TableGroupTreeNode)parentNode.getChildAt(index - 1);
        					model.removeNodeFromParent(selectedNode);
        			        // Appending at `getChildCount()` places the node after the sibling's
        			        // existing children.
        			        model.insertNodeInto(selectedNode, siblingNode, siblingNode.getChildCount());
        			        tree.setSelectionPath(new TreePath(selectedNode.getPath()));	    
    	                }
    				}
    			}
    			
				// expand it all again
    			expandAllNodes(tree, 0, tree.getRowCount());
    			updateButtonsEnabled();
			}

			@Override
			public void commitEdit() {
				// we've already updated the Textfields and pushed them into
				// the tables so we don't need to do anything here.
			}
			
			@Override
			public String getTitleKey() {
				return "reporting.Inspector.Config.TableGroupShape";
			}

			/**
			 * Expanding a row adds its children as new rows, so after the first pass any rows
			 * beyond the original count are expanded by recursion until the row count stops
			 * growing.
			 */
			private void expandAllNodes(JTree tree, int startingIndex, int rowCount){
			    for(int i=startingIndex;i<rowCount;++i){
			        tree.expandRow(i);
			    }
			    
			    // Example: 2 rows where row 0 has 3 children become 5 rows, so a second pass
			    // covers rows 2 to 4.
			    if(tree.getRowCount()!=rowCount){
			        expandAllNodes(tree, rowCount, tree.getRowCount());
			    }
			}
			
			/**
			 * Shows the selected node's table key in the field, or an empty string when no table
			 * is selected.
			 */
			private void updateKeyTextField() {
				String newKeyValue = "";
    			TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
    			if( selectedNode != null ) {
    				RMTable rmTable = selectedNode.getTable();
    				if( rmTable != null ) {
    					newKeyValue =rmTable.getDatasetKey(); 
    				}
    			}
    			// Set before `setText`, because `setText` fires the document listener, which
    			// writes the text into the main table's key.
    			keyBeforeEdit = newKeyValue;
    			keyTextField.setText(newKeyValue);
			}

			/**
			 * Runs on every document change; it writes to the main table, which the selection
			 * listener has already switched to the node being shown.
			 */
			private void updateTableDatakey() {
			    RMTable mainTable = tableGroup.getMainTable();
			    mainTable.setDatasetKey(keyTextField.getText());
    			TableGroupTreeNode node = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
		        // Refreshes the node's label, which `toString` builds from the data key.
		        model.nodeChanged(node);
			}
			
			/**
			 * Shows whether the selected table starts a new page; the option stays enabled only
			 * for tables without a parent table.
			 */
			private void updateNewPageCheckBox() {
    			boolean startNewPage = false;
    			TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
    			if( selectedNode != null ) {
    				RMTable rmTable = selectedNode.getTable();
    				if( rmTable != null ) {
						startNewPage = rmTable.getStartingPageBreak();
						
						// Nested tables get the disabled tooltip and appear unchecked whatever
						// their stored value.
						if (tableGroup.getParentTable(rmTable) == null) {
			    			newPageCheckbox.setEnabled(true);
			    			newPageCheckbox.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Group.NewPage.Tooltip"));
			    		}
			    		else {
			    			newPageCheckbox.setEnabled(false);
			    			newPageCheckbox.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Group.NewPageDisabled.Tooltip"));
			    			startNewPage = false;
			    		}
    				}
    			}
    			newPageCheckbox.setSelected(startNewPage);
			}
			
			/**
			 * Shows the row page break of the selected table; when any direct child table has one,
			 * it is shown checked and locked.
			 */
			private void updateNewPageRowCheckBox() {
				boolean startNewPage = false;
				TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
				if( selectedNode != null ) {
					RMTable rmTable = selectedNode.getTable();
				
					if( rmTable != null ) {
						//checking if tablegroup contains children tables that specify page breaks.
						startNewPage = rmTable.getStartingRowPageBreak();
						int childCount = tableGroup.getChildTableCount(rmTable);
						// Example: if the second of two child tables has a row page break, the
						// checkbox is checked, disabled and given the disabled tooltip.
						if (childCount > 0) {						
							newPageRowCheckbox.setEnabled(true);
							newPageRowCheckbox.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Group.RowPageBreak.Tooltip"));
							for (int i = 0; i < childCount; i++) {
								if (tableGroup.getChildTable(rmTable, i).getStartingRowPageBreak()) {
									startNewPage = true;
									newPageRowCheckbox.setEnabled(false);
									newPageRowCheckbox.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Group.RowPageBreakDisabled.Tooltip"));
								}
							}
						} else {
							//row page break of selected table. 
							startNewPage = rmTable.getStartingRowPageBreak();
							
							newPageRowCheckbox.setEnabled(true);
							newPageRowCheckbox.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Group.RowPageBreak.Tooltip"));
						}
					}
				}
				newPageRowCheckbox.setSelected(startNewPage);
				// Pushes a checked state up to the ancestors so they match.
				checkParentTables();
			}
			
			/**
			 * The main table is the selected node's table, set by the selection listener.
			 */
			private void updateTableNewPageStart() {
				RMTable mainTable = tableGroup.getMainTable();
				mainTable.setStartingPageBreak(newPageCheckbox.isSelected());
			}
			
			private void updateTableRowNewPageStart() {
				RMTable selectedTable = tableGroup.getMainTable();
				selectedTable.setStartingRowPageBreak(newPageRowCheckbox.isSelected());	
				checkParentTables();
			}

			/**
			 * When the row page break is checked, sets it on every ancestor of the main table;
			 * unchecking never clears the ancestors.
			 */
			private void checkParentTables () {
				if (newPageRowCheckbox.isSelected()) {
					RMTable selectedTable = tableGroup.getMainTable();
					
					// if table is not the parent, make the table parent PageBreakRow be the same.					
					while (tableGroup.getParentTable(selectedTable) != null) {
						// Example: for table C under B under A, checking C sets B and then A, and
						// the loop ends when A has no parent table.
						tableGroup.getParentTable(selectedTable).setStartingRowPageBreak(newPageRowCheckbox.isSelected());
						selectedTable = tableGroup.getParentTable(selectedTable);
					}
				}
			}
			
			/**
			 * Enables each button only when its move can apply to the main table.
			 */
			private void updateButtonsEnabled() {
				RMTable selectedTable = tableGroup.getMainTable();
				
				RMTable parentTable = tableGroup.getParentTable(selectedTable);
				// A top-level table with no peers cannot be removed, so at least one table always
				// stays in the group.
				removeButton.setEnabled(parentTable != null || tableGroup.getPeerTables(selectedTable).size() > 1);

    			log.debugf("Updating buttons enabled: getPeerTablePrevious returns %s", 
    					tableGroup.getPeerTablePrevious(selectedTable) == null ? "null" : "not null");
    			
    			log.debugf("Updating buttons enabled: getPeerTableNext returns %s", 
    					tableGroup.getPeerTableNext(selectedTable) == null ? "null" : "not null");
    			
				upButton.setEnabled(tableGroup.getPeerTablePrevious(selectedTable) != null);
				downButton.setEnabled(tableGroup.getPeerTableNext(selectedTable) != null);
				rightButton.setEnabled(tableGroup.getPeerTablePrevious(selectedTable) != null);  // a previous peer can become the new parent
				leftButton.setEnabled(parentTable != null);
			}
			
			/**
			 * The new table takes the group's width and height and the given data key.
			 */
			@Nonnull
			protected RMTable getNewTableForGroup(@Nonnull String datakey) {
				RMTable table = new RMTable(datakey);
				table.setSize(tableGroup.getWidth(), tableGroup.getHeight());
				return table;
			}
			
	        /**
	         * Makes the newly selected node's table the group's main table before refreshing the
	         * controls, because those refreshes and every later action read `getMainTable()`.
	         */
	        private class TableGroupNodeSelectionListener implements TreeSelectionListener
	        {
				public void valueChanged(TreeSelectionEvent e) {
	    			TableGroupTreeNode node = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
	    			if (node != null)
	    			{
	    				tableGroup.setMainTable(node.getTable());
	    				updateKeyTextField();
	    				updateNewPageCheckBox();
	    				updateNewPageRowCheckBox();
	    				updateButtonsEnabled();
	    			}
				}
	        }

	        
			/**
			 * Tree node that holds one table; a null table marks the hidden root.
			 */
			private class TableGroupTreeNode extends DefaultMutableTreeNode
			{
				RMTable rmTable;
				
				/**
				 * Creates child nodes recursively from the group's child tables of `rmTable`, so
				 * one call on the root builds the whole tree.
				 */
				public TableGroupTreeNode(RMTable rmTable) {	
			        this.rmTable = rmTable;
			        
					List<RMTable> childTables = tableGroup.getChildTables(rmTable);
			        if (childTables != null)
			        {
				        for(RMTable childTable : childTables) {
				        	add(new TableGroupTreeNode(childTable));
				        }
			        }
				}
				
				/**
				 * Clears the current children and recreates them from the group's child tables of
				 * this node's table.
				 */
				public void updateChildren() {
					List<RMTable> childTables = tableGroup.getChildTables(rmTable);
			        if (children != null)
			        {
			        	children.clear();
			        }
					
					if (childTables != null)
			        {
						for(RMTable childTable : childTables) {
				        	add(new TableGroupTreeNode(childTable));
				        }	
			        }
				}
				
				/**
				 * Labels the node with its data key, with a localized missing-key message when the
				 * key is blank, and `root` for the null root.
				 */
				@Override
				public String toString() {
					if (rmTable != null) {
					    String name = rmTable.getDatasetKey();
					    if (StringUtils.isNotBlank(name)) {
					        return name;
					    }
					    return BundleUtil.i18n("reporting.Inspector.TableGroup.MissingDataKey");
					}
					return "root";
				}
				
				public RMTable getTable() {
					return rmTable;
				}
			}

			/**
			 * Popup offered by the add button, with one action that nests a new table and one that
			 * adds a peer.
			 */
			private class NewPopupMenu extends JPopupMenu
			{
	            public NewPopupMenu()
				{
					// The action fields are already set here, because field initializers run
					// before the rest of the constructor body.
					add(addChild);
					add(addPeer);
				}

				private Action addChild = new AbstractAction(
						BundleUtil.i18n("reporting.Inspector.TableGroup.AddChild"))
				{
					// Creates a table with the default key, adds it under the main table, then
					// inserts and selects its node under the selected node.
					public void actionPerformed(ActionEvent e) {
							// create a new table
					    	RMTable childTable = getNewTableForGroup(
									BundleUtil.i18n("reporting.Inspector.TableGroup.Key.Default"));
					    	
					    	// tell the tableGroup to add this here
					    	RMTable selectedTable = tableGroup.getMainTable();
					    	tableGroup.addChildTable(childTable, selectedTable);
					    	
					    	// get the tree to update with it
					    	TableGroupTreeNode parentNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();
				            TableGroupTreeNode childNode = new TableGroupTreeNode(childTable);
					    	if (parentNode != null)
					    	{
					    		parentNode.add(childNode);
					    		// The insert index comes from `tableGroup.indexOf` for the new
					    		// table.
					    		model.insertNodeInto(childNode, parentNode, tableGroup.indexOf(childTable));
					    		expandAllNodes(tree, 0, tree.getRowCount());	
					    		tree.setSelectionPath(new TreePath(childNode.getPath()));
					    	}
					}
				};
				
				private Action addPeer = new AbstractAction(
						BundleUtil.i18n("reporting.Inspector.TableGroup.AddPeer"))
				{
					// Creates a table with the default key, adds it beside the main table, then
					// inserts and selects its node beside the selected node.
					public void actionPerformed(ActionEvent e) {
						    // create a new table
					    	RMTable peerTable = getNewTableForGroup(
					    			BundleUtil.i18n("reporting.Inspector.TableGroup.Key.Default"));
					    	
					    	// tell the tableGroup to add this here
					    	RMTable selectedTable = tableGroup.getMainTable();
					    	tableGroup.addPeerTable(peerTable, selectedTable);
					    	
					    	// get the tree to update with it
					    	TableGroupTreeNode selectedNode = (TableGroupTreeNode)tree.getLastSelectedPathComponent();		    	
					    	// The selected node's parent is the tree node the new peer's node goes
					    	// under.
					    	TableGroupTreeNode parentNode = (TableGroupTreeNode)selectedNode.getParent();
				            TableGroupTreeNode peerNode = new TableGroupTreeNode(peerTable);
					    	if (parentNode != null)
					    	{
					    		parentNode.add(peerNode);			    		
					    		model.insertNodeInto(peerNode, parentNode, tableGroup.indexOf(peerTable));

					    		// expand it all again
					    		expandAllNodes(tree, 0, tree.getRowCount());	
					    		tree.setSelectionPath(new TreePath(peerNode.getPath()));
					    	}
					}
				};
			}
			
			/**
			 * Accepts only string drops on the key field and turns a dropped key expression into a
			 * single key name.
			 */
			private class DataKeyTransferHandler extends TransferHandler 
			{

				@Override
				public boolean importData(JComponent c, Transferable t) {
					if (canImport(c,t.getTransferDataFlavors())) {
						try {
							JTextField textField = (JTextField)c;
							String dropString = (String)t.getTransferData(DataFlavor.stringFlavor);
							int length = dropString.length();
							
							// Example: `@Orders.Customer.Name@` loses the surrounding `@` marks
							// and becomes `Orders.Customer.Name`.
							if (length > 0 && dropString.charAt(0) == '@' &&
								dropString.charAt(length-1) == '@')
							{
								dropString = dropString.substring(1, length - 1);
							}
							
							// Only the last dotted part is kept, so the example becomes `Name`,
							// and text with no dot is kept whole.
							String[] keyparts = dropString.split("\\.");
							textField.setText(keyparts[keyparts.length - 1]);
							updateSelectedTableKey();
							return true;
						} catch (UnsupportedFlavorException e) {
							LogUtil.getLogger("reporting.Designer").
								debug("Table Group Config datakey only accepts string drops.", e);
							// A drop without string data is logged at debug level and refused.
							return false;
						} catch (IOException e) {
							LogUtil.getLogger("reporting.Designer").info("Dropped data no longer available.");
							// Data that can no longer be read when the drop completes is logged
							// and refused.
							return false;
						}
					}
					return false;
				}

				/**
				 * Decides from the offered flavors alone, so any source that offers plain string
				 * data is accepted.
				 */
				@Override
				public boolean canImport(JComponent c, DataFlavor[] flavors) {
					// only string drops are accepted
					for (DataFlavor flavor : flavors)
					{
						if (DataFlavor.stringFlavor == flavor)
						{
							return true;
						}
					}
					
					return false;
				}				
			}
		}
}

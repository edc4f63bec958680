/*
 * Builds the inspector panel for a report table shape. The factory casts the given shape to
 * RMTable and hands it to TableShapeConfigPanel. That panel edits the table's dataset key and its
 * list of groupings, and for the selected grouping its header, details and summary rows, its page
 * break and its sort mode; it can also wrap the table in an RMTableGroup. Selecting a row in the
 * grouping list drives the controls below it: the selection listener copies the chosen RMGrouping
 * into them while the shared selectingRMGrouping flag is set, so the listeners that write back to
 * the grouping ignore those programmatic changes. Checkbox, page-break and basic-sort edits reach
 * the model at once, but the None/Sort/Top N choice and the Top N fields are written only when
 * SortPanel.init is next called. Property listeners on the table and its grouper keep the panel
 * current, and teardown removes them.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.DataKeyPopup;
import com.garvozo.rm.base.RMGrouping;
import com.garvozo.rm.base.RMSort;
import com.garvozo.rm.base.RMTopNSort;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTableGroup;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Each call builds a new TableShapeConfigPanel; the shape must be an RMTable, because the panel
 * constructor casts it without a check.
 */
public class TableShapeConfigFactory implements ShapeConfigFactory {
    public TableShapeConfigFactory() {
    }

    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        return new TableShapeConfigPanel(editor, shape);
    }

    /**
     * Inspector panel for one RMTable, built once per createConfigPanel call and released through
     * teardown.
     */
    public static class TableShapeConfigPanel extends ShapeConfigPanel {
        private final Icon ascendingIcon = VectorIcons.get("sort-ascending");
        private final Icon descendingIcon = VectorIcons.get("sort-descending");
        private final ReportingResourceEditor editor;
        private final RMTable table;
        /**
         * Edits to this field reach the table through dataKeyUpdated, and dataKeyListener copies
         * the table's key back into it.
         */
        private final DataKeyField dataKey;
        private final TableShapeConfigPanel.GroupListModel groupListModel;
        private final JList groupList;
        private final JCheckBox headerRow;
        private final JCheckBox detailsRow;
        private final JCheckBox summaryRow;
        private final JCheckBox pageBreak;
        private final JRadioButton sortNone;
        private final JRadioButton sortBasic;
        private final JRadioButton sortTopN;
        /**
         * Shows the None, Sort or Top N editor for the selected grouping and holds that grouping's
         * not-yet-written sort choice.
         */
        private final SortPanel sortOptionsPanel;
        private final JButton tableGroupButton;
        /**
         * True only while the selection listener is loading a grouping into the controls; the
         * checkbox, page-break and sort-mode listeners skip their writes while it is set, so
         * loading never alters the model.
         */
        private boolean selectingRMGrouping;

        protected TableShapeConfigPanel(ReportingResourceEditor editor, RMShape shape) {
            super(new BorderLayout());
            this.editor = editor;
            this.table = (RMTable)shape;
            this.dataKey = new DataKeyField(editor, shape, this.table.getDatasetKey()) {
                protected void onKeyUpdated(String key) {
                    TableShapeConfigPanel.this.dataKeyUpdated();
                }
            };
            // The listener fires on every table property change, not only key changes, and always
            // overwrites the field with the table's key; dataKeyUpdated detaches it while it
            // writes.
            this.table.addPropertyChangeListener(this.dataKeyListener);
            this.groupListModel = new TableShapeConfigPanel.GroupListModel();
            this.groupList = new JList(this.groupListModel);
            this.groupList.setVisibleRowCount(5);
            // DropMode.ON with the KeyDropHandler lets a data key be dropped onto the list, and
            // each dropped key becomes a new grouping at the top through insertGrouping.
            this.groupList.setDropMode(DropMode.ON);
            this.groupList.setTransferHandler(new KeyDropHandler() {
                protected void keyDropped(JComponent comp, String key) {
                    TableShapeConfigPanel.this.insertGrouping(key);
                }
            });
            JComponent toolbar = JideToolbarButton.newVerticalToolbar(new Action[]{this.groupListModel.addAction, this.groupListModel.removeAction, this.groupListModel.upAction, this.groupListModel.downAction});
            // Index 0 is the add button because addAction comes first in the Action array; the
            // DataKeyPopup given this button supplies the key for a new grouping, since
            // addAction's own body does nothing.
            JButton addButton = (JButton)toolbar.getComponent(0);
            new DataKeyPopup(editor, shape, addButton) {
                protected void onKeySelected(String key) {
                    TableShapeConfigPanel.this.insertGrouping(key);
                }
            };
            this.headerRow = new JCheckBox(BundleUtil.i18n("reporting.Shapes.RMTable.Rows.Header"));
            this.detailsRow = new JCheckBox(BundleUtil.i18n("reporting.Shapes.RMTable.Rows.Details"));
            this.summaryRow = new JCheckBox(BundleUtil.i18n("reporting.Shapes.RMTable.Rows.Summary"));
            // These stay disabled until the selection listener sees a selected grouping.
            this.headerRow.setEnabled(false);
            this.detailsRow.setEnabled(false);
            this.summaryRow.setEnabled(false);
            this.pageBreak = new JCheckBox(BundleUtil.i18n("reporting.Shapes.RMTable.PageBreak"));
            this.pageBreak.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.PageBreak.Tooltip"));
            this.pageBreak.setEnabled(false);
            this.sortNone = new JRadioButton(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.None"));
            this.sortBasic = new JRadioButton(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.Sort"));
            this.sortTopN = new JRadioButton(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.TopN"));
            this.sortNone.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.None.Tooltip"));
            this.sortBasic.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.Sort.Tooltip"));
            this.sortTopN.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.TopN.Tooltip"));
            this.sortNone.setEnabled(false);
            this.sortBasic.setEnabled(false);
            this.sortTopN.setEnabled(false);
            CommonUI.initButtonGroup(new JRadioButton[]{this.sortNone, this.sortBasic, this.sortTopN});
            this.sortOptionsPanel = new TableShapeConfigPanel.SortPanel();
            this.tableGroupButton = new JButton(BundleUtil.i18n("reporting.Shapes.RMTable.MakeTableGroup"));
            this.tableGroupButton.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.MakeTableGroup.Tooltip"));
            this.tableGroupButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    TableShapeConfigPanel.this.handleTableGroupButton();
                }
            });
            // A table that already sits inside an RMTableGroup has nothing to convert, so the
            // button starts hidden.
            if (this.isTableGroup()) {
                this.tableGroupButton.setVisible(false);
            }

            // In these MigLayout constraints a number after wrap is the gap before the next row,
            // and split 3 places the three checkboxes or radio buttons in one cell.
            ScrollablePanel scroll = new ScrollablePanel(new MigLayout());
            scroll.setScrollableTracksViewportWidth(true);
            scroll.setScrollableBlockIncrement(20);
            scroll.add(HeaderLabel.forKey("reporting.Shapes.RMTable.DatasetKey.Name"), "wrap 1");
            scroll.add(this.dataKey, "gapleft 2px, spanx 3, pushx, growx, wrap");
            scroll.add(HeaderLabel.forKey("reporting.Shapes.RMTable.Grouping"), "wrap 1");
            scroll.add(new JScrollPane(this.groupList), "gapleft 2px, pushx, growx, spanx 2");
            scroll.add(toolbar, "ay 0%, gapright 0px, wrap 2");
            scroll.add(HeaderLabel.forKey("reporting.Shapes.RMTable.Rows"), "gapleft 4px, wrap 0");
            scroll.add(this.headerRow, "gapleft 6px, split 3");
            scroll.add(this.detailsRow);
            scroll.add(this.summaryRow, "wrap 1");
            scroll.add(HeaderLabel.forKey("reporting.Shapes.RMTable.Sorting"), "gapleft 4px, wrap 1");
            scroll.add(this.sortNone, "gapleft 6px, split 3");
            scroll.add(this.sortBasic);
            scroll.add(this.sortTopN, "wrap 0");
            scroll.add(this.sortOptionsPanel, "spanx 2, pushx, growx, wrap 0");
            scroll.add(HeaderLabel.forKey("words.options"), "gapleft 4px, wrap 2");
            scroll.add(this.pageBreak, "wrap");
            scroll.add(this.tableGroupButton, "spanx 2, alignx center, gaptop 4px");
            JScrollPane jsp = new JScrollPane(scroll);
            jsp.setBorder(null);
            // The viewport takes the panel background, so any space below the content matches the
            // rest of the inspector.
            jsp.getViewport().setBackground(UIManager.getColor("Panel.background"));
            this.add(jsp, "Center");
            this.groupList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Adjusting events are skipped so the controls are reloaded once per finished
                    // selection, not on every drag step.
                    if (!e.getValueIsAdjusting()) {
                        // Set inside try/finally so an exception while loading cannot leave the
                        // flag on and mute every later edit.
                        TableShapeConfigPanel.this.selectingRMGrouping = true;

                        try {
                            int selected = TableShapeConfigPanel.this.groupList.getSelectedIndex();
                            int total = TableShapeConfigPanel.this.groupListModel.getSize();
                            RMGrouping grouping = selected >= 0 ? TableShapeConfigPanel.this.table.getGrouping(selected) : null;
                            // The last grouping can't be removed, moved or given a page break, and
                            // nothing moves below it. With 3 groupings (indexes 0, 1, 2): remove
                            // is enabled for 0 and 1, up only for 1, down only for 0.
                            TableShapeConfigPanel.this.groupListModel.removeAction.setEnabled(selected >= 0 && selected < total - 1);
                            TableShapeConfigPanel.this.groupListModel.upAction.setEnabled(selected > 0 && selected < total - 1);
                            TableShapeConfigPanel.this.groupListModel.downAction.setEnabled(selected >= 0 && selected < total - 2);
                            TableShapeConfigPanel.this.headerRow.setEnabled(selected >= 0);
                            TableShapeConfigPanel.this.detailsRow.setEnabled(selected >= 0);
                            TableShapeConfigPanel.this.summaryRow.setEnabled(selected >= 0);
                            TableShapeConfigPanel.this.pageBreak.setEnabled(selected >= 0 && selected < total - 1);
                            TableShapeConfigPanel.this.sortNone.setEnabled(selected >= 0);
                            TableShapeConfigPanel.this.sortBasic.setEnabled(selected >= 0);
                            TableShapeConfigPanel.this.sortTopN.setEnabled(selected >= 0);
                            if (grouping != null) {
                                TableShapeConfigPanel.this.headerRow.setSelected(grouping.getHasHeader());
                                TableShapeConfigPanel.this.detailsRow.setSelected(grouping.getHasDetails());
                                TableShapeConfigPanel.this.summaryRow.setSelected(grouping.getHasSummary());
                                // init first writes the pending sort choice into the grouping that
                                // was shown before, then loads this one.
                                TableShapeConfigPanel.this.sortOptionsPanel.init(grouping);
                            } else {
                                TableShapeConfigPanel.this.headerRow.setSelected(false);
                                TableShapeConfigPanel.this.detailsRow.setSelected(false);
                                TableShapeConfigPanel.this.summaryRow.setSelected(false);
                                TableShapeConfigPanel.this.sortOptionsPanel.init(null);
                            }

                            // The checkbox is ticked only when the table's single page-break index
                            // equals the selected row; -1 ticks no row.
                            TableShapeConfigPanel.this.pageBreak.setSelected(selected >= 0 && TableShapeConfigPanel.this.table.getPageBreakGroupIndex() == selected);
                        } finally {
                            TableShapeConfigPanel.this.selectingRMGrouping = false;
                        }

                    }
                }
            });
            this.headerRow.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    TableShapeConfigPanel.this.alterGrouping(new GroupingAlterer() {
                        public void alter(RMGrouping grouping) {
                            // Ticking gives ItemEvent.SELECTED, so ticking sets the flag and
                            // unticking clears it.
                            grouping.setHasHeader(e.getStateChange() == ItemEvent.SELECTED);
                        }
                    });
                }
            });
            // Same pattern as the header checkbox: alterGrouping does nothing during loading or
            // when no grouping is selected.
            this.detailsRow.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    TableShapeConfigPanel.this.alterGrouping(new GroupingAlterer() {
                        public void alter(RMGrouping grouping) {
                            grouping.setHasDetails(e.getStateChange() == ItemEvent.SELECTED);
                        }
                    });
                }
            });
            this.summaryRow.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    TableShapeConfigPanel.this.alterGrouping(new GroupingAlterer() {
                        public void alter(RMGrouping grouping) {
                            grouping.setHasSummary(e.getStateChange() == ItemEvent.SELECTED);
                        }
                    });
                }
            });
            // The table keeps one page-break index, so ticking moves the break to the selected
            // grouping and unticking clears it to -1 whichever grouping held it.
            this.pageBreak.addItemListener((e) -> {
                if (!this.selectingRMGrouping) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        this.table.setPageBreakGroupIndex(this.groupList.getSelectedIndex());
                    } else {
                        this.table.setPageBreakGroupIndex(-1);
                    }
                }

            });
            // Selecting row 0 runs the selection listener, so the first grouping's settings fill
            // and enable the controls when the panel opens.
            Later.select(this.groupList, 0);
        }

        /**
         * Writes the key field into the table. If the new key is not empty, it also adds details
         * for it and calls setTitleForChild with the old and new keys.
         */
        private void dataKeyUpdated() {
            String oldKey = this.table.getDatasetKey();
            // Detached so the table's change events do not push its key back into the field while
            // the key is being replaced.
            this.table.removePropertyChangeListener(this.dataKeyListener);
            // Example: old key at grouping index 1 and new key at index 0 gives two different
            // indexes, so the grouping at index 1 is removed; if either key has no grouping (-1),
            // nothing is removed.
            int oldKeyIndex = this.table.getGrouper().indexOf(oldKey);
            int updatedKeyIndex = this.table.getGrouper().indexOf(this.dataKey.getText());
            // If both the old and new keys already have (different) groupings, the old one is
            // dropped so the table is not left with both.
            if (updatedKeyIndex != -1 && oldKeyIndex != -1 && updatedKeyIndex != oldKeyIndex) {
                this.table.getGrouper().removeGrouping(oldKeyIndex);
            }

            // The key is stored even when empty, but the details, title and repaint steps below
            // run only for a non-empty key.
            this.table.setDatasetKey(this.dataKey.getText());
            if (!TypeUtilities.isNullOrEmpty(this.dataKey.getText())) {
                this.table.setDatasetKey(this.dataKey.getText());
                this.table.addDetails(this.dataKey.getText());
                this.table.setTitleForChild(oldKey, this.dataKey.getText());
                this.table.repaint();
            }

            // Reattached only after all writes, so later outside changes to the key show up in the
            // field again.
            this.table.addPropertyChangeListener(this.dataKeyListener);
        }

        /**
         * Adds a grouping for the key at the top of the list. A key containing a dot first needs
         * the user's confirmation, and a refusal adds nothing.
         */
        private void insertGrouping(String key) {
            boolean continu = true;
            if (key.contains(".")) {
                continu = ErrorUtil.showConfirm(this, BundleUtil.i18n("reporting.Shapes.RMTable.ConfirmNonMemberGrouping"), BundleUtil.i18n("words.confirm"));
            }

            if (continu) {
                // Clearing first runs the selection listener with no selection, so
                // SortPanel.init(null) writes the current sort choice into the grouping that was
                // selected before indexes shift.
                this.groupList.clearSelection();
                this.table.addGroupingKey(key, 0);
                // Row 0 is the grouping just inserted, so selecting it loads the new grouping into
                // the controls.
                Later.select(this.groupList, 0);
            }
        }

        /**
         * Applies an edit to the selected grouping. It does nothing while a grouping is being
         * loaded or when no row is selected.
         */
        private void alterGrouping(GroupingAlterer alterer) {
            if (!this.selectingRMGrouping) {
                int selected = this.groupList.getSelectedIndex();
                RMGrouping grouping = selected >= 0 ? this.table.getGrouping(selected) : null;
                if (grouping != null) {
                    alterer.alter(grouping);
                }

            }
        }

        private boolean isTableGroup() {
            return this.table.getParent() instanceof RMTableGroup;
        }

        /**
         * Wraps the table in a new RMTableGroup within the same parent. If the table is already in
         * one, the button is only hidden.
         */
        private void handleTableGroupButton() {
            RMParentShape parent = this.table.getParent();
            if (parent instanceof RMTableGroup) {
                this.tableGroupButton.setVisible(false);
            } else {
                RMTableGroup tableGroup = new RMTableGroup();
                // The group copies the table's shape properties and takes the table as a peer
                // before the parent swaps them, so the new group is fully set up when it enters
                // the parent.
                tableGroup.copyShape(this.table);
                tableGroup.addPeerTable(this.table);
                tableGroup.undoerSetUndoTitle("Make TableGroup");
                parent.removeChild(this.table);
                parent.addChild(tableGroup);
                // The new group becomes the main editor's selected shape.
                RMEditor.getMainEditor().setSelectedShape(tableGroup);
                this.tableGroupButton.setVisible(false);
            }
        }

        /**
         * Kept as a field so the same instance can be removed in dataKeyUpdated and teardown.
         */
        private PropertyChangeListener dataKeyListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                TableShapeConfigPanel.this.dataKey.setText(TableShapeConfigPanel.this.table.getDatasetKey());
            }
        };

        /**
         * SortPanel.init(null) writes the pending sort choice into the shown grouping; the key
         * field is then stored, and updateFromShape reloads the panel from the model it just
         * wrote.
         */
        public void commitEdit() {
            this.sortOptionsPanel.init(null);
            this.table.setDatasetKey(this.dataKey.getText());
            this.updateFromShape();
        }

        /**
         * Refreshes only the key field and the sort editor. Checkboxes keep their state, and with
         * no selected row the sort editor is left as it is.
         */
        public void updateFromShape() {
            this.dataKey.setText(this.table.getDatasetKey());
            int index = this.groupList.getSelectedIndex();
            if (index >= 0) {
                RMGrouping g = this.table.getGrouping(index);
                this.sortOptionsPanel.init(g);
            }

        }

        /**
         * Removes the listeners on the table and its grouper, which would otherwise keep updating
         * this panel after it is discarded.
         */
        public void teardown() {
            this.table.removePropertyChangeListener(this.dataKeyListener);
            this.groupListModel.uninstallListener();
        }

        public String getTitleKey() {
            return "reporting.Inspector.Config.TableShape";
        }

        /**
         * Swaps one child editor (empty panel, basic sort list or Top N form) to match the sort
         * radio buttons of the outer panel.
         */
        private class SortPanel extends JPanel {
            private final JPanel none;
            private final TableShapeConfigPanel.SortPanel.BasicSortConfig basic;
            private final TableShapeConfigPanel.SortPanel.TopNSortConfig topN;
            /**
             * The grouping shown now; its sort mode is written into it on the next init call,
             * before this field is replaced.
             */
            private RMGrouping grouping;

            SortPanel() {
                super(new BorderLayout());
                this.none = new JPanel();
                this.basic = new TableShapeConfigPanel.SortPanel.BasicSortConfig();
                this.topN = new TableShapeConfigPanel.SortPanel.TopNSortConfig();
                // Only user clicks swap the editor: loading sets the flag and init shows the panel
                // itself. Only SELECTED counts, since the button being unselected also fires a
                // DESELECTED event.
                ItemListener sortOptionListener = new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (!TableShapeConfigPanel.this.selectingRMGrouping && e.getStateChange() == ItemEvent.SELECTED) {
                            if (e.getSource() == TableShapeConfigPanel.this.sortNone) {
                                SortPanel.this.showPanel(SortPanel.this.none);
                            }

                            if (e.getSource() == TableShapeConfigPanel.this.sortBasic) {
                                SortPanel.this.showPanel(SortPanel.this.basic);
                            }

                            if (e.getSource() == TableShapeConfigPanel.this.sortTopN) {
                                SortPanel.this.showPanel(SortPanel.this.topN);
                            }

                        }
                    }
                };
                TableShapeConfigPanel.this.sortNone.addItemListener(sortOptionListener);
                TableShapeConfigPanel.this.sortBasic.addItemListener(sortOptionListener);
                TableShapeConfigPanel.this.sortTopN.addItemListener(sortOptionListener);
            }

            /**
             * Works in two steps. First it writes the radio choice into the previous grouping:
             * None clears both sort kinds, Sort clears only Top N, and Top N stores the form's
             * sort and clears the basic sorts. Then it loads the new grouping, or resets to None
             * for null.
             */
            public void init(RMGrouping grouping) {
                if (this.grouping != null) {
                    // A count of 0 is what the load step reads as no Top N sort.
                    RMTopNSort emptyTopNSort = new RMTopNSort(null, -1, 0, false);
                    if (TableShapeConfigPanel.this.sortNone.isSelected()) {
                        this.grouping.setTopNSort(emptyTopNSort);
                        this.grouping.removeAllSorts();
                    } else if (TableShapeConfigPanel.this.sortBasic.isSelected()) {
                        this.grouping.setTopNSort(emptyTopNSort);
                    } else if (TableShapeConfigPanel.this.sortTopN.isSelected()) {
                        this.grouping.setTopNSort(this.topN.getSort());
                        this.grouping.removeAllSorts();
                    }
                }

                this.grouping = grouping;
                if (grouping != null) {
                    this.topN.init(grouping.getTopNSort());
                    this.basic.init(grouping);
                    // Top N wins when its count is above 0, then basic sorts. Example: Top N count
                    // 0 and two basic sorts selects Sort; count 5 selects Top N whatever the basic
                    // sorts are.
                    if (grouping.getTopNSort() != null && grouping.getTopNSort().getCount() > 0) {
                        TableShapeConfigPanel.this.sortTopN.setSelected(true);
                        this.showPanel(this.topN);
                    } else if (grouping.getSortCount() > 0) {
                        TableShapeConfigPanel.this.sortBasic.setSelected(true);
                        this.showPanel(this.basic);
                    } else {
                        TableShapeConfigPanel.this.sortNone.setSelected(true);
                        this.showPanel(this.none);
                    }
                } else {
                    TableShapeConfigPanel.this.sortNone.setSelected(true);
                    this.showPanel(this.none);
                }

            }

            /**
             * revalidate and repaint are needed because changing the children after layout does
             * not lay out or redraw the panel by itself.
             */
            private void showPanel(JComponent panel) {
                this.removeAll();
                this.add(panel, "Center");
                this.revalidate();
                this.repaint();
            }

            /**
             * Holds a direction of -1 for ascending or 1 for descending; each click switches
             * between the two, starting at -1.
             */
            private class SortDirectionButton extends JideButton {
                private int direction;

                public SortDirectionButton() {
                    super("");
                    this.setFocusable(false);
                    this.setDirection(-1);
                    this.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            SortDirectionButton.this.setDirection(SortDirectionButton.this.direction == -1 ? 1 : -1);
                        }
                    });
                }

                public void setDirection(int direction) {
                    this.direction = direction;
                    // Any value other than -1 shows the descending icon and tooltip.
                    this.setIcon(direction == -1 ? TableShapeConfigPanel.this.ascendingIcon : TableShapeConfigPanel.this.descendingIcon);
                    this.setToolTipText(BundleUtil.i18n(direction == -1 ? "words.ascending" : "words.descending"));
                }

                public int getDirection() {
                    return this.direction;
                }
            }

            /**
             * Form for one Top N sort (key, count, direction, include-others); its values reach
             * the grouping only through getSort in SortPanel.init.
             */
            private class TopNSortConfig extends JPanel {
                private final JTextField keyField = new JTextField();
                private final JSpinner count;
                private final TableShapeConfigPanel.SortPanel.SortDirectionButton sortDirection;
                private final JCheckBox includeOthers;

                TopNSortConfig() {
                    super(new MigLayout("ins 0"));
                    // Starts at 10 and accepts 0 up to Integer.MAX_VALUE in steps of 1; 0 means no
                    // Top N sort to SortPanel.init.
                    this.count = new JSpinner(new SpinnerNumberModel(10, 0, Integer.MAX_VALUE, 1));
                    this.sortDirection = new TableShapeConfigPanel.SortPanel.SortDirectionButton();
                    this.includeOthers = new JCheckBox(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.TopN.IncludeOthers"));
                    // A key dropped on the field goes through setSortKey, the same path as the
                    // picker button.
                    this.keyField.setTransferHandler(new KeyDropHandler() {
                        protected void keyDropped(JComponent comp, String key) {
                            TopNSortConfig.this.setSortKey(key);
                        }
                    });
                    this.keyField.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.Key.Tooltip"));
                    this.includeOthers.setToolTipText(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.TopN.IncludeOthers.Tooltip"));
                    JButton helperButton = new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
                    new DataKeyPopup(TableShapeConfigPanel.this.editor, TableShapeConfigPanel.this.table, helperButton) {
                        protected void onKeySelected(String key) {
                            TopNSortConfig.this.setSortKey(key);
                        }
                    };
                    this.add(new JLabel(BundleUtil.i18n("reporting.Shapes.RMTable.DatasetKey.Name")));
                    this.add(this.keyField, "pushx, growx");
                    this.add(helperButton, "split");
                    this.add(this.sortDirection, "wrap r");
                    this.add(new JLabel(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.TopN.Count")));
                    this.add(this.count, "wmax 55px, spanx 2, split");
                    this.add(this.includeOthers);
                }

                /**
                 * Puts a dropped or picked key in the field; a key containing a dot needs
                 * confirmation first.
                 */
                private void setSortKey(String key) {
                    boolean continu = true;
                    if (key.contains(".")) {
                        continu = ErrorUtil.showConfirm(TableShapeConfigPanel.this, BundleUtil.i18n("reporting.Shapes.RMTable.ConfirmNonMemberSorting"), BundleUtil.i18n("words.confirm"));
                    }

                    if (continu) {
                        String oldKey = this.keyField.getText();
                        this.keyField.setText(key);
                        // The count goes back to 10 only when the field was blank, so choosing a
                        // new key does not undo a count the user already set.
                        if (StringUtils.isBlank(oldKey)) {
                            this.count.setValue(10);
                        }

                    }
                }

                /**
                 * A null key shows as an empty field; the stored order sets the direction button.
                 */
                public void init(RMTopNSort sort) {
                    this.keyField.setText(StringUtils.defaultString(sort.getKey()));
                    this.count.setValue(sort.getCount());
                    this.includeOthers.setSelected(sort.getIncludeOthers());
                    this.sortDirection.setDirection(sort.getOrder());
                }

                public RMTopNSort getSort() {
                    // Builds a new sort from the current form values; the spinner value is read as
                    // a Number.
                    return new RMTopNSort(this.keyField.getText(), this.sortDirection.getDirection(), ((Number)this.count.getValue()).intValue(), this.includeOthers.isSelected());
                }
            }

            /**
             * Edits a grouping's ordered list of basic sorts; every change goes straight into the
             * grouping through GroupingSortListModel.
             */
            private class BasicSortConfig extends JPanel {
                /**
                 * Its model is replaced on every init, so code reaches the current grouping
                 * through model().
                 */
                JList list = new JList();

                BasicSortConfig() {
                    super(new MigLayout("ins 0"));
                    this.list.setVisibleRowCount(4);
                    this.list.setDropMode(DropMode.ON);
                    this.list.setTransferHandler(new KeyDropHandler() {
                        protected void keyDropped(JComponent comp, String key) {
                            BasicSortConfig.this.addSort(key);
                        }
                    });
                    this.add(new JScrollPane(this.list), "push, grow");
                    JComponent toolbar = JideToolbarButton.newVerticalToolbar(new Action[]{this.addAction, this.removeAction, this.upAction, this.downAction});
                    this.add(toolbar, "ay 0%");
                    JButton addButton = (JButton)toolbar.getComponent(0);
                    new DataKeyPopup(TableShapeConfigPanel.this.editor, TableShapeConfigPanel.this.table, addButton) {
                        protected void onKeySelected(String key) {
                            BasicSortConfig.this.addSort(key);
                        }
                    };
                    this.list.setCellRenderer(new DefaultListCellRenderer() {
                        {
                            // LEADING puts the text before the direction icon.
                            this.setHorizontalTextPosition(SwingConstants.LEADING);
                        }

                        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                            RMSort s = (RMSort)value;
                            this.setText(String.format("%d. %s", index + 1, s.getKey()));
                            this.setIcon(s.getOrder() == -1 ? TableShapeConfigPanel.this.ascendingIcon : TableShapeConfigPanel.this.descendingIcon);
                            return this;
                        }
                    });
                    // A popup trigger on a row offers only the opposite of that sort's current
                    // direction.
                    this.list.addMouseListener(new CommonMouseAdapter() {
                        protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                            int index = BasicSortConfig.this.list.locationToIndex(point);
                            if (index >= 0) {
                                TableShapeConfigPanel.SortPanel.BasicSortConfig.GroupingSortListModel listModel = (TableShapeConfigPanel.SortPanel.BasicSortConfig.GroupingSortListModel)BasicSortConfig.this.list.getModel();
                                RMSort sort = listModel.getElementAt(index);
                                JPopupMenu menu = new JPopupMenu();
                                if (sort.getOrder() == -1) {
                                    menu.add(new AbstractAction(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.SortDescending")) {
                                        public void actionPerformed(ActionEvent e) {
                                            listModel.setOrder(index, 1);
                                        }
                                    });
                                } else {
                                    menu.add(new AbstractAction(BundleUtil.i18n("reporting.Shapes.RMTable.Sorting.SortAscending")) {
                                        public void actionPerformed(ActionEvent e) {
                                            listModel.setOrder(index, -1);
                                        }
                                    });
                                }

                                menu.show(BasicSortConfig.this.list, point.x, point.y);
                            }

                        }
                    });
                }

                /**
                 * Appends a sort for the key and selects it; a key containing a dot needs
                 * confirmation first.
                 */
                private void addSort(String key) {
                    boolean continu = true;
                    if (key.contains(".")) {
                        continu = ErrorUtil.showConfirm(TableShapeConfigPanel.this, BundleUtil.i18n("reporting.Shapes.RMTable.ConfirmNonMemberSorting"), BundleUtil.i18n("words.confirm"));
                    }

                    if (continu) {
                        int index = this.model().addSort(key);
                        Later.select(this.list, index);
                    }
                }

                private TableShapeConfigPanel.SortPanel.BasicSortConfig.GroupingSortListModel model() {
                    return (TableShapeConfigPanel.SortPanel.BasicSortConfig.GroupingSortListModel)this.list.getModel();
                }

                /**
                 * Each grouping gets a new model; the actions keep working because they watch the
                 * list's selection model, which is not replaced.
                 */
                public void init(RMGrouping grouping) {
                    this.list.setModel(new TableShapeConfigPanel.SortPanel.BasicSortConfig.GroupingSortListModel(grouping));
                }

                /**
                 * The body is empty; keys come from the DataKeyPopup given this button in the
                 * constructor.
                 */
                Action addAction = new BaseAction("reporting.Shapes.RMTable.Sorting.Basic.AddSort", JideToolbarButton.ADD_ICON) {
                    public void actionPerformed(ActionEvent e) {
                    }
                };
                Action removeAction = new BaseAction("reporting.Shapes.RMTable.Sorting.Basic.RemoveSort", JideToolbarButton.DELETE_ICON) {
                    {
                        this.listenTo(BasicSortConfig.this.list.getSelectionModel());
                    }

                    public void actionPerformed(ActionEvent e) {
                        int index = BasicSortConfig.this.list.getSelectedIndex();
                        if (index >= 0) {
                            BasicSortConfig.this.model().removeSort(index);
                            // The same index is reselected only if a row still exists there.
                            // Example: removing index 2 of 3 leaves size 2, so nothing is
                            // reselected.
                            if (index <= BasicSortConfig.this.model().getSize() - 1) {
                                Later.select(BasicSortConfig.this.list, index);
                            }

                        }
                    }

                    protected boolean evaluateEnabled() {
                        return BasicSortConfig.this.list.getSelectedIndex() >= 0;
                    }
                };
                Action upAction = new BaseAction("reporting.Shapes.RMTable.Sorting.Basic.MoveUp", JideToolbarButton.MOVE_UP_ICON) {
                    {
                        this.listenTo(BasicSortConfig.this.list.getSelectionModel());
                    }

                    public void actionPerformed(ActionEvent e) {
                        int index = BasicSortConfig.this.list.getSelectedIndex();
                        // Row 0 has no row above it, so moving up needs index 1 or more.
                        if (index >= 1) {
                            BasicSortConfig.this.model().moveUp(index);
                            Later.select(BasicSortConfig.this.list, index - 1);
                        }
                    }

                    protected boolean evaluateEnabled() {
                        return BasicSortConfig.this.list.getSelectedIndex() >= 1;
                    }
                };
                Action downAction = new BaseAction("reporting.Shapes.RMTable.Sorting.Basic.MoveDown", JideToolbarButton.MOVE_DOWN_ICON) {
                    {
                        this.listenTo(BasicSortConfig.this.list.getSelectionModel());
                    }

                    public void actionPerformed(ActionEvent e) {
                        int index = BasicSortConfig.this.list.getSelectedIndex();
                        // The last row cannot move down; with 4 sorts only indexes 0 to 2 qualify.
                        if (index >= 0 && index < BasicSortConfig.this.model().getSize() - 1) {
                            BasicSortConfig.this.model().moveDown(index);
                            Later.select(BasicSortConfig.this.list, index + 1);
                        }
                    }

                    protected boolean evaluateEnabled() {
                        int index = BasicSortConfig.this.list.getSelectedIndex();
                        int total = BasicSortConfig.this.list.getModel().getSize();
                        return index >= 0 && index < total - 1;
                    }
                };

                /**
                 * List view of one grouping's sorts; each change is applied to the grouping first
                 * and then announced to the list.
                 */
                private class GroupingSortListModel extends AbstractListModel {
                    final RMGrouping grouping;

                    private GroupingSortListModel(RMGrouping grouping) {
                        this.grouping = grouping;
                    }

                    public void setOrder(int index, int sortOrder) {
                        this.grouping.getSort(index).setOrder(sortOrder);
                        this.fireContentsChanged(this, index, index);
                    }

                    public int getSize() {
                        return this.grouping.getSortCount();
                    }

                    public RMSort getElementAt(int index) {
                        return this.grouping.getSort(index);
                    }

                    /**
                     * Returns the count from before the add; addSort selects that index
                     * afterwards.
                     */
                    public int addSort(String key) {
                        int size = this.getSize();
                        this.grouping.addSort(key);
                        this.fireContentsChanged(this, size, size);
                        return size;
                    }

                    public void removeSort(int index) {
                        this.grouping.removeSort(index);
                        this.fireIntervalRemoved(this, index, index);
                    }

                    /**
                     * index must be at least 1; the changed range covers both swapped rows.
                     */
                    public void moveUp(int index) {
                        this.grouping.moveSort(index, index - 1);
                        this.fireContentsChanged(this, index - 1, index);
                    }

                    public void moveDown(int index) {
                        this.grouping.moveSort(index, index + 1);
                        this.fireContentsChanged(this, index, index + 1);
                    }
                }
            }
        }

        /**
         * List view of the table grouper's keys; it also owns the four toolbar actions, whose
         * enabled states the selection listener sets.
         */
        private class GroupListModel extends AbstractListModel {
            Action addAction;
            Action removeAction;
            Action upAction;
            Action downAction;

            /**
             * Selects a row when run, used to select a moved grouping later.
             */
            private class SelectIndexLater implements Runnable {
                final int index;

                private SelectIndexLater(int index) {
                    this.index = index;
                }

                public void run() {
                    TableShapeConfigPanel.this.groupList.setSelectedIndex(this.index);
                }
            }

            public GroupListModel() {
                // The body is empty; the DataKeyPopup on the first toolbar button adds groupings.
                this.addAction = new BaseAction("reporting.Shapes.RMTable.AddGroup", JideToolbarButton.ADD_ICON) {
                    public void actionPerformed(ActionEvent e) {
                    }
                };
                this.removeAction = new BaseAction("reporting.Shapes.RMTable.RemoveGroup", JideToolbarButton.DELETE_ICON) {
                    {
                        // Disabled until the selection listener enables it for a selected row.
                        this.setEnabled(false);
                    }

                    public void actionPerformed(ActionEvent e) {
                        int selected = TableShapeConfigPanel.this.groupList.getSelectedIndex();
                        // Checked again here: the last grouping is never removed, matching the
                        // enabled rule.
                        if (selected >= 0 && selected < TableShapeConfigPanel.this.groupListModel.getSize() - 1) {
                            // A page break on the grouping being removed is cleared so it does not
                            // stay on that index.
                            if (TableShapeConfigPanel.this.table.getPageBreakGroupIndex() == selected) {
                                TableShapeConfigPanel.this.table.setPageBreakGroupIndex(-1);
                            }

                            // Clearing first writes the pending sort choice into the old grouping,
                            // as in insertGrouping.
                            TableShapeConfigPanel.this.groupList.clearSelection();
                            TableShapeConfigPanel.this.table.getGrouper().removeGrouping(selected);
                            Later.select(TableShapeConfigPanel.this.groupList, selected);
                        }
                    }
                };
                this.upAction = new BaseAction("reporting.Shapes.RMTable.UpGroup", JideToolbarButton.MOVE_UP_ICON) {
                    {
                        this.setEnabled(false);
                    }

                    public void actionPerformed(ActionEvent e) {
                        int selected = TableShapeConfigPanel.this.groupList.getSelectedIndex();
                        // No range check here; the selection listener enables this only for rows 1
                        // to total minus 2.
                        TableShapeConfigPanel.this.table.getGrouper().moveGrouping(selected, selected - 1);
                        TableShapeConfigPanel.this.groupList.setSelectedIndex(selected - 1);
                    }
                };
                this.downAction = new BaseAction("reporting.Shapes.RMTable.DownGroup", JideToolbarButton.MOVE_DOWN_ICON) {
                    {
                        this.setEnabled(false);
                    }

                    public void actionPerformed(ActionEvent e) {
                        int selected = TableShapeConfigPanel.this.groupList.getSelectedIndex();
                        TableShapeConfigPanel.this.table.getGrouper().moveGrouping(selected, selected + 1);
                        // Same range rule as up: only rows 0 to total minus 3 are enabled, so the
                        // target row exists.
                        EventQueue.invokeLater(new SelectIndexLater(selected + 1));
                    }
                };
                // Installed in the constructor so any change to the grouper refreshes the list;
                // teardown removes it.
                this.installListener();
            }

            public void installListener() {
                TableShapeConfigPanel.this.table.getGrouper().addPropertyChangeListener(this.grouperListener);
            }

            public void uninstallListener() {
                TableShapeConfigPanel.this.table.getGrouper().removePropertyChangeListener(this.grouperListener);
            }

            /**
             * A change from one RMGrouping refreshes only that grouping's row, found by its key; a
             * key not found refreshes nothing. Any other source refreshes every row.
             */
            private PropertyChangeListener grouperListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getSource() instanceof RMGrouping) {
                        int index = TableShapeConfigPanel.this.table.getGrouper().indexOf(((RMGrouping)evt.getSource()).getKey());
                        if (index >= 0) {
                            GroupListModel.this.fireContentsChanged(this, index, index);
                        }
                    } else {
                        // Example: with 3 groupings the changed range is 0 to 2; with none it is 0
                        // to -1.
                        GroupListModel.this.fireContentsChanged(this, 0, GroupListModel.this.getSize() - 1);
                    }

                }
            };

            /**
             * Row count is the table's grouping count at call time, since the model keeps no copy.
             */
            public int getSize() {
                return TableShapeConfigPanel.this.table.getGroupingCount();
            }

            public Object getElementAt(int index) {
                return TableShapeConfigPanel.this.table.getGrouper().getGroupingKey(index);
            }
        }

        /**
         * One edit to apply to the selected grouping through alterGrouping.
         */
        private interface GroupingAlterer {
            void alter(RMGrouping grouping);
        }
    }
}

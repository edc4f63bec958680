// Stand-in for JIDE's commercial com.jidesoft.list: a list that shows a groupable model's elements under group headers.
package com.jidesoft.list;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Shows every group of an {@link AbstractGroupableListModel} as a header row (even an empty group) followed by the
 * group's elements. Indexes of this list count the header rows: with groups A and B and elements a1, a2, b1 the rows
 * are A, a1, a2, B, b1. Another model is shown as a plain list.
 */
public class GroupList extends JList<Object> {
    private final GroupedModel groupedModel;
    private ListCellRenderer<Object> groupCellRenderer = new DefaultListCellRenderer();
    private boolean groupCellSelectable = true;

    public GroupList(ListModel<?> model) {
        this(new GroupedModel(model));
    }

    private GroupList(GroupedModel groupedModel) {
        super(groupedModel);
        this.groupedModel = groupedModel;
        setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
                if (index0 == index1 && !groupCellSelectable && groupedModel.isGroupRow(index1)) {
                    // step over the header in the direction away from the lead row; stay put when no element is there
                    int next = index1 + (index1 >= getLeadSelectionIndex() ? 1 : -1);
                    if (next < 0 || next >= groupedModel.getSize() || groupedModel.isGroupRow(next)) {
                        return;
                    }
                    index0 = index1 = next;
                }
                super.setSelectionInterval(index0, index1);
            }

            @Override
            public void addSelectionInterval(int index0, int index1) {
                if (index0 == index1 && !groupCellSelectable && groupedModel.isGroupRow(index1)) {
                    return;
                }
                super.addSelectionInterval(index0, index1);
            }
        });
    }

    /** The renderer of the group header rows; {@link #setCellRenderer} sets the one of the elements. */
    @SuppressWarnings("unchecked")
    public void setGroupCellRenderer(ListCellRenderer<?> renderer) {
        this.groupCellRenderer = (ListCellRenderer<Object>) renderer;
        repaint();
    }

    public void setGroupCellSelectable(boolean selectable) {
        this.groupCellSelectable = selectable;
    }

    /** True when the given row of this list is a group header. */
    public boolean isGroupRow(int index) {
        return groupedModel != null && groupedModel.isGroupRow(index);
    }

    @Override
    public ListCellRenderer<Object> getCellRenderer() {
        ListCellRenderer<? super Object> elementRenderer = super.getCellRenderer();
        if (elementRenderer == null) {
            return null; // lets the look and feel install its default element renderer
        }
        return (list, value, index, isSelected, cellHasFocus) -> isGroupRow(index)
            ? groupCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            : elementRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    /** The rows of the list: group headers and elements, kept in step with the flat model. */
    private static class GroupedModel extends AbstractListModel<Object> implements ListDataListener {
        private final ListModel<?> model;
        private final List<Object> rows = new ArrayList<>();
        private final List<Boolean> groupRow = new ArrayList<>();
        /** The row of each element of the flat model. */
        private int[] rowOfElement = new int[0];

        GroupedModel(ListModel<?> model) {
            this.model = model;
            build();
            model.addListDataListener(this);
        }

        private void build() {
            rows.clear();
            groupRow.clear();
            rowOfElement = new int[model.getSize()];
            if (model instanceof AbstractGroupableListModel groupable) {
                for (Object group : groupable.getGroups()) {
                    rows.add(group);
                    groupRow.add(true);
                    for (int i = 0; i < groupable.getSize(); i++) {
                        if (group.equals(groupable.getGroupAt(i))) {
                            rowOfElement[i] = rows.size();
                            rows.add(groupable.getElementAt(i));
                            groupRow.add(false);
                        }
                    }
                }
            } else {
                for (int i = 0; i < model.getSize(); i++) {
                    rowOfElement[i] = rows.size();
                    rows.add(model.getElementAt(i));
                    groupRow.add(false);
                }
            }
        }

        boolean isGroupRow(int index) {
            return index >= 0 && index < groupRow.size() && groupRow.get(index);
        }

        private int[] rowRange(int index0, int index1) {
            int from = Integer.MAX_VALUE;
            int to = -1;
            for (int i = Math.max(0, index0); i <= index1 && i < rowOfElement.length; i++) {
                from = Math.min(from, rowOfElement[i]);
                to = Math.max(to, rowOfElement[i]);
            }
            return to < 0 ? null : new int[] {from, to};
        }

        @Override
        public int getSize() {
            return rows.size();
        }

        @Override
        public Object getElementAt(int index) {
            return rows.get(index);
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            build();
            int[] r = rowRange(e.getIndex0(), e.getIndex1());
            if (r != null) {
                fireIntervalAdded(this, r[0], r[1]);
            } else {
                fireContentsChanged(this, 0, Math.max(0, rows.size() - 1));
            }
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            int[] r = rowRange(e.getIndex0(), e.getIndex1());
            build();
            if (r != null) {
                fireIntervalRemoved(this, r[0], r[1]);
            } else {
                fireContentsChanged(this, 0, Math.max(0, rows.size() - 1));
            }
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            build();
            fireContentsChanged(this, 0, Math.max(0, rows.size() - 1));
        }
    }
}

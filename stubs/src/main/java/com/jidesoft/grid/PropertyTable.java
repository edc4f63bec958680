// Stand-in for JIDE's commercial com.jidesoft.grid: a table of Property rows, name column and value column.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.invoke.MethodType;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a {@link PropertyTableModel}: column 0 the display names (indented by depth, with a +/- mark on rows that
 * have children; a click on the mark expands or collapses), column 1 the values, drawn and edited through each
 * property's renderer and editor or the table's defaults for the property's type.
 */
public class PropertyTable extends JideTable {
    private static final int INDENT = 12;
    private static final int MARK_WIDTH = 16;

    private final NameRenderer nameRenderer = new NameRenderer();
    private CellStyleProvider cellStyleProvider;

    public PropertyTable() {
        setTableHeader(null);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                PropertyTableModel<?> model = getPropertyTableModel();
                if (row < 0 || model == null || columnAtPoint(e.getPoint()) != 0) {
                    return;
                }
                Property p = model.getPropertyAt(row);
                Rectangle cell = getCellRect(row, 0, false);
                int markEnd = cell.x + 4 + model.getLevelAt(row) * INDENT + MARK_WIDTH;
                if (p.getChildrenCount() > 0 && e.getX() < markEnd) {
                    p.setExpanded(!p.isExpanded());
                    model.refresh();
                    setRowSelectionInterval(row, row);
                }
            }
        });
    }

    /** The table's model when it is a property table model, else null. */
    public PropertyTableModel<?> getPropertyTableModel() {
        return getModel() instanceof PropertyTableModel<?> model ? model : null;
    }

    /** The model row of a view row; this table neither sorts nor filters, so they are the same. */
    public int getActualRowAt(int row) {
        return row;
    }

    /** The property of the selected row, or null. */
    public Property getSelectedProperty() {
        PropertyTableModel<?> model = getPropertyTableModel();
        int row = getSelectedRow();
        return model == null || row < 0 ? null : model.getPropertyAt(getActualRowAt(row));
    }

    /** The cell under the point as (x = column, y = row), or null. */
    public Point getCellAt(Point point) {
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);
        return row < 0 || column < 0 ? null : new Point(column, row);
    }

    public void expandAll() {
        PropertyTableModel<?> model = getPropertyTableModel();
        if (model != null) {
            model.setAllExpanded(model.getOriginalProperties());
            model.refresh();
        }
    }

    public void setCellStyleProvider(CellStyleProvider cellStyleProvider) {
        this.cellStyleProvider = cellStyleProvider;
        repaint();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        PropertyTableModel<?> model = getPropertyTableModel();
        if (model == null) {
            return super.getCellRenderer(row, column);
        }
        if (convertColumnIndexToModel(column) == 0) {
            return nameRenderer;
        }
        Property p = model.getPropertyAt(row);
        if (p.getTableCellRenderer() != null) {
            return p.getTableCellRenderer();
        }
        return getDefaultRenderer(boxed(p.getType()));
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        PropertyTableModel<?> model = getPropertyTableModel();
        if (model == null || convertColumnIndexToModel(column) == 0) {
            return super.getCellEditor(row, column);
        }
        Property p = model.getPropertyAt(row);
        if (p.getCellEditor() instanceof TableCellEditor editor) {
            return editor;
        }
        TableCellEditor editor = getDefaultEditor(boxed(p.getType()));
        return editor != null ? editor : getDefaultEditor(Object.class);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (cellStyleProvider != null && c instanceof JLabel label) {
            CellStyle style = cellStyleProvider.getCellStyleAt(getModel(), getActualRowAt(row),
                convertColumnIndexToModel(column));
            if (style != null) {
                if (style.getForeground() != null && !isRowSelected(row)) {
                    label.setForeground(style.getForeground());
                }
                if (style.getFontStyle() >= 0) {
                    label.setFont(label.getFont().deriveFont(style.getFontStyle()));
                }
                if (style.getIcon() != null) {
                    label.setIcon(style.getIcon());
                }
                if (style.getHorizontalTextPosition() >= 0) {
                    label.setHorizontalTextPosition(style.getHorizontalTextPosition());
                }
            }
        }
        return c;
    }

    private static Class<?> boxed(Class<?> type) {
        return type == null ? Object.class : MethodType.methodType(type).wrap().returnType();
    }

    /** Draws column 0: the display name, indented by depth, with a +/- mark when the property has children. */
    private class NameRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            Property p = (Property) value;
            String mark = p.getChildrenCount() == 0 ? "" : p.isExpanded() ? "\u2212 " : "+ ";
            super.getTableCellRendererComponent(table, mark + p.getDisplayName(), isSelected, hasFocus, row, column);
            int level = getPropertyTableModel().getLevelAt(row);
            int markGap = p.getChildrenCount() == 0 ? MARK_WIDTH : 0;
            setBorder(new EmptyBorder(0, 4 + level * INDENT + markGap, 0, 0));
            setIcon(null);
            setHorizontalTextPosition(TRAILING);
            return this;
        }
    }
}

/*
 * Keeps an editable, one-column list of colors and shows it in a table beside a vertical toolbar
 * of add and delete buttons. Edits, additions and deletions all go through the inner table model,
 * which updates its own list and then fires a "colorArray" property change on the enclosing panel
 * with a fresh array of the current colors. Both buttons stop any open cell edit before they
 * change rows. Delete is enabled only while a row is selected.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

public class ColorEditorTable extends JPanel {

	private final JTable table;

	private final ColorEditorModel model;
    

    protected ColorEditorTable(Color[] colors) {
        super(new MigLayout("ins 0"));
        
        // The model copies the array into its own list, so later changes to the caller's array do
        // not reach the table.
        model = new ColorEditorModel(colors);
        
        table = new JTable(model) {
            // Hides the column header of the enclosing scroll pane
            @Override
            protected void configureEnclosingScrollPane() {
                super.configureEnclosingScrollPane();
                Container parent = getParent();
                if (parent instanceof JViewport) {
                    JViewport port = (JViewport) parent;
                    Container gp = port.getParent();
                    if (gp instanceof JScrollPane) {
                        JScrollPane scrollPane = (JScrollPane) gp;
                        scrollPane.setColumnHeaderView(null);
                    }
                }
            }
        };
        // A fixed 24-pixel row height leaves room for the color swatch drawn by the renderer.
        table.setRowHeight(24);

        
        // The renderer and editor are registered for Color, which is the class the model reports
        // for its only column.
        table.setDefaultRenderer(Color.class, ColorEditor.createTableCellRenderer());
        table.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skipping adjusting events means the delete button is re-evaluated once per
                // finished selection change, not on every step of a drag.
                if (!e.getValueIsAdjusting()) {
                    updateEnabledState();
                }
            }
        });

        add(new JScrollPane(table), "push, grow");
        add(JideToolbarButton.newVerticalToolbar(new Action[]{addAction, deleteAction}), "ay 0%");
    }

	public Color[] getColorArray()
	{
		// Each call builds a new array, so changes to the returned array do not reach the model's
		// list.
		return model.colors.toArray(new Color[model.colors.size()]);
	}

	/**
	 * Replaces the listed colors with a copy of the array. Unlike an edit, this fires no
	 * "colorArray" change, so reloading the table commits nothing.
	 */
	public void setColorArray(Color[] colors)
	{
		model.colors.clear();
		model.colors.addAll(Arrays.asList(colors));
		model.fireTableDataChanged();
	}
	
    /**
     * getSelectedRow returns -1 when nothing is selected, which disables delete.
     */
    protected void updateEnabledState() {
        int selected = table.getSelectedRow();

        deleteAction.setEnabled(selected >= 0);
    }

    private class ColorEditorModel extends AbstractTableModel {

        private final List<Color> colors;

        public ColorEditorModel(Color[] colors) {
            // The colors are copied into an ArrayList because the list from Arrays.asList has a
            // fixed size, and add and delete need to resize it.
            this.colors = new ArrayList<Color>(Arrays.asList(colors));
        }

        public int getRowCount() {
            return colors.size();
        }

        public int getColumnCount() {
            return 1;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return Color.class;
        }

        public Object getValueAt(int row, int col) {
            return colors.get(row);
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            colors.set(row, (Color)value);
            fireTableCellUpdated(row, col);
            // firePropertyChange resolves to the enclosing panel's method. Because the old value
            // is null, the change is always delivered, even when the new array equals the previous
            // one.
            firePropertyChange("colorArray", null, ColorEditorTable.this.getColorArray());
        }
        
        public void add(Color c) {
            int s = colors.size();
            colors.add(c);
            fireTableRowsInserted(s, s);
			firePropertyChange("colorArray", null, ColorEditorTable.this.getColorArray());
        }
        
        public void delete(int row) {
            // An int argument selects List.remove by index. An invalid row would throw, which is
            // why the delete action checks for a selected row first.
            colors.remove(row);
            fireTableRowsDeleted(row, row);
			firePropertyChange("colorArray", null, ColorEditorTable.this.getColorArray());
        }
    }
    
    private void stopEditing() {
		// An open editor is committed, or cancelled if its value is rejected, so it never writes
		// into a row index that the insertion or deletion has shifted.
		if (table.isEditing())
		{
			if (!table.getCellEditor().stopCellEditing())
				table.getCellEditor().cancelCellEditing();
		}
	}

    protected Action addAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
			stopEditing();
			// New colors start as black and are appended as the last row.
			model.add(Color.black);
        }
    };
    
    protected Action deleteAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
        {
            // Delete starts disabled because the table has no selection when it is built.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = table.getSelectedRow();
            if (selectedIndex >= 0) {
                stopEditing();
                model.delete(selectedIndex);
                // Example: with 5 rows, deleting row 2 leaves 4 and reselects row 2; deleting row
                // 4 requests no reselection.
                if (selectedIndex < model.getRowCount()) {
                    Later.select(table,selectedIndex);
                }
            }
        }
    };
    
}

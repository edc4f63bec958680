// Stand-in for the host designer's named query parameter table: one row per parameter of the
// query (name, type, the query's own default, value); the value column (3) is edited.
package com.garvozo.ignition.designer.db.namedquery;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ParameterChoiceTable extends JTable {

    public static final int VALUE_COLUMN = 3;

    ParameterChoiceTable() {
        super(new DefaultTableModel(new Object[]{"Parameter", "Type", "Source", "Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == VALUE_COLUMN;
            }
        });
        setFillsViewportHeight(true);
    }

    DefaultTableModel model() {
        return (DefaultTableModel) getModel();
    }
}

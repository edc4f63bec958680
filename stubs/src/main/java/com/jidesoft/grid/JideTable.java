// Stand-in for JIDE's commercial com.jidesoft.grid: the grid's table, a plain JTable.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JideTable extends JTable {
    public JideTable() {
    }

    public JideTable(TableModel model) {
        super(model);
    }
}

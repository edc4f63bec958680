// Stand-in for JIDE's commercial com.jidesoft.grid: chooses the style of each cell of a table.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface CellStyleProvider {
    /** The style of the cell at the given model row and column, or null for none. */
    CellStyle getCellStyleAt(TableModel model, int row, int column);
}

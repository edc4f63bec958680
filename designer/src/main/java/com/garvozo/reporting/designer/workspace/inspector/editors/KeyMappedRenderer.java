/*
 * Table cell renderer adding nothing to DefaultTableCellRenderer, which shows value text.
 */
package com.garvozo.reporting.designer.workspace.inspector.editors;

import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class KeyMappedRenderer extends DefaultTableCellRenderer {
}

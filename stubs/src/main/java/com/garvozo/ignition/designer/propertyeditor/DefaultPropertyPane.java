// Stand-in for the host designer's property pane: the JIDE property pane as the designer uses it.
package com.garvozo.ignition.designer.propertyeditor;

import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;

public class DefaultPropertyPane extends PropertyPane {

    public DefaultPropertyPane(PropertyTable table) {
        super(table);
    }
}

// Stand-in for the host designer's palette category: a collapsible pane of palette items that a
// PaletteFilterField can filter.
package com.garvozo.ignition.designer.palette;

import com.jidesoft.filter.Filter;
import com.jidesoft.pane.CollapsiblePane;

public abstract class FilterableCategoryPane extends CollapsiblePane {

    protected FilterableCategoryPane(String title) {
        super(title);
    }

    /** Shows every item again. */
    public abstract void clearFilter();

    /** Hides the items the filter takes out; true when the pane still has an item to show. */
    public abstract boolean filter(Filter<String> filter);
}

// Stand-in for the report engine's crosstab divider: the line between two crosstab columns (drawn by the cells' outlines).
package com.garvozo.rm.shape;

public class RMCrossTabDivider extends RMShape {

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public String getXMLName() {
        return "divider";
    }
}

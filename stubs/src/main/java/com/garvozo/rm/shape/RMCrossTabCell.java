// Stand-in for the report engine's crosstab cell: a text cell of a crosstab, outlined.
package com.garvozo.rm.shape;

import com.garvozo.reporting.common.api.shape.KeyBase;

@KeyBase("reporting.Shapes.RMCrossTabCell")
public class RMCrossTabCell extends RMTextShape {

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public String getXMLName() {
        return "cell";
    }
}

// Stand-in for the report engine's crosstab frame: a box holding one crosstab.
package com.garvozo.rm.shape;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;

@KeyBase("reporting.Shapes.RMCrossTabFrame")
@ShapeMeta(category = "reporting.Category.Components", iconPath = "crosstab")
public class RMCrossTabFrame extends RMParentShape {

    /** A frame holding a new 3 x 3 crosstab. */
    public RMCrossTabFrame() {
    }

    /** Adds a 3 x 3 crosstab filling the frame when the frame is placed empty in the designer. */
    public void addDefaultCrossTab() {
        if (getChildCount() == 0) {
            RMCrossTab table = new RMCrossTab(3, 3, Math.max(getWidth(), 240) / 3, 18);
            addChild(table);
            setSize(table.getWidth(), table.getHeight());
        }
    }

    @Override
    public String getDatasetKey() {
        return getChildCount() > 0 ? getChild(0).getDatasetKey() : null;
    }

    @Override
    public String getXMLName() {
        return "crosstabframe";
    }
}

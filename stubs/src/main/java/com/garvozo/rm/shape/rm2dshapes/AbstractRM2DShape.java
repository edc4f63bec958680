// Stand-in for the report engine's painted shapes' base (charts, barcodes): a shape that paints itself with Java2D,
// optionally as a raster picture in outputs.
package com.garvozo.rm.shape.rm2dshapes;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ShapeProperty;
import com.garvozo.rm.shape.RMShape;

public abstract class AbstractRM2DShape extends RMShape {
    private boolean useRaster;

    @ShapeProperty("UseRaster")
    public boolean getUseRaster() { return useRaster; }
    public void setUseRaster(boolean useRaster) { boolean old = this.useRaster; this.useRaster = useRaster; firePropertyChange("UseRaster", old, useRaster); }

    @Override
    public boolean isGraphic() {
        return true;
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (useRaster) e.setAttribute("raster", "true");
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        useRaster = Boolean.parseBoolean(e.getAttribute("raster"));
    }
}

// Stand-in for the report engine's legacy barcode: the current barcode, marked legacy, with the deprecated (empty)
// config panel.
package com.garvozo.rm.shape.j2dshapes;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.rm.shape.rm2dshapes.RMBarcode;
import com.garvozo.rm.shape.rm2dshapes.RMConvertable;

@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.BarcodeShapeConfigFactory")
public class Barcode extends RMBarcode implements RMConvertable {

    @Override
    public String getXMLName() {
        return "j2dbarcode";
    }
}

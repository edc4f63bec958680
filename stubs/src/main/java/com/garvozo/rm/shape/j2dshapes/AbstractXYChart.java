// Stand-in for the report engine's legacy XY chart base: the current XY chart base, marked legacy.
package com.garvozo.rm.shape.j2dshapes;

import com.garvozo.rm.shape.rm2dshapes.RMAbstractXYChart;
import com.garvozo.rm.shape.rm2dshapes.RMConvertable;

public abstract class AbstractXYChart extends RMAbstractXYChart implements RMConvertable, ScriptableChart {
}

// Stand-in for the report engine's legacy Java2D shapes' base: a painted shape of the older shape family, shown in
// the designer as legacy (convertible).
package com.garvozo.rm.shape.j2dshapes;

import com.garvozo.rm.shape.rm2dshapes.AbstractRM2DShape;
import com.garvozo.rm.shape.rm2dshapes.RMConvertable;

public abstract class AbstractJ2DShape extends AbstractRM2DShape implements RMConvertable {
    /** The default series colours, as "#rrggbb". */
    public static final String[] DEFAULT_COLORS = {"#4e79a7", "#f28e2b", "#e15759", "#76b7b2", "#59a14f", "#edc948", "#b07aa1", "#ff9da7"};
}

// Stand-in for the report engine's marker of legacy shapes that the designer may convert to current ones.
package com.garvozo.rm.shape.rm2dshapes;

public interface RMConvertable {
}

// Stand-in for the report engine's shared enums.
package com.garvozo.rm.base;

public class RMTypes {
    public enum AlignX { Left, Center, Right, Full }
}

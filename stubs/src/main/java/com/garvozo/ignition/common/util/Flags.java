// Stand-in for the host platform's Flags: a set of bit flags.
package com.garvozo.ignition.common.util;

public final class Flags {

    private int value;

    public void setFlag(int flag, boolean on) {
        value = on ? value | flag : value & ~flag;
    }

    public int getRawValue() {
        return value;
    }
}

// Stand-in for the host client's named vector icon set: each name answers a blank 16x16 placeholder that
// can be scaled to another size.
package com.garvozo.ignition.client.icons;

public final class VectorIcons {

    private static final int DEFAULT_SIZE = 16;

    private VectorIcons() {
    }

    public static VectorIcon get(String name) {
        return new VectorIcon(name, DEFAULT_SIZE);
    }

    public static final class VectorIcon extends BlankIcon {

        private VectorIcon(String name, int size) {
            super(name, size, size);
        }

        /** The same icon at size x size pixels. */
        public VectorIcon scaleToSize(int size) {
            return new VectorIcon(getName(), size);
        }
    }
}

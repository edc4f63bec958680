// Stand-in for the host client's look and feel constants: the palette colours and the status icons.
package com.garvozo.ignition.client;

import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.Color;
import javax.swing.Icon;

public final class IgnitionLookAndFeel {

    private IgnitionLookAndFeel() {
    }

    /** The palette, from lightest (Base000) to darkest (Base900), and the accent colour. */
    public static final class Colors {
        public static final Color Base000 = new Color(0xFFFFFF);
        public static final Color Base100 = new Color(0xF2F3F4);
        public static final Color Base500 = new Color(0x8D949B);
        public static final Color Base900 = new Color(0x1A1F24);
        public static final Color Active = new Color(0x2C7FD6);

        private Colors() {
        }
    }

    public static final class StatusIcons {
        public static final Icon WarningIcon = VectorIcons.get("warning");
        public static final Icon ErrorIcon = VectorIcons.get("error");

        private StatusIcons() {
        }
    }
}

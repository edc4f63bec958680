// Stand-in for the host designer's number format popup (see FormatPopup).
package com.garvozo.ignition.designer.gui.table;

import java.text.DecimalFormat;

import javax.swing.JButton;

public class NumberFormatPopup extends FormatPopup {

    private static final String[] FORMATS = {
        "#,##0", "#,##0.00", "0.###", "$#,##0.00", "0%", "0.00%", "0.00E0",
    };

    public NumberFormatPopup(FormatSetter setter, JButton button) {
        super(setter, button, FORMATS, f -> new DecimalFormat(f).format(1234.5678));
    }
}

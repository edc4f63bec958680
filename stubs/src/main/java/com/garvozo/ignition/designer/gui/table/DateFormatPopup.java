// Stand-in for the host designer's date format popup (see FormatPopup).
package com.garvozo.ignition.designer.gui.table;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;

public class DateFormatPopup extends FormatPopup {

    private static final String[] FORMATS = {
        "MM/dd/yyyy", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "MMM d, yyyy", "EEEE, MMMM d, yyyy", "h:mm a", "HH:mm:ss",
    };

    public DateFormatPopup(FormatSetter setter, JButton button) {
        super(setter, button, FORMATS, f -> new SimpleDateFormat(f).format(new Date()));
    }
}

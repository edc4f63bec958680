// Stand-in for the host designer's decimal field: a formatted field holding a Double.
package com.garvozo.ignition.designer.sqltags.editor.editors;

import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

public class DoubleField extends JFormattedTextField {

    public DoubleField() {
        super(formatter());
        setColumns(6);
        setValue(0.0);
    }

    private static NumberFormatter formatter() {
        NumberFormatter formatter = new NumberFormatter(new DecimalFormat("0.###"));
        formatter.setValueClass(Double.class);
        return formatter;
    }
}

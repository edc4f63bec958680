// Stand-in for the host designer's integer field: a formatted field holding an Integer.
package com.garvozo.ignition.designer.sqltags.editor.editors;

import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.NumberFormatter;

public class IntField extends JFormattedTextField {

    public IntField(int value) {
        super(formatter());
        setColumns(6);
        setValue(value);
    }

    public void setValue(Integer value) {
        super.setValue(value);
    }

    private static NumberFormatter formatter() {
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setValueClass(Integer.class);
        return formatter;
    }
}

// Stand-in for the host designer's chart axis editor: name, label, auto range and bounds of an
// axis; getAxis() gives the axis with the fields applied.
package com.garvozo.ignition.designer.gui.chart;

import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.rm.shape.j2dshapes.ArchivableAxis;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class AxisEditPanel extends JPanel {

    private final ArchivableAxis axis;
    private final JTextField name = new JTextField(16);
    private final JTextField label = new JTextField(16);
    private final JCheckBox autoRange = new JCheckBox("Auto range");
    private final JSpinner lower = new JSpinner(new SpinnerNumberModel(0.0, -Double.MAX_VALUE, Double.MAX_VALUE, 1.0));
    private final JSpinner upper = new JSpinner(new SpinnerNumberModel(100.0, -Double.MAX_VALUE, Double.MAX_VALUE, 1.0));

    public AxisEditPanel(ArchivableAxis axis) {
        super(new GridLayout(0, 2, 4, 4));
        this.axis = axis;
        name.setText(axis.getString(AxisAttribute.NAME));
        label.setText(axis.getString(AxisAttribute.LABEL));
        autoRange.setSelected(axis.getBoolean(AxisAttribute.AUTO_RANGE));
        lower.setValue(axis.getDouble(AxisAttribute.LOWER_BOUND));
        upper.setValue(axis.getDouble(AxisAttribute.UPPER_BOUND));
        autoRange.addItemListener(e -> {
            lower.setEnabled(!autoRange.isSelected());
            upper.setEnabled(!autoRange.isSelected());
        });
        lower.setEnabled(!autoRange.isSelected());
        upper.setEnabled(!autoRange.isSelected());
        add(new JLabel("Name"));
        add(name);
        add(new JLabel("Label"));
        add(label);
        add(new JLabel());
        add(autoRange);
        add(new JLabel("Lower bound"));
        add(lower);
        add(new JLabel("Upper bound"));
        add(upper);
    }

    /** The axis with the edited values. */
    public ArchivableAxis getAxis() {
        axis.set(AxisAttribute.NAME, name.getText());
        axis.set(AxisAttribute.LABEL, label.getText());
        axis.set(AxisAttribute.AUTO_RANGE, autoRange.isSelected());
        axis.set(AxisAttribute.LOWER_BOUND, ((Number) lower.getValue()).doubleValue());
        axis.set(AxisAttribute.UPPER_BOUND, ((Number) upper.getValue()).doubleValue());
        return axis;
    }
}

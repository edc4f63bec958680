/*
 * Property editor that edits a report path string through a ReportPathComboBox placed in the
 * inherited panel. initComponents creates the chooser and wires its listener, and init then fills
 * its tree from the designer context. Paths chosen in the chooser become the editor value, and
 * setValue pushes outside values back into the chooser.
 */
package com.garvozo.reporting.designer.beaninfo.editors;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.FeatureDescriptor;

public class ReportPathEditor extends ConfiguratorEditorSupport {
    private ReportPathComboBox chooser;

    @Override
    protected void initComponents() {

        chooser = new ReportPathComboBox();
        chooser.setBorder(null);

        panel.add(chooser);

        chooser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selected = chooser.getSelectedPath();

                if (selected != null) {
                    // Calls the superclass setter directly so the overridden setValue does not
                    // write the value back into the chooser that just produced it.
                    ReportPathEditor.super.setValue(selected);
                }

            }
        });

    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        chooser.setSelectedItem(value);
    }

    @Override
    public void init(FeatureDescriptor descriptor) {
        super.init(descriptor);
        chooser.init(fpmi.getDesignerContext());
    }
}

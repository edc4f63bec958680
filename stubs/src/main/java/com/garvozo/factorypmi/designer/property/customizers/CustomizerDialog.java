// Stand-in for the Vision designer's customizer dialog: shows one customizer (from a CustomizerDescriptor) for
// the selected components; OK commits it through tryCommit() (the dialog stays open when that fails), Cancel
// calls cancel().
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CustomizerDialog extends JDialog {
    private final VisionCustomizer customizer;
    private boolean committed;

    public CustomizerDialog(Window owner, DesignerContext context, CustomizerDescriptor descriptor, List<?> targets)
            throws ReflectiveOperationException {
        super(owner, descriptor.getName(), ModalityType.APPLICATION_MODAL);
        customizer = descriptor.createCustomizer();
        customizer.setContext(context);
        customizer.setOwner(this);
        customizer.setObjects(targets);

        Component view = (Component) customizer;
        getContentPane().add(customizer.externalScroll() ? view : new JScrollPane(view), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> commit());
        cancel.addActionListener(e -> cancel());
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    /** What OK does: commits the customizer and closes; false (dialog left open) when the commit fails. */
    public boolean commit() {
        committed = customizer.tryCommit();
        if (committed) {
            dispose();
        }
        return committed;
    }

    public void cancel() {
        customizer.cancel();
        dispose();
    }

    public boolean isCommitted() {
        return committed;
    }
}

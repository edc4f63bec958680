// Stand-in for the host designer's home-tab "create new" row: one button per template; a click
// asks for a name, creates the resource in the root folder (a free name) and opens it.
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ResourceBuilderPanel extends JPanel {

    public ResourceBuilderPanel(DesignerContext context, String noun, ResourcePath root,
                                List<ResourceBuilderDelegate> delegates, Consumer<ResourcePath> opener) {
        super(new BorderLayout(0, 6));
        add(new JLabel("Create a new " + noun), BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        for (ResourceBuilderDelegate delegate : delegates) {
            JButton button = new JButton(BundleUtil.get().getString(delegate.getKey()), delegate.getIcon());
            button.setVerticalTextPosition(JButton.BOTTOM);
            button.setHorizontalTextPosition(JButton.CENTER);
            button.addActionListener(e -> {
                String name = JOptionPane.showInputDialog(this, "Name", noun);
                if (name == null || name.isBlank()) {
                    return;
                }
                DesignableProject project = context.getProject();
                try {
                    ResourcePath path = project.freePath(DesignableProject.child(root, name.trim()));
                    project.createResource(path, delegate.getBuilder());
                    opener.accept(path);
                } catch (RuntimeException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            });
            buttons.add(button);
        }
        add(buttons, BorderLayout.CENTER);
    }
}

// Stand-in for the host designer's insert-tag action: shows the tag chooser and inserts the chosen
// tags into the text, written in the action's reference style.
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

public class InsertTagAction extends TagReferenceAction {

    private final TextlikeComponent target;
    private final Supplier<TagSelectionTreePanel> chooser;

    /** {@code unused} stands for the host's tag context (none here). */
    public InsertTagAction(TextlikeComponent target, Object unused, Supplier<TagSelectionTreePanel> chooser) {
        super("Insert Tag", IconUtil.getIcon("tag"));
        putValue(SHORT_DESCRIPTION, "Insert Tag");
        this.target = target;
        this.chooser = chooser;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TagSelectionTreePanel panel = chooser.get();
        panel.setPreferredSize(new Dimension(300, 400));
        int answer = JOptionPane.showConfirmDialog(e.getSource() instanceof Component c ? c : null, panel,
            "Insert Tag", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer == JOptionPane.OK_OPTION) {
            for (String path : panel.getSelectedTagPaths()) {
                target.replaceSelection(getStyle().format(path));
            }
        }
        panel.dispose();
    }
}

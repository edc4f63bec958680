/*
 * Tree node for one shape of a report design, used for the pages under ReportNode and, through
 * loadChildren, for each nested shape below them. Its label comes from the shape's name or a
 * type-based fallback, and its icon from the designer shape registry entry for the shape's class.
 * Listeners added in install and removed in uninstall rebuild children on Child changes, follow
 * Name changes and, for switch shapes, refresh the label on Version changes. Selecting the node
 * moves the editor's selection to the shape, unless selectingSelf shows the tree selection came
 * from the editor.
 */
package com.garvozo.reporting.designer.workspace.nav;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.reporting.designer.api.DesignerShapeRegistry;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMCrossTab;
import com.garvozo.rm.shape.RMCrossTabCell;
import com.garvozo.rm.shape.RMCrossTabDivider;
import com.garvozo.rm.shape.RMCrossTabFrame;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMSwitchShape;
import com.garvozo.rm.shape.RMTableRow;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;

public class ShapeNode extends AbstractNavTreeNode {

    private final DesignerContext context;
    private final RMShape shape;
    /**
     * True only while select runs, the path ReportNode uses to mirror editor selection into the
     * tree.
     */
    private boolean selectingSelf = false;

    ShapeNode(DesignerContext context, RMShape shape) {
        this.context = context;
        this.shape = shape;
        // toString() falls back to the shape's own name while no node name is set.
        setName(toString());
        setText(toString(shape));
        // Shapes without a registered descriptor get no icon.
        setIcon(DesignerShapeRegistry.get(context).getDescriptor(shape.getClass())
                    .map(descriptor -> descriptor.icon)
                    .orElse(null));
    }

    private final PropertyChangeListener shapeListener = evt -> {
        if ("Child".equals(evt.getPropertyName())) {
            // Rebuilds this node's children from the shape's current child list.
            recreate();
        } else if ("Name".equals(evt.getPropertyName())) {
            // Renames made in the editor update the node's name from the event's new value.
            setName((String) evt.getNewValue());
        }
    };

    private final PropertyChangeListener versionListener =
        evt -> {
            if ("Version".equals(evt.getPropertyName())) {
                // Switch shapes show their version in the label, so a Version change rebuilds the
                // text.
                setText(toString(getShape()));
            }
        };

    @Override
    public void select(boolean append) {
        try {
            selectingSelf = true;
            // The flag is reset in finally so an exception from select cannot leave onSelected
            // ignoring every later selection.
            super.select(append);
        } finally {
            selectingSelf = false;
        }
    }

    @Override
    public void onSelected() {
        // don't jump back and forth between select states if we cause them.
        if (selectingSelf) {
            return;
        }

        RMEditor editor = RMEditor.getMainEditor();
        boolean isSelected = editor.isSelected(shape);

        if (!isSelected) {
            // not selected at all. need to figure out high level vs low level selection
            RMShape selected = editor.getSelectedOrSuperSelectedShape();
            // Only a selected descendant takes this branch, so popping keeps the editor's focus
            // inside this shape instead of replacing it.
            if (selected != null && shape.isDescendant(selected)) {
                // some sub-child is currently selected.  pop the selection until it is no deeper than 'shape'
                int i = shape.getAncestorCount();
                while (selected.getAncestorCount() > i) {
                    editor.popSelection();
                    selected = editor.getSelectedOrSuperSelectedShape();
                }
            } else if (shape.getParent() != null &&
                shape.getParent().childrenSuperSelectImmediately()) {
                // if a parent needs super-selection of its children, lets set super selection
                editor.setSuperSelectedShape(shape);
            } else {
                // Otherwise the shape becomes the editor's single selection.
                editor.setSelectedShape(shape);
            }
        }
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        menu.add(renameAction);
        menu.add(cutAction);
        menu.add(copyAction);
        menu.add(pasteAction);
        menu.add(deleteAction);
    }

    public RMShape getShape() {
        return shape;
    }

    @Override
    public boolean isEditable() {
        // Renaming is offered only for shapes the editor allows to be deleted.
        return shape.isDeletable();
    }

    @Override
    public void onEdit(String newTextValue) {
        setName(newTextValue);
        shape.setName(newTextValue);
    }

    @Override
    public String toString() {
        return name == null ? shape.getName() : name;
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);
        shape.addPropertyChangeListener(shapeListener);
        // Only switch shapes get the version listener, matching the version suffix toString adds
        // for them.
        if (shape instanceof RMSwitchShape) {
            shape.addPropertyChangeListener(versionListener);
        }
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        shape.removePropertyChangeListener(shapeListener);
        if (shape instanceof RMSwitchShape) {
            shape.removePropertyChangeListener(versionListener);
        }
    }

    /**
     * Unnamed shapes get their class name without the RM prefix, e.g. the second page gives "Page"
     * plus index 1 plus one, "Page 2"; table rows use their title, a cross tab outside a frame is
     * "SimpleTable", and cross-tab cells and dividers drop the leading "CrossTab", leaving "Cell"
     * or "Divider".
     */
    protected static String toString(RMShape shape) {
        if (shape.getName() != null) {
            return shape.getName();
        }
        String s = shape.getClass().getSimpleName();
        if (s.startsWith("RM")) {
            s = s.substring(2);
        }
        if (shape instanceof RMPage) {
            int pageNumber = shape.getParent().indexOfChild(shape);
            s += String.format(" %d", pageNumber + 1);
        }
        if (shape instanceof RMTableRow) {
            s = ((RMTableRow) shape).getTitle();
        }
        if (shape instanceof RMCrossTab && !(shape.getParent() instanceof RMCrossTabFrame)) {
            s = "SimpleTable";
        }
        if (shape instanceof RMCrossTabCell || shape instanceof RMCrossTabDivider) {
            s = s.substring(8);
        }
        if (shape instanceof RMSwitchShape) {
            // Named switch shapes return early above, so only unnamed ones get this HTML label
            // with the version in small gray text.
            return String.format("<html>%s <small style=\"color: gray;\">(%s)</small>",
                                 s,
                                 ((RMSwitchShape) shape).getVersion());
        }
        return s;
    }


    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        // A childless shape gives null rather than an empty list.
        if (shape.getChildCount() == 0) return null;

        return shape.getChildren().stream()
            .<AbstractNavTreeNode>map(child -> new ShapeNode(context, child))
            .collect(Collectors.toList());
    }
}

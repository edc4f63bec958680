/*
 * Shows one report shape as a node in the designer's navigation tree. The node takes its label
 * from the shape's class and properties, its icon from the shape registry, and its child nodes
 * from the shape's children when they are loaded. While the node is installed, property listeners
 * keep its label and children in step with the shape, and uninstall removes the same listeners, so
 * the two calls must come in pairs. Selection goes both ways: select raises a flag so that
 * onSelected does not push a selection the tree made back into the main editor.
 */
package com.garvozo.reporting.designer.workspace.nav;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.reporting.designer.api.DesignerShapeRegistry;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.nav.Unexpandable;
import com.garvozo.rm.shape.RMCrossTab;
import com.garvozo.rm.shape.RMCrossTabCell;
import com.garvozo.rm.shape.RMCrossTabDivider;
import com.garvozo.rm.shape.RMCrossTabFrame;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMSpringShape;
import com.garvozo.rm.shape.RMSwitchShape;
import com.garvozo.rm.shape.RMTableRow;
import com.garvozo.rm.shape.rm2dshapes.AbstractRM2DShape;
import com.garvozo.rm.shape.rm2dshapes.RMConvertable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;

public class ShapeNode extends AbstractNavTreeNode {

    private final DesignerContext context;
    private final RMShape shape;
    /**
     * True only while select runs; onSelected checks it to stop the tree selection and the editor
     * selection from driving each other in a loop.
     */
    private boolean selectingSelf = false;

    ShapeNode(DesignerContext context, RMShape shape) {
        this.context = context;
        this.shape = shape;

        // toString returns shape.getName() while name is null, so this seeds the node name from
        // the shape itself.
        setName(toString());
        // The shown text comes from the static formatter, which builds a label from the class and
        // adds suffixes, so it can differ from the plain name.
        setText(toString(shape));

        // The icon stays null when the registry has no descriptor for the shape's exact class.
        setIcon(DesignerShapeRegistry.get(context)
                .getDescriptor(shape.getClass())
                .map(descriptor -> descriptor.icon)
                .orElse(null));
    }

    /**
     * Keeps this node in sync with changes to the shape's children, name, raster and hidden properties.
     */
    private final PropertyChangeListener shapeListener = evt -> {
        if ("Child".equals(evt.getPropertyName())) {
            onChildPropertyChanged();
        } else if ("Name".equals(evt.getPropertyName())) {
            // Only the node name changes here; the displayed text keeps any suffixes it already
            // has.
            setName((String) evt.getNewValue());
        } else if ("UseRaster".equals(evt.getPropertyName())) {
            updateNameWithPostfix(evt, BundleUtil.i18n("words.raster"));
        } else if ("Hidden".equals(evt.getPropertyName())) {
            updateNameWithPostfix(evt, BundleUtil.i18n("words.hidden"));
        }
    };

    /**
     * Adds or removes a "(label)" suffix on the displayed text, depending on the boolean new
     * value, and does nothing if the text is already in the wanted state. For example, "Rectangle"
     * with label raster and true gives "Rectangle (raster)", and false turns it back into
     * "Rectangle".
     */
    private void updateNameWithPostfix(PropertyChangeEvent evt, String postFix) {
        String text = this.getText();
        if (text == null) {
            return;
        }

        // Trimming first means trailing spaces cannot hide an existing suffix from the endsWith
        // checks.
        text = text.trim();

        boolean state = (boolean) evt.getNewValue();
        String postFixLabel = "(%s)".formatted(postFix);

        if (state) {
            if (!text.endsWith(postFixLabel)) {
                setText("%s %s".formatted(text, postFixLabel));
            }
        } else {
            if (text.endsWith(postFixLabel)) {
                // The final trim removes the space that was put in front of the suffix when it was
                // added.
                setText(text.substring(0, text.length() - postFixLabel.length()).trim());
            }
        }
    }

    /**
     * Reacts to changes in the "Version" property that are assigned to a {@link RMSwitchShape}
     */
    private final PropertyChangeListener versionListener = evt -> {
        if ("Version".equals(evt.getPropertyName())) {
            // The version is part of the HTML label, so the whole text is rebuilt instead of being
            // patched.
            setText(toString(getShape()));
        }
    };

    /**
     * We disable {@link #onSelected()} when we're selecting ourselves.
     */
    @Override
    public void select(boolean append) {
        // The finally block clears the flag even if super.select throws, so later editor
        // selections are not ignored.
        try {
            selectingSelf = true;
            super.select(append);
        } finally {
            selectingSelf = false;
        }
    }

    /**
     * The corresponding {@link RMShape} has been selected in the {@link RMEditor}. So, we reflect that in the
     * {@link NavTree}, but only if that isn't how we got selected in the first place.
     *
     * @see #select(boolean)
     */
    public void onSelected() {
        if (selectingSelf) {
            return;
        }

        // If the editor already has this shape selected, nothing happens. If the current selection
        // lies inside this shape, selections are popped until the selection is no deeper than this
        // shape; with this shape at depth 2 and a selection at depth 4, two pops run. Otherwise
        // the shape is super-selected when its parent asks for that, and plainly selected in all
        // other cases.
        RMEditor editor = RMEditor.getMainEditor();
        boolean isSelected = editor.isSelected(shape);
        if (!isSelected) {
            RMShape selected = editor.getSelectedOrSuperSelectedShape();
            if (selected != null && shape.isDescendant(selected)) {
                int i = shape.getAncestorCount();
                // The selection is read again after each pop, because popping changes what is
                // selected.
                for (; selected.getAncestorCount() > i; selected = editor.getSelectedOrSuperSelectedShape()) {
                    editor.popSelection();
                }
            } else if (shape.getParent() != null && shape.getParent().childrenSuperSelectImmediately()) {
                editor.setSuperSelectedShape(shape);
            } else {
                editor.setSelectedShape(shape);
            }
        }
    }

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

    public boolean isEditable() {
        // Renaming is allowed exactly when the shape can be deleted.
        return shape.isDeletable();
    }

    public void onEdit(String newTextValue) {
        setName(newTextValue);
        // Setting the shape name also fires a "Name" event, which shapeListener answers by setting
        // the node name again.
        shape.setName(newTextValue);
    }

    @Override
    public String toString() {
        return name == null ? shape.getName() : name;
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);

        // The version listener is added only for switch shapes, matching the check in uninstall.
        shape.addPropertyChangeListener(shapeListener);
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
     * Format the shape into a reasonable (human-readable) string value.
     *
     * @param shape the shape.
     * @return the toString.
     */
    protected static String toString(RMShape shape) {
        // An explicit shape name wins and gets no decoration at all. Otherwise the label starts
        // from the class name without its "RM" prefix, and the checks that follow run in order, so
        // later ones replace earlier text: a spring shape becomes "Group", and a table row uses
        // its title.
        if (shape.getName() != null) {
            return shape.getName();
        }

        String s = shape.getClass().getSimpleName();

        if (s.startsWith("RM")) {
            s = s.substring(2);
        }

        if (shape instanceof RMConvertable) {
            s = s + " (%s)".formatted(BundleUtil.i18n("words.legacy"));
        }

        if (shape instanceof AbstractRM2DShape rmShape) {

            // rasterized
            if (rmShape.getUseRaster()) {
                s = s + " (%s)".formatted(BundleUtil.i18n("words.raster"));
            }
        }

        if (shape instanceof RMSpringShape) {
            s = "Group";
        }

        if (shape instanceof RMPage page) {
            // The index among the parent's children starts at zero, so the first page gets the
            // label "Page 1".
            int pageNumber = shape.getParent().indexOfChild(shape);
            s += String.format(" %d", pageNumber + 1);

            if (page.isHidden()) {
                s = s + " (%s)".formatted(BundleUtil.i18n("words.hidden"));
            }
        }

        if (shape instanceof RMTableRow rmTableRow) {
            s = rmTableRow.getTitle();
        }

        if (shape instanceof RMCrossTab && !(shape.getParent() instanceof RMCrossTabFrame)) {
            // this is a crosstab that is not within a crosstab frame, so actually a table
            s = "SimpleTable";
        }

        if ((shape instanceof RMCrossTabCell) || (shape instanceof RMCrossTabDivider)) {
            // Removing eight characters from "CrossTabCell" or "CrossTabDivider" leaves "Cell" or
            // "Divider".
            s = s.substring(8);
        }

        // Switches (fragments) get their version attached (with a different color)
        if (shape instanceof RMSwitchShape switchShape) {
            return String.format("<html>%s <small style=\"color: gray;\">(%s)</small>", s, switchShape.getVersion());
        }

        return s;
    }

    protected List<AbstractNavTreeNode> loadChildren() {
        // Empty and Unexpandable shapes get no child nodes; every other child gets a new
        // ShapeNode.
        if (shape.getChildCount() == 0) {
            return new ArrayList<>();
        }

        if (shape instanceof Unexpandable) {
            return new ArrayList<>();
        }

        return shape.getChildren()
                .stream()
                .map(child -> new ShapeNode(context, child))
                .collect(Collectors.toList());
    }

    // if the children change in a way that would change the tree things rearrange.
    private void onChildPropertyChanged() {
        // Unexpandable shapes show no children, so their child changes need no rebuild.
        if (!(shape instanceof Unexpandable)) {
            recreate();
        }
    }
}

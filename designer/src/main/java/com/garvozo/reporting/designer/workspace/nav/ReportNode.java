/*
 * Project-tree node for a report resource that lists the open report's pages as child ShapeNodes
 * while its reporting editor shows the design view and is active. onEditorSelected and
 * onEditorUnselected attach and detach that editor. loadChildren installs listeners on the main
 * RMEditor and its document, and these schedule a rebuild or copy the editor's shape selection
 * into the tree. Cut, copy, paste and delete on child nodes call DesignerPanel's static RM
 * actions, and the node list is not passed to them. XmlClipboardHandler receives the editor hooks
 * and adds the shift-click popup items.
 */
package com.garvozo.reporting.designer.workspace.nav;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.reporting.designer.workspace.design.DesignerPanel;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.editor.RMEditorClipboard;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShape;

import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ReportNode extends ResourceNode {

    /**
     * Non-null only between onEditorSelected and onEditorUnselected; while null,
     * isEditorDesigningAndActive is false and loadChildren leaves the node empty.
     */
    private ReportingResourceEditor editor;
    private final XmlClipboardHandler clipboardHandler;

    public ReportNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
        super(context, workspace, resource);
        clipboardHandler = new XmlClipboardHandler(context, resource);
    }

///////////////////////////////
////////// RM STUFF ///////////
///////////////////////////////

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        // If the RM editor is not currently being displayed, then leave this node empty...
        if (!isEditorDesigningAndActive()) {
            return null;
        }

        // This local RMEditor hides the ReportingResourceEditor field of the same name for the
        // rest of the method.
        RMEditor editor = RMEditor.getMainEditor();
        if (editor == null || editor.getDocument() == null) {
            // No document loaded in the editor yet; try again shortly
            EDTUtil.invokeLater(recreateLater, 250);
            return null;
        }

        // Listeners go on before the children are built, so later selection, content or page
        // changes rebuild this list.
        installEditorListeners(editor);

        List<AbstractNavTreeNode> children = new ArrayList<>();
        // Only pages become direct children here, one ShapeNode each, in the document's page
        // order.
        for (RMPage page : editor.getDocument().getPages()) {
            children.add(new ShapeNode(context, page));
        }
        return children;
    }

    private void installEditorListeners(RMEditor editor) {
        // A single flag guards all three registrations, so repeated loadChildren calls never add
        // duplicate listeners.
        if (!selectionListenerInstalled) {
            selectionListenerInstalled = true;
            editor.addPropertyChangeListener(selectionListener);
            editor.addPropertyChangeListener(editorContentListener);
            editor.getDocument().addPropertyChangeListener(documentChildListener);
        }
    }

    private void uninstallEditorListeners() {
        if (selectionListenerInstalled) {
            selectionListenerInstalled = false;
            // The main editor or its document may already be gone
            RMEditor editor = RMEditor.getMainEditor();
            if (editor != null) {
                editor.removePropertyChangeListener(selectionListener);
                editor.removePropertyChangeListener(editorContentListener);

                if (editor.getDocument() != null) {
                    editor.getDocument().removePropertyChangeListener(documentChildListener);
                }
            }
        }
    }

    /**
     * True between installEditorListeners and uninstallEditorListeners; editorContentListener
     * checks it before attaching to a newly loaded document.
     */
    private boolean selectionListenerInstalled = false;

    /**
     * Listens when the selection changes in the document and updates the nodes in the nav tree.
     */
    private final PropertyChangeListener selectionListener = new PropertyChangeListener() {
        // Scratch state shared by eventCoalesce and the visitor; eventCoalesce resets both before
        // each traversal.
        private List<RMShape> selectedShapes;
        private List<ShapeNode> matchingNodes;

        final TreeVisitor visitor = new TreeVisitor() {
            public boolean visit(TreeNode node) {
                if (node instanceof ShapeNode) {
                    ShapeNode shapeNode = (ShapeNode) node;
                    if (selectedShapes.contains(shapeNode.getShape())) {
                        matchingNodes.add(shapeNode);
                    }
                }
                // Matches are collected as a side effect, and the visitor returns false for every
                // node.
                return false;
            }
        };

        final Runnable eventCoalesce = () -> {
            RMEditor editor = RMEditor.getMainEditor();
            selectedShapes = editor.getSelectedShapes();
            // With nothing selected, the super-selected shape stands in as a one-element
            // selection.
            if (selectedShapes.isEmpty()) {
                selectedShapes = Collections.singletonList(editor.getSuperSelectedShape());
            }

            if (selectedShapes.size() == 1 && selectedShapes.get(0) instanceof RMDocument) {
                // Selecting the document should behave the same as selecting the report in the nav tree...
                select();
            } else {
                matchingNodes = new ArrayList<>(selectedShapes.size());
                // Now that selection has changed, use tree visitor to update selection of corresponding children
                TreeVisitor.depthFirstSearch(ReportNode.this, visitor);
                // If there are multiple nodes, treat non-initial updates as additive
                for (int i = 0; i < matchingNodes.size(); i++) {
                    // Example: with three matches, the first call passes false and the next two
                    // pass true.
                    matchingNodes.get(i).select(i > 0);
                }
            }
        };

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Other editor property changes are ignored by this listener.
            if ("SelectedShapes".equals(evt.getPropertyName()) || "SuperSelectedShape"
                .equals(evt.getPropertyName())) {
                EDTUtil.coalescingInvokeLater(EDTUtil.memoize(eventCoalesce));
            }
        }
    };

    /**
     * Listens for editor changes that affect the report content (and therefore children).
     */
    private final PropertyChangeListener editorContentListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Here editor is the ReportingResourceEditor field, so content swaps are handled only
            // while that editor is showing.
            if ("Content".equals(evt.getPropertyName()) && editor.isShowing()) {
                RMShape oldDoc = (RMShape) evt.getOldValue();
                if (oldDoc != null) {
                    // documentChildListener moves from the old document to the new one. It is
                    // reattached only while the listeners are installed, so the later uninstall,
                    // which reaches only the current document, removes it.
                    oldDoc.removePropertyChangeListener(documentChildListener);
                }
                RMShape newDoc = (RMShape) evt.getNewValue();
                if (newDoc != null && selectionListenerInstalled) {
                    newDoc.addPropertyChangeListener(documentChildListener);
                }
                EDTUtil.coalescingInvokeLater(recreateLater);
            }
        }
    };

    /**
     * Listens for "child" changes in the RM document.
     */
    private final PropertyChangeListener documentChildListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("Child".equals(evt.getPropertyName())) {
                // Only "Child" events trigger a rebuild; other document property changes are
                // ignored.
                EventQueue.invokeLater(recreateLater);
            }
        }
    };

    /**
     * @return whether RM editor is both in design mode and active.
     */
    private boolean isEditorDesigningAndActive() {
        return editor != null && editor.isDesignVisible() && editor.isActive();
    }

    /**
     * When the reporting resource editor is designing and active, delegate selection of
     * the report node to selection of the associated RM document.
     */
    @Override
    public void onSelected() {
        if (isEditorDesigningAndActive()) {
            RMEditor rmEditor = RMEditor.getMainEditor();
            // Selecting the document fires a selection change. selectionListener then sees a lone
            // RMDocument and calls select() on this node, which keeps the tree and the editor in
            // step.
            rmEditor.setSelectedShape(rmEditor.getDocument());
        } else {
            super.onSelected();
        }
    }

    /**
     * One memoized Runnable wraps recreate, and every scheduler in this class passes that same
     * instance.
     */
    private final Runnable recreateLater = EDTUtil.memoize(this::recreate);

    @Override
    protected void recreate(boolean keepSelection) {
        super.recreate(keepSelection);

        // After a rebuild, the thumbnail is refreshed from the report's current snapshot through
        // setThumbnail.
        if (editor != null) {
            // Fetch latest snapshot for the thumbnail
            new ReportingResourceWorkspace.SnapshotUpdater(
                    editor.getReportResource().getSnapshot(),
                    this::setThumbnail
            ).execute();
        }
    }

    @Override
    public boolean useThumbnailTooltip() {
        return true;
    }

    // Kept as a field so the same instance can later be removed as a listener
    private final PropertyChangeListener recreateLaterOnPropChange = evt -> EventQueue.invokeLater(recreateLater);

    @Override
    protected void onEditorSelected(ResourceEditor editor) {
        onEditorUnselected();  // flush current editor if any
        // Unselecting first means the listeners are never registered on two editors at once.
        this.editor = (ReportingResourceEditor) editor;

        clipboardHandler.handleOnEditorSelected(this.editor);

        // A tab switch, an activation change or a new snapshot can change what loadChildren
        // returns, so each one schedules a rebuild.
        editor.addPropertyChangeListener("selectedTab", recreateLaterOnPropChange);
        editor.addPropertyChangeListener("active", recreateLaterOnPropChange);
        editor.addPropertyChangeListener("snapshot", recreateLaterOnPropChange);

        // Force recreation of children now that the editor is set
        if (((ReportingResourceEditor) editor).isDesignVisible()) {
            EventQueue.invokeLater(recreateLater);
        }
    }

    @Override
    protected void onEditorUnselected() {
        // With no editor this does nothing, so the calls from onEditorSelected and uninstall are
        // harmless when nothing is attached.
        if (editor != null) {
            editor.removePropertyChangeListener("selectedTab", recreateLaterOnPropChange);
            editor.removePropertyChangeListener("active", recreateLaterOnPropChange);
            editor.removePropertyChangeListener("snapshot", recreateLaterOnPropChange);

            clipboardHandler.handleOnEditorUnselected();

            // The field is cleared before the rebuild runs, so loadChildren finds no editor and
            // leaves the node empty.
            editor = null;
            uninstallEditorListeners();

            // A rebuild is scheduled only while the node still has a parent.
            if (parent != null) {
                EventQueue.invokeLater(recreateLater);
            }
        }
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        // Removing the node also detaches its editor and every listener.
        onEditorUnselected();
    }

    //////////////////////////////////
    ///////// COPY/PASTE ////////////
    ////////////////////////////////

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    @Nonnull
    private static Stream<RMShape> streamChildren(@Nullable List<? extends AbstractNavTreeNode> selectedChildren) {
        // A null list yields an empty stream, and non-ShapeNode entries are dropped.
        return selectedChildren == null ?
                Stream.empty() :
                selectedChildren.stream()
                        .filter(ShapeNode.class::isInstance)
                        .map(ShapeNode.class::cast)
                        .map(ShapeNode::getShape);
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        // allMatch is true on an empty stream, so copy is allowed when no shape nodes are
        // selected.
        return streamChildren(selectedChildren).allMatch(RMShape::isDeletable);
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        // Cut works on the editor's own selection and returns no Transferable.
        DesignerPanel.doRMCut();
        return null;
    }

    @Nullable
    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        DesignerPanel.doRMCopy();
        return null;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, @Nullable Transferable data) {
        // Only allow paste on a single shape node...
        return selectedChildren != null &&
                selectedChildren.size() == 1 &&
                selectedChildren.get(0) instanceof ShapeNode &&
                data != null && (
                // Paste clipboard contents...
                data.isDataFlavorSupported(RMEditorClipboard.RMDataFlavor) ||
                        // Paste text...
                        data.isDataFlavorSupported(DataFlavor.stringFlavor)
        );
    }

    @Override
    public boolean doPaste(
            List<? extends AbstractNavTreeNode> selectedChildren,
            Transferable clipboardContents,
            boolean isDrop
    ) {
        // The arguments are ignored, and the paste is always reported as done.
        DesignerPanel.doRMPaste();
        return true;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        // anyMatch is false on an empty stream, so delete needs at least one deletable shape.
        return streamChildren(selectedChildren).anyMatch(RMShape::isDeletable);
    }

    @Override
    public void doDelete(@Nonnull List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        log.debugf("Deleting: %s", selectedChildren);
        // Pages are removed right here inside the filter and left out of the list; all other
        // shapes are collected for the editor's delete.
        List<RMShape> theShapes = streamChildren(selectedChildren).filter(shape -> {
            if (shape instanceof RMPage) {
                // Special case; a page isn't deleted by selecting it, but rather by its index
                RMEditor rmEditor = RMEditor.getMainEditor();
                RMPage page = (RMPage) shape;
                if (page.isDeletable()) {
                    // page() is shifted down by one before removePage; for example, a page() of 2
                    // removes index 1.
                    rmEditor.removePage(page.page() - 1);
                } else {
                    log.debug("Can't delete last remaining page from report.");
                }
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        // When only pages were selected, the editor's selection is left untouched and no delete
        // runs.
        if (!theShapes.isEmpty()) {
            // The selection must be set before doRMDelete is called, since the delete is given no
            // shapes.
            RMEditor.getMainEditor().setSelectedShapes(theShapes);
            DesignerPanel.doRMDelete();
        }
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        super.initPopupMenu(menu, paths, selection, modifiers);
        // The clipboard items appear only when the popup was opened with Shift held.
        if ((modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
            menu.addSeparator();
            clipboardHandler.addMenuItems(menu);
        }
    }
}

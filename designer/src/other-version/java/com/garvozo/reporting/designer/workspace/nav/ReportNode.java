/*
 * Project-tree node for a report resource that, while its bound editor shows the design view and
 * is active, lists the pages of the main RMEditor document as ShapeNode children and keeps tree
 * and editor selection in step. onEditorSelected binds the editor and listens for tab, activity
 * and snapshot changes. Those changes, document Content swaps and document Child changes all
 * schedule the same recreateLater runnable, which rebuilds the children on the event thread. The
 * editor and document listeners are added the first time children load and removed when the editor
 * is unselected or the node uninstalled. Cut, copy, paste and delete on child nodes are handed to
 * DesignerPanel's editor actions.
 */
package com.garvozo.reporting.designer.workspace.nav;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.project.resource.ProjectResource;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;

public class ReportNode extends ResourceNode {

    /**
     * Editor bound through onEditorSelected; null when none is bound, which makes loadChildren
     * produce no pages.
     */
    private ReportingResourceEditor editor;

    /**
     * Ensures the three listeners on the main editor and its document are added once;
     * uninstallEditorListeners clears it so a later loadChildren can add them again.
     */
    private boolean selectionListenerInstalled = false;

    public ReportNode(DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource resource) {
        super(context, workspace, resource);
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        // Returning null leaves the node without children whenever the design view is hidden or
        // the editor is inactive.
        if (!isEditorDesigningAndActive()) {
            return null;
        }

        RMEditor editor = RMEditor.getMainEditor();
        // Each retry comes back through this method, so the node keeps rescheduling itself until
        // the main editor has a document.
        if (editor == null || editor.getDocument() == null) {
            // recreate in one quarter of a second, once the editor has a document
            EDTUtil.invokeLater(recreateLater, 250);
            return null;
        } else {
            installEditorListeners(editor);
        }

        List<AbstractNavTreeNode> children = new ArrayList<>();
        // One ShapeNode per page; deeper shapes come from each ShapeNode's own loadChildren.
        for (RMPage rmPage : editor.getDocument().getPages()) {
            children.add(new ShapeNode(context, rmPage));
        }
        return children;
    }

    private void installEditorListeners(RMEditor editor) {
        if (!selectionListenerInstalled) {
            selectionListenerInstalled = true;
            editor.addPropertyChangeListener(selectionListener);
            editor.addPropertyChangeListener(editorContentListener);
            // The document listener belongs to the current document only; editorContentListener
            // moves it when the editor's content is replaced.
            editor.getDocument().addPropertyChangeListener(documentChildListener);
        }
    }

    private void uninstallEditorListeners() {
        if (selectionListenerInstalled) {
            selectionListenerInstalled = false;
            // Removal looks up the main editor again, so the document listener is taken off
            // whatever document that editor holds now.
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
     * Mirrors editor selection into the tree: it collects every ShapeNode whose shape is selected
     * and selects those nodes, or selects this report node when the document itself is selected.
     */
    private final PropertyChangeListener selectionListener = new PropertyChangeListener() {
        // Scratch state shared by eventCoalesce and visitor, replaced on each pass.
        private List<RMShape> selectedShapes;
        private List<ShapeNode> matchingNodes;
        final TreeVisitor visitor = new TreeVisitor() {
            @Override
            public boolean visit(TreeNode node) {
                if (node instanceof ShapeNode) {
                    ShapeNode shapeNode = (ShapeNode) node;
                    if (selectedShapes.contains(shapeNode.getShape())) {
                        matchingNodes.add(shapeNode);
                    }
                }
                return false;
            }
        };

        final Runnable eventCoalesce = () -> {
            RMEditor editor = RMEditor.getMainEditor();
            selectedShapes = editor.getSelectedShapes();
            if (selectedShapes.isEmpty()) {
                // With no plain selection, the super-selected shape is used instead, so a
                // super-selection alone still marks a node.
                selectedShapes = Collections.singletonList(editor.getSuperSelectedShape());
            }
            // No ShapeNode wraps the document itself, so a lone document selection maps to this
            // report node.
            if (selectedShapes.size() == 1 && selectedShapes.get(0) instanceof RMDocument) {
                select();
            } else {
                matchingNodes = new ArrayList<>(selectedShapes.size());
                TreeVisitor.depthFirstSearch(ReportNode.this, visitor);
                for (int i = 0; i < matchingNodes.size(); i++) {
                    // The first match replaces the tree selection and later ones append, e.g.
                    // three selected shapes give select(false), select(true), select(true).
                    matchingNodes.get(i).select(i > 0);
                }
            }
        };

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("SelectedShapes".equals(evt.getPropertyName()) || "SuperSelectedShape".equals(evt.getPropertyName())) {
                // The tree update runs later on the event thread through the coalescing queue, not
                // inside the editor's notification.
                EDTUtil.coalescingInvokeLater(EDTUtil.memoize(eventCoalesce));
            }
        }
    };

    private final PropertyChangeListener editorContentListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("Content".equals(evt.getPropertyName()) && editor.isShowing()) {
                RMShape oldDoc = (RMShape) evt.getOldValue();
                if (oldDoc != null) {
                    // Moves documentChildListener from the old document to the new one so Child
                    // events keep coming from the document on screen.
                    oldDoc.removePropertyChangeListener(documentChildListener);
                }
                RMShape newDoc = (RMShape) evt.getNewValue();
                // Checking the flag keeps the listener off the new document once the listeners
                // have been uninstalled.
                if (newDoc != null && selectionListenerInstalled) {
                    newDoc.addPropertyChangeListener(documentChildListener);
                }
                EDTUtil.coalescingInvokeLater(recreateLater);
            }
        }
    };

    private final PropertyChangeListener documentChildListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A Child change on the document alters the page list this node shows, so the node is
            // rebuilt.
            if ("Child".equals(evt.getPropertyName())) {
                EventQueue.invokeLater(recreateLater);
            }
        }
    };

    private boolean isEditorDesigningAndActive() {
        // Both loadChildren and onSelected depend on all three conditions: an editor is bound, its
        // design view is visible and it is active.
        return editor != null && editor.isDesignVisible() && editor.isActive();
    }

    @Override
    public void onSelected() {
        // Selecting the report node selects the whole document in the editor, which
        // selectionListener maps back to this node; otherwise the default ResourceNode behaviour
        // applies.
        if (isEditorDesigningAndActive()) {
            RMEditor rmEditor = RMEditor.getMainEditor();
            rmEditor.setSelectedShape(rmEditor.getDocument());
        } else {
            super.onSelected();
        }
    }

    /**
     * One runnable instance shared by every listener and by loadChildren's retry, so all rebuild
     * requests schedule the same object.
     */
    private final Runnable recreateLater = EDTUtil.memoize(this::recreate);

    @Override
    protected void recreate(boolean keepSelection) {
        super.recreate(keepSelection);
        // After the rebuild, SnapshotUpdater turns the report's snapshot into this node's
        // thumbnail and passes it to setThumbnail.
        if (editor != null) {
            new ReportingResourceWorkspace.SnapshotUpdater(
                editor.getReportResource().getSnapshot(),
                this::setThumbnail).execute();
        }
    }

    @Override
    public boolean useThumbnailTooltip() {
        return true;
    }

    private final PropertyChangeListener recreateLaterOnPropChange = evt -> EventQueue.invokeLater(recreateLater);

    @Override
    protected void onEditorSelected(ResourceEditor editor) {
        // Unbinds any previous editor first, so its listeners are not left attached when
        // switching.
        onEditorUnselected();
        this.editor = (ReportingResourceEditor) editor;
        editor.addPropertyChangeListener("selectedTab", recreateLaterOnPropChange);
        editor.addPropertyChangeListener("active", recreateLaterOnPropChange);
        editor.addPropertyChangeListener("snapshot", recreateLaterOnPropChange);
        // When the design view is hidden, the rebuild waits for the selectedTab listener instead.
        if (((ReportingResourceEditor) editor).isDesignVisible()) {
            EventQueue.invokeLater(recreateLater);
        }
    }

    @Override
    protected void onEditorUnselected() {
        if (editor != null) {
            editor.removePropertyChangeListener("selectedTab", recreateLaterOnPropChange);
            editor.removePropertyChangeListener("active", recreateLaterOnPropChange);
            editor.removePropertyChangeListener("snapshot", recreateLaterOnPropChange);
            // Clearing editor before the rebuild makes loadChildren return null, so the pages
            // leave the tree.
            editor = null;
            uninstallEditorListeners();
            if (parent != null) {
                EventQueue.invokeLater(recreateLater);
            }
        }
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        onEditorUnselected();
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    @Nonnull
    private static Stream<RMShape> streamChildren(@Nullable List<? extends AbstractNavTreeNode> selectedChildren) {
        // Maps tree nodes to their shapes, skipping non-ShapeNode entries; a null list gives an
        // empty stream, so canCopy returns true and canDelete false for it.
        return selectedChildren == null ? Stream.empty() :
            selectedChildren.stream()
                .filter(ShapeNode.class::isInstance)
                .map(ShapeNode.class::cast)
                .map(ShapeNode::getShape);
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        // Copy needs every selected shape to be deletable, while canDelete needs only one.
        return streamChildren(selectedChildren).allMatch(RMShape::isDeletable);
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        // Cut and copy act on the editor's own selection, which the tree keeps in step, so the
        // node list is unused and no Transferable is returned.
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
        // Paste needs exactly one ShapeNode target and clipboard data in the editor's shape flavor
        // or as plain text.
        return selectedChildren != null && selectedChildren.size() == 1
            && selectedChildren.get(0) instanceof ShapeNode
            && data != null && (data.isDataFlavorSupported(RMEditorClipboard.RMDataFlavor)
            || data.isDataFlavorSupported(DataFlavor.stringFlavor));
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren,
                           Transferable clipboardContents, boolean isDrop) {
        // Pastes through the editor into its current selection and reports success without
        // checking.
        DesignerPanel.doRMPaste();
        return true;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return streamChildren(selectedChildren).anyMatch(RMShape::isDeletable);
    }

    @Override
    public void doDelete(@Nonnull List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        log.debugf("Deleting: %s", selectedChildren);
        // Pages are removed directly and dropped from the list; the other shapes are deleted
        // together by selecting them and running the editor's delete.
        List<RMShape> theShapes = streamChildren(selectedChildren).filter(shape -> {
            if (shape instanceof RMPage) {   //must handle page delete differently from others
                RMEditor rmEditor = RMEditor.getMainEditor();
                RMPage page = (RMPage) shape;
                if (page.isDeletable()) {
                    // page() is one-based while removePage takes an index, e.g. page 3 removes
                    // index 2.
                    rmEditor.removePage(page.page() - 1);
                } else {
                    log.debug("Can't delete last remaining page from report.");
                }
                return false;
            }
            return true;
        }).collect(Collectors.toList());
        // Skipped when only pages were chosen, leaving the editor's selection unchanged.
        if (!theShapes.isEmpty()) {
            RMEditor.getMainEditor().setSelectedShapes(theShapes);
            DesignerPanel.doRMDelete();
        }
    }
}

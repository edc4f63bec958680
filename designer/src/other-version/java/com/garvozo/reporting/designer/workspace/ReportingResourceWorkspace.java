/*
 * Provides the designer workspace for report resources. It wires tabbed report editors, the
 * navigation tree, a welcome home tab, one formatting toolbar, a menu, and keys and inspector
 * frames to whichever report editor is selected. The constructor attaches a tab listener that
 * moves selection listeners and activation calls to the current editor, builds the toolbar
 * actions, creates the frames and subscribes to gateway push notifications; dispose undoes each of
 * these. A project resource listener is added on activation and removed on deactivation or
 * dispose, and it closes tabs whose report was deleted. Toolbar, zoom and edit actions all look up
 * the selected editor when they run.
 */
package com.garvozo.reporting.designer.workspace;

import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.MultiplexedTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.AbstractEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.tabbedworkspace.NewResourceAction;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.ignition.designer.workspacewelcome.RecentlyModifiedTilePanel;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderDelegate;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderPanel;
import com.garvozo.ignition.designer.workspacewelcome.WorkspaceWelcomePanel;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.resource.ReportCompletionDetails;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.design.DesignerMenu;
import com.garvozo.reporting.designer.workspace.design.DesignerPanel;
import com.garvozo.reporting.designer.workspace.design.PreviewPanel;
import com.garvozo.reporting.designer.workspace.inspector.InspectorFrame;
import com.garvozo.reporting.designer.workspace.keys.KeysFrame;
import com.garvozo.reporting.designer.workspace.nav.ReportNode;
import com.garvozo.rm.editor.RMEditorClipboard;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;

import org.apache.commons.io.IOUtils;

public class ReportingResourceWorkspace extends TabbedResourceWorkspace {

    /**
     * Returned by getKey to identify this workspace.
     */
    public static final String WORKSPACE_KEY = "reporting-workspace";
    public static final String REPORT_DESIGNER_PROPNAME = "reportDesignerProp";

    /**
     * Matches the position of reportDesignToolbar, which initMenuAndToolbar adds as the first
     * entry of toolbars.
     */
    public static final int DESIGNER_TOOLBAR_INDEX = 0;

    /**
     * Assigned in initMenuAndToolbar, shown on activation only while the selected editor has its
     * design view visible, and emptied in dispose.
     */
    private DesignerToolbar reportDesignToolbar;
    /**
     * Must be built before initMenuAndToolbar runs, because that method reads this handler's
     * actions to fill the toolbar.
     */
    private final ReportToolbarHandler handler;

    /**
     * Sized for one entry; getToolbars returns this same list, not a copy.
     */
    private final List<CommandBar> toolbars = new ArrayList<>(1);
    private final InspectorFrame inspectorFrame;
    private final KeysFrame keysFrame;

    /**
     * Created in initMenuAndToolbar; getMenu dereferences it, so it is only usable after
     * construction finishes.
     */
    private DesignerMenu menu;

    /**
     * Field initializers run before the constructor body, so selectionListener already exists when
     * the tab listener starts attaching it to editors.
     */
    private final ReportDesignerEditActionHandler editActionHandler = new ReportDesignerEditActionHandler();

    /**
     * Filters gateway push notifications by module id and the "execution_complete" message type;
     * registered in the constructor and removed in dispose.
     */
    private final ReportPushNotificationListener pushNotificationListener =
        new ReportPushNotificationListener("com.garvozo.reporting", "execution_complete");

    /**
     * Kept in a field so dispose can remove the exact instance that the constructor registered.
     */
    private final TabbedWorkspaceListener tabbedWorkspaceListener;

    /**
     * Passed to the superclass constructor; its scope value is the same one the resource
     * listener's filter uses as its application scope.
     */
    public static final ResourceDescriptor DESCRIPTOR = ResourceDescriptor.builder()
        .resourceType(ReportResource.RESOURCE_TYPE)
        .rootFolderText("Reports")
        .rootIcon(NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "reports-icon.png"))
        .icon(NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "report-icon.png"))
        .openIcon(NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "report-open-icon.png"))
        .nounKey("reporting.noun")
        .scope(7)
        .build();

    /**
     * Decodes report snapshot bytes off the Swing event thread and scales the image to a
     * thumbnail. When a result exists, done hands it to the callback on the event thread.
     */
    public static class SnapshotUpdater extends SwingWorker<Optional<BufferedImage>, Void> {

        private static final LoggerEx LOG = ReportingModule.getLogger("Designer.SnapshotUpdater");

        private final byte[] snapshotBytes;
        private final Consumer<BufferedImage> callback;

        public SnapshotUpdater(byte[] snapshotBytes, Consumer<BufferedImage> callback) {
            this.snapshotBytes = snapshotBytes;
            this.callback = callback;
        }

        @Override
        protected Optional<BufferedImage> doInBackground() {
            // Null bytes give an empty result, and a null returned from the mapping function also
            // becomes empty rather than a present null.
            return Optional.ofNullable(snapshotBytes)
                .map(data -> {
                    BufferedImage image = null;

                    try {
                        // ImageIO.read returns null when no reader accepts the data; an
                        // IOException is logged and also leaves image null.
                        image = ImageIO.read(new ByteArrayInputStream(data));
                    } catch (IOException e) {
                        LOG.warn("Unable to build thumbnail for report", e);
                    }

                    if (image == null) {
                        return null;
                    }

                    int w = image.getWidth();
                    int h = image.getHeight();

                    // Landscape images get a width of 250 and portrait or square ones a height of
                    // 300, with the other side kept in proportion. For example, 1000x500 becomes
                    // 250x125 and 400x800 becomes 150x300. Smaller images are enlarged the same
                    // way, so 100x50 becomes 250x125.
                    if (w > h) {
                        h = DrawingUtilities.round(h / (double) w * 250);
                        w = 250;
                    } else {
                        w = DrawingUtilities.round(w / (double) h * 300);
                        h = 300;
                    }

                    return DrawingUtilities.getScaledInstance(image, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
                });
        }

        /**
         * Runs on the event thread after doInBackground. The callback is skipped for an empty
         * result, and a failure surfaces here as ExecutionException and is only logged.
         */
        @Override
        protected void done() {
            try {
                get().ifPresent(callback);
            } catch (InterruptedException | ExecutionException e) {
                LOG.info("Error scaling report snapshot", e);
            }
        }
    }

    public ReportingResourceWorkspace(DesignerContext context) {
        super(context, DESCRIPTOR);

        tabbedWorkspaceListener = new TabbedWorkspaceListener() {

            // Remembers the last selected editor so its listeners can be detached before new ones
            // are attached. Without this, an old editor would keep firing selection changes into
            // the shared edit handler.
            ResourceEditor<?> previous = null;

            @Override
            public void editorSelected(ResourceEditor editor) {
                // The cast holds because newResourceEditor only creates ReportingResourceEditor
                // instances.
                if (previous != null) {
                    previous.removePropertyChangeListener("EditorSelection",
                        ReportingResourceWorkspace.this.editActionHandler.selectionListener);
                    previous.removePropertyChangeListener("EditorSuperSelection",
                        ReportingResourceWorkspace.this.editActionHandler.selectionListener);
                    ((ReportingResourceEditor) previous).notifyDeactivated();
                }

                // Updated even when editor is null, so deselecting everything detaches the old
                // editor and leaves nothing attached.
                previous = editor;

                if (editor != null) {
                    editor.addPropertyChangeListener("EditorSelection",
                        ReportingResourceWorkspace.this.editActionHandler.selectionListener);
                    editor.addPropertyChangeListener("EditorSuperSelection",
                        ReportingResourceWorkspace.this.editActionHandler.selectionListener);
                    ((ReportingResourceEditor) editor).notifyActivated();
                }
            }

            // Only notifies activation; selection listeners are attached when the editor is
            // selected, not when it is opened.
            @Override
            public void editorOpened(ResourceEditor editor) {
                if (editor != null) {
                    ((ReportingResourceEditor) editor).notifyActivated();
                }
            }
        };

        addTabbedWorkspaceListener(tabbedWorkspaceListener);

        // Created before initMenuAndToolbar, which adds this handler's actions to the toolbar.
        handler = new ReportToolbarHandler();

        initMenuAndToolbar();

        // Both frames receive this workspace and are created after the toolbar and menu exist.
        keysFrame = new KeysFrame(this);
        inspectorFrame = new InspectorFrame(this);

        // Paired with the removal in dispose; until then, completion notifications reach open
        // editors through receive.
        GatewayConnectionManager.getInstance().addPushNotificationListener(pushNotificationListener);
    }

    /**
     * Tears down in roughly the reverse order of construction: push listener, tab listener,
     * frames, toolbar contents, editors, resource listener, and then the superclass.
     */
    @Override
    public void dispose() {
        GatewayConnectionManager.getInstance().removePushNotificationListener(pushNotificationListener);

        removeTabbedWorkspaceListener(tabbedWorkspaceListener);

        keysFrame.dispose();
        inspectorFrame.dispose();

        reportDesignToolbar.removeAll();

        // editors is the superclass map of open editors by resource path; only
        // ReportingResourceEditor instances are disposed here.
        editors.values().forEach(editor -> {
            if (editor instanceof ReportingResourceEditor) {
                ((ReportingResourceEditor) editor).dispose();
            }
        });

        // Covers a workspace that is disposed while still active, since the listener is otherwise
        // removed only in onDeactivation; the null check skips removal when no project is loaded.
        if (context.getProject() != null) {
            context.getProject().removeProjectResourceListener(resourceListener);
        }

        // Called last so the superclass still holds editors and context while the steps above use
        // them.
        super.dispose();
    }

    /**
     * Feeds the recently modified tiles. The whole resource is deserialized, the first root object
     * is cast to ReportResource, and its snapshot is returned at full size, unlike
     * SnapshotUpdater. It is empty on serialization or read errors, on no root objects, or on a
     * null snapshot.
     */
    final Optional<BufferedImage> extractThumbnail(ProjectResource resource) {
        XMLDeserializer deserializer = context.createDeserializer();

        try {
            DeserializationContext deser = deserializer.deserialize(resource.getData());

            if (!deser.getRootObjects().isEmpty()) {
                ReportResource report = (ReportResource) deser.getRootObjects().get(0);
                byte[] snapshotBytes = report.getSnapshot();

                if (snapshotBytes != null) {
                    // ImageIO.read yields null for unreadable image formats
                    return Optional.ofNullable(ImageIO.read(new ByteArrayInputStream(snapshotBytes)));
                }
            }
        } catch (SerializationException | IOException ignored) {
        }

        return Optional.empty();
    }

    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {
        // Builds a new report from a default ReportResource. If serialization fails, the error is
        // shown and the builder receives no data.
        Consumer<ProjectResourceBuilder> createBlankReport = builder -> {
            XMLSerializer serializer = context.createSerializer();
            serializer.addObject(new ReportResource());

            try {
                byte[] bytes = serializer.serializeBinary(true);
                builder.putData(bytes);
            } catch (SerializationException ex) {
                ErrorUtil.showError(ex);
            }
        };

        Consumer<ProjectResourceBuilder> createTabularReport = builder -> {
            // Copies the bundled tabular template bytes into the new resource unchanged; a read
            // failure is shown to the user.
            try (InputStream stream = ReportingResourceWorkspace.class.getResourceAsStream("/templates/tabular.bin")) {
                byte[] bytes = IOUtils.toByteArray(stream);
                builder.putData(bytes);
            } catch (IOException ex) {
                ErrorUtil.showError(ex);
            }
        };

        // Arguments are the localized title and two fixed location strings used by the welcome
        // panel.
        return Optional.of(new WorkspaceWelcomePanel(
            BundleUtil.i18n("reporting.Welcome.Title"),
            "/web/status/sys.reports",
            "https://links.vendor.example/81-docs-reporting"
        ) {
            @Override
            protected List<JComponent> createPanels() {
                // Offers the blank and tabular builders under the report root path and opens each
                // created resource through open.
                ResourceBuilderPanel panel = new ResourceBuilderPanel(context, BundleUtil.i18n("reporting.noun"), ReportResource.RESOURCE_TYPE.rootPath(),
                    List.of(
                        ResourceBuilderDelegate.build("reporting.Welcome.BlankReport",
                            SvgIconUtil.getIcon(ReportingResourceWorkspace.class, "blank-report", 32, 32),
                            createBlankReport),
                        ResourceBuilderDelegate.build("reporting.Welcome.TabularReport",
                            SvgIconUtil.getIcon(ReportingResourceWorkspace.class, "tabular-report", 32, 32),
                            createTabularReport)
                    ),
                    ReportingResourceWorkspace.this::open
                );

                // The builder panel comes first, then the recent-report tiles, whose thumbnails
                // come from extractThumbnail.
                return List.of(
                    panel,
                    new RecentlyModifiedTilePanel(
                        context, ReportResource.RESOURCE_TYPE, BundleUtil.i18n("reporting.nouns"),
                        ReportingResourceWorkspace.this::extractThumbnail,
                        ReportingResourceWorkspace.this::open,
                        SvgIconUtil.getIcon(ReportingResourceWorkspace.class, "blank-reports", 32, 32)
                    ));
            }
        });
    }

    public DesignerMenu getDesignerMenu() {
        return menu;
    }

    public EditActionHandler getEditActionHandler() {
        return editActionHandler;
    }

    /**
     * Returns the live list that initMenuAndToolbar filled.
     */
    @Override
    public List<CommandBar> getToolbars() {
        return toolbars;
    }

    /**
     * Valid only after initMenuAndToolbar has created menu, which the constructor guarantees.
     */
    @Override
    public MenuBarMerge getMenu() {
        return menu.getMenuMerge();
    }

    /**
     * Builds a new list on each call, with the keys frame first and the inspector frame second.
     */
    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        List<ResourceWorkspaceFrame> frames = new ArrayList<>(2);

        frames.add(keysFrame);
        frames.add(inspectorFrame);

        return frames;
    }

    public InspectorFrame getInspectorFrame() {
        return inspectorFrame;
    }

    /**
     * Only hides the frame named "Tag Browser"; the other docked frames and the bar manager are
     * left as they are.
     */
    @Override
    public void resetFrames(final DockingManager dockingManager, final DockableBarManager barManager) {
        dockingManager.hideFrame("Tag Browser");
    }

    /**
     * The order of the addButton calls is the left-to-right order of the buttons, with separators
     * between the font, alignment, number format, zoom, ordering, path, alignment-grid and
     * grouping groups.
     */
    private void initMenuAndToolbar() {
        menu = new DesignerMenu();

        reportDesignToolbar = new DesignerToolbar(
            "com.garvozo.reporting", "reporting.Designer.Toolbar.Name");

        reportDesignToolbar.addButton(handler.boldFont);
        reportDesignToolbar.addButton(handler.italicFont);
        reportDesignToolbar.addButton(handler.underlineFont);
        reportDesignToolbar.addSeparator();
        reportDesignToolbar.addButton(handler.alignTextLeft);
        reportDesignToolbar.addButton(handler.alignTextCenter);
        reportDesignToolbar.addButton(handler.alignTextRight);
        reportDesignToolbar.addButton(handler.alignTextJustified);

        reportDesignToolbar.addSeparator();
        reportDesignToolbar.addButton(handler.moneyFormat);
        reportDesignToolbar.addButton(handler.percentFormat);
        reportDesignToolbar.addButton(handler.commaFormat);
        reportDesignToolbar.addButton(handler.addDecimal);
        reportDesignToolbar.addButton(handler.removeDecimal);
        reportDesignToolbar.addSeparator();

        reportDesignToolbar.addButton(handler.zoomIn);
        reportDesignToolbar.addButton(handler.zoomOut);
        reportDesignToolbar.addButton(handler.resetZoom);

        // The arrangement buttons reuse the menu handler's Action objects, so toolbar buttons and
        // menu items share one action and its enabled state.
        DesignerMenu.MenuActionHandler menuActionHandler = menu.getHandler();
        reportDesignToolbar.addSeparator();
        reportDesignToolbar.addButton(menuActionHandler.sendToBack);
        reportDesignToolbar.addButton(menuActionHandler.bringToFront);
        reportDesignToolbar.addSeparator();
        reportDesignToolbar.addButton(menuActionHandler.combinePaths);
        reportDesignToolbar.addButton(menuActionHandler.subtractPaths);

        reportDesignToolbar.addSeparator();
        reportDesignToolbar.addButton(menuActionHandler.makeColLeft);
        reportDesignToolbar.addButton(menuActionHandler.makeColRight);
        reportDesignToolbar.addButton(menuActionHandler.makeRowTop);
        reportDesignToolbar.addButton(menuActionHandler.makeRowBottom);
        reportDesignToolbar.addButton(menuActionHandler.makeRowCenter);
        reportDesignToolbar.addButton(menuActionHandler.makeColCenter);
        reportDesignToolbar.addButton(menuActionHandler.equalSpaceRow);
        reportDesignToolbar.addButton(menuActionHandler.equalSpaceCol);

        reportDesignToolbar.addSeparator();
        reportDesignToolbar.addButton(menuActionHandler.group);
        reportDesignToolbar.addButton(menuActionHandler.ungroup);

        // Added exactly once, which makes it entry DESIGNER_TOOLBAR_INDEX.
        toolbars.add(reportDesignToolbar);
    }

    @Override
    public String getKey() {
        return WORKSPACE_KEY;
    }

    /**
     * Added in onActivation and removed in onDeactivation and dispose. Of the three callbacks,
     * only resource deletion does any work.
     */
    private final ProjectResourceListener resourceListener = new ProjectResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            // Each delete operation is checked against every open editor by resource path. Paths
            // are collected first and removed after the loop, so the editors map is not changed
            // while its values are being iterated.
            signatures.forEach(op -> {
                List<ResourcePath> editorsToRemove = new ArrayList<>();

                for (ResourceEditor<?> editor : editors.values()) {
                    if (Objects.equals(editor.getResourcePath(), op.getResourceId().getResourcePath())) {
                        editorsToRemove.add(editor.getResourcePath());

                        // indexOfComponent gives -1 when the editor is not shown as a tab; tab
                        // removal is then skipped, but listeners are still told the editor closed.
                        int index = indexOfComponent(editor);
                        if (index != -1) {
                            removeTabAt(index);
                        }

                        // Each registered workspace listener gets editorClosed for the removed
                        // editor.
                        for (TabbedWorkspaceListener listener : listeners) {
                            listener.editorClosed(editor);
                        }
                    }
                }

                for (ResourcePath resourceId : editorsToRemove) {
                    editors.remove(resourceId);
                }
            });
        }

        // Limits notifications to report resources in the same scope value as DESCRIPTOR.
        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return ResourceFilter.newBuilder()
                .addResourceType(ReportResource.RESOURCE_TYPE)
                .setApplicationScope(7)
                .build();
        }
    };

    /**
     * The cast holds because newResourceEditor only produces ReportingResourceEditor instances.
     */
    @Override
    public ReportingResourceEditor getSelectedEditor() {
        return (ReportingResourceEditor) super.getSelectedEditor();
    }

    /**
     * Adds one "new report" entry to a folder's popup menu.
     */
    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
        menu.add(new NewReportResourceAction(this, folder));
    }

    /**
     * Called by the superclass when a report is opened; every editor in this workspace is created
     * here.
     */
    @Override
    protected ResourceEditor newResourceEditor(ResourcePath id) {
        return new ReportingResourceEditor(this, id);
    }

    /**
     * Creates a new report from a default ReportResource prototype, using "Report" as the base
     * name.
     */
    public static class NewReportResourceAction extends NewResourceAction {

        public NewReportResourceAction(TabbedResourceWorkspace workspace, ResourceFolderNode folder) {
            super(workspace, folder);

            putValue(NAME, BundleUtil.i18n("reporting.report.new"));
            putValue(SMALL_ICON, IconUtil.getRootIconScaled(getClass(), "report-icon.png", 16));
        }

        @Override
        protected ReportResource createPrototype() {
            return new ReportResource();
        }

        @Override
        protected String newResourceName() {
            return "Report";
        }

    }

    /**
     * Uses the custom folder node so copying reports from the tree offers a report reference as
     * well as the default data.
     */
    @Override
    protected AbstractNavTreeNode createRootNavTreeNode() {
        return new CustomTransferableNode(context, this);
    }

    /**
     * Folder children are made with this same class, so copy behavior applies at every nesting
     * level; all other resources become ReportNode.
     */
    private static class CustomTransferableNode extends ResourceFolderNode {

        public CustomTransferableNode(DesignerContext context, TabbedResourceWorkspace workspace) {
            super(context, workspace);
        }

        public CustomTransferableNode(DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource resource) {
            super(context, workspace, resource);
        }

        @Override
        protected AbstractNavTreeNode createChildNode(ProjectResource resource) {
            if (resource.isFolder()) {
                return new CustomTransferableNode(context, workspace, resource);
            } else {
                return new ReportNode(context, workspace, resource);
            }
        }

        /**
         * When exactly one resource node is selected, the result combines a local report reference
         * with the default transferable. Any other selection returns the default transferable
         * alone.
         */
        @Override
        public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
            Transferable xfer = super.doCopy(selectedChildren);

            if (selectedChildren.size() == 1 && selectedChildren.get(0) instanceof ResourceNode) {
                // A node with no project resource yields a null id in the reference.
                ProjectResourceId id = ((ResourceNode) selectedChildren.get(0))
                    .getProjectResource()
                    .map(ProjectResource::getResourceId)
                    .orElse(null);

                Transferable forDropping = new LocalObjectTransferable(new ReportReferenceTransferable(id));

                // The reference comes first, ahead of the default copy data.
                return new MultiplexedTransferable(new Transferable[]{forDropping, xfer});
            }

            return xfer;
        }

    }

    /**
     * Stops listening for resource changes, commits every open editor, and tells the selected
     * editor it is inactive when its design or preview view is showing.
     */
    @Override
    public void onDeactivation() {
        context.getProject().removeProjectResourceListener(resourceListener);

        commitAll();

        if (getSelectedEditor() != null && getSelectedEditor().isDesignOrPreviewVisible()) {
            getSelectedEditor().notifyDeactivated();
        }
    }

    /**
     * Mirrors onDeactivation. The toolbar is shown only for the design view, while activation is
     * also sent when only the preview is showing.
     */
    @Override
    public void onActivation() {
        context.getProject().addProjectResourceListener(resourceListener);
        reportDesignToolbar.setVisible(getSelectedEditor() != null && getSelectedEditor().isDesignVisible());
        if (getSelectedEditor() != null && getSelectedEditor().isDesignOrPreviewVisible()) {
            getSelectedEditor().notifyActivated();
        }
    }

    /**
     * A non-static inner class, so its actions can reach the selected editor through this
     * workspace at the moment they run.
     */
    public class ReportToolbarHandler {

        Action growFontSize;
        Action reduceFontSize;
        Action boldFont;
        Action italicFont;
        Action underlineFont;
        Action moneyFormat;
        Action percentFormat;
        Action commaFormat;
        Action addDecimal;
        Action removeDecimal;
        Action zoomIn;
        Action zoomOut;
        Action resetZoom;
        Action alignTextLeft;
        Action alignTextCenter;
        Action alignTextRight;
        Action alignTextJustified;

        /**
         * Maps each toolKey to its action. Every ReportAction registers itself here from its
         * constructor, and a repeated key would replace the earlier action.
         */
        Map<String, BaseAction> toolActions = new HashMap<>();

        private ReportToolbarHandler() {
            initActions();
        }

        /**
         * Zoom actions use vector icons directly. Two-argument ReportActions load a PNG by tool
         * key, and three-argument ones look up a vector icon by a separate key.
         */
        private void initActions() {
            zoomIn = new ZoomAction("reporting.Actions.ZoomIn", VectorIcons.get("zoom-in"), ZoomAction.ZOOM_IN);
            zoomOut = new ZoomAction("reporting.Actions.ZoomOut", VectorIcons.get("zoom-out"), ZoomAction.ZOOM_OUT);
            resetZoom = new ZoomAction("reporting.Actions.ZoomFitSize", VectorIcons.get("zoom-reset"), ZoomAction.ZOOM_FIT_SIZE);

            growFontSize = new ReportAction("reporting.Actions.growFontSize", "grow-font");
            reduceFontSize = new ReportAction("reporting.Actions.reduceFontSize", "reduce-font");
            boldFont = new ReportAction("reporting.Actions.boldFont", "text-bold", "text-bold");
            italicFont = new ReportAction("reporting.Actions.italicFont", "text-italic", "text-italic");
            underlineFont = new ReportAction("reporting.Actions.underlineFont", "text-underline", "text-underline");
            alignTextLeft = new ReportAction("reporting.Actions.alignTextLeft", "align-left", "text-left");
            alignTextRight = new ReportAction("reporting.Actions.alignTextRight", "align-right", "text-right");
            alignTextCenter = new ReportAction("reporting.Actions.alignTextCenter", "align-center", "text-center");
            alignTextJustified = new ReportAction("reporting.Actions.alignTextJustified", "align-justified", "text-justified");

            moneyFormat = new ReportAction("reporting.Actions.moneyFormat", "money-format", "currency");
            percentFormat = new ReportAction("reporting.Actions.percentFormat", "percent-format", "percent");
            commaFormat = new ReportAction("reporting.Actions.commaFormat", "comma-format", "integer-decimal");
            addDecimal = new ReportAction("reporting.Actions.addDecimal", "decimal-format-add", "add-decimal");
            removeDecimal = new ReportAction("reporting.Actions.removeDecimal", "decimal-format-remove", "subtract-decimal");
        }

        private class ReportAction extends BaseAction {

            String toolKey;

            /**
             * The icon path is built from the tool key; for example, "grow-font" loads
             * "toolbar/grow-font.png".
             */
            public ReportAction(String bundleKey, String toolKey) {
                super(bundleKey, IconUtil.getRootIcon("toolbar/" + toolKey + ".png"));
                this.toolKey = toolKey;

                toolActions.put(toolKey, this);
            }

            public ReportAction(String bundleKey, String toolKey, String vectorKey) {
                super(bundleKey, VectorIcons.get(vectorKey));
                this.toolKey = toolKey;

                toolActions.put(toolKey, this);
            }

            /**
             * Hands the tool key to the design panel. It does nothing when no editor is selected
             * or only the preview is showing.
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedEditor() != null && getSelectedEditor().isDesignVisible()) {
                    getSelectedEditor().designPanel.activateRMTool(toolKey);
                }
            }
        }

    }

    /**
     * Backs the designer's delete, copy, cut and paste commands for reports. Each operation goes
     * through static DesignerPanel methods, and enabled states are re-queried whenever
     * selectionListener fires a change event.
     */
    public class ReportDesignerEditActionHandler extends AbstractEditActionHandler {

        /**
         * Attached to the selected editor's "EditorSelection" and "EditorSuperSelection"
         * properties by the tab listener.
         */
        public PropertyChangeListener selectionListener = evt -> fireChangeEvent();

        @Override
        public boolean canDelete() {
            boolean rmSelectionVisible = isRMSelectionVisible();
            return rmSelectionVisible
                && getSelectedEditor() != null
                && getSelectedEditor().isDesignVisible()
                && DesignerPanel.hasDeletableShapes();
        }

        /**
         * isRMSelectionVisible already requires a selected editor with its design view visible.
         * The result is therefore true only when an item is selected and hasDeletableShapes holds.
         */
        @Override
        public boolean canCopy() {
            boolean rmSelectionVisible = isRMSelectionVisible();

            if (rmSelectionVisible && getSelectedEditor() != null && getSelectedEditor().isDesignVisible()) {
                return DesignerPanel.hasDeletableShapes();
            } else {
                return rmSelectionVisible;
            }
        }

        /**
         * True when the clipboard content supports any flavor in
         * RMEditorClipboard.SupportedFlavors, checked only while the design view is visible. An
         * IllegalArgumentException leaves it false.
         */
        @Override
        public boolean canPaste(Clipboard clipboard) {
            boolean canPaste = false;

            if (getSelectedEditor() != null && getSelectedEditor().isDesignVisible()) {
                try {
                    Transferable transferable = clipboard.getContents(this);

                    for (DataFlavor flavor : RMEditorClipboard.SupportedFlavors) {
                        if (transferable != null && transferable.isDataFlavorSupported(flavor)) {
                            canPaste = true;
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }

            return canPaste;
        }

        /**
         * The copy is done by the designer panel's own clipboard routine, and no Transferable is
         * returned to the caller.
         */
        @Override
        public Transferable doCopy() {
            DesignerPanel.doRMCopy();
            return null;
        }

        /**
         * Deletes only when the confirm dialog returns Boolean.TRUE; a false or null answer
         * cancels.
         */
        @Override
        public void doDelete() {
            if (Boolean.TRUE.equals(ErrorUtil.showConfirm(
                BundleUtil.i18n("NavTree.ConfirmDelete"),
                BundleUtil.i18n("words.confirm")
            ))) {
                DesignerPanel.doRMDelete();
            }
        }

        @Override
        public Transferable doCut() {
            DesignerPanel.doRMCut();
            return null;
        }

        /**
         * The passed contents are not read; the designer panel pastes from its own clipboard
         * handling.
         */
        @Override
        public void doPaste(Transferable clipboardContents) {
            DesignerPanel.doRMPaste();
        }

        /**
         * Requires a selected editor, a visible design view and a selected item in the designer
         * panel.
         */
        private boolean isRMSelectionVisible() {
            return getSelectedEditor() != null
                && getSelectedEditor().isDesignVisible()
                && DesignerPanel.isRMItemSelected();
        }
    }

    /**
     * Handles report completion pushes. Only scheduled runs of the current project are used, and
     * only reports already open in an editor get their last-run time updated.
     */
    class ReportPushNotificationListener extends FilteredPushNotificationListener {

        public ReportPushNotificationListener(String moduleId, String... messageTypes) {
            super(moduleId, messageTypes);
        }

        @Override
        protected void receive(PushNotification notification) {
            // The cast relies on the filter letting through only this module's
            // "execution_complete" messages.
            ReportCompletionDetails details = (ReportCompletionDetails) notification.getMessage();
            String projectName = context.getProject().getName();

            if (projectName.equals(details.getProjectName()) && details.isScheduledRun()) {
                // Builds the id from the project name, the report resource type and the reported
                // path, then looks up the editor by that id's resource path.
                ProjectResourceId id = new ProjectResourceId(projectName, ReportResource.RESOURCE_TYPE, details.getReportPath());

                ResourceEditor<?> reportEditor = editors.get(id.getResourcePath());

                if (reportEditor instanceof ReportingResourceEditor) {
                    ReportingResourceEditor reportingResourceEditor = (ReportingResourceEditor) reportEditor;
                    reportingResourceEditor.updateLastRun(details.getCompletionDate());
                }
            }
        }
    }

    /**
     * Routes zoom in, zoom out and fit-to-screen to whichever sub-editor is active, design or
     * preview. Any other sub-editor, or any other action code, does nothing.
     */
    public class ZoomAction extends BaseAction {

        public static final int ZOOM_IN = 0;
        public static final int ZOOM_OUT = 1;
        public static final int ZOOM_FIT_SIZE = 2;

        /**
         * Always replaced by the constructor argument; it should be one of the three codes above.
         */
        private int zoomAction = -1;

        public ZoomAction(String bundleKey, Icon icon, int zoomAction) {
            super(bundleKey, icon);

            this.zoomAction = zoomAction;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ReportingResourceEditor editor = getSelectedEditor();

            if (editor != null) {
                ReportingResourceEditor.ReportSubEditor activeSubEditor = editor.getSelectedPanel();
                if (activeSubEditor instanceof DesignerPanel) {
                    switch (zoomAction) {
                        case ZOOM_IN:
                            ((DesignerPanel) activeSubEditor).getZoomIndicator().zoomIn();
                            break;

                        case ZOOM_OUT:
                            ((DesignerPanel) activeSubEditor).getZoomIndicator().zoomOut();
                            break;

                        case ZOOM_FIT_SIZE:
                            ((DesignerPanel) activeSubEditor).fitViewerToScreen();
                            break;
                    }
                } else if (activeSubEditor instanceof PreviewPanel) {
                    switch (zoomAction) {
                        case ZOOM_IN:
                            ((PreviewPanel) activeSubEditor).getZoomIndicator().zoomIn();
                            break;

                        case ZOOM_OUT:
                            ((PreviewPanel) activeSubEditor).getZoomIndicator().zoomOut();
                            break;

                        case ZOOM_FIT_SIZE:
                            ((PreviewPanel) activeSubEditor).fitViewerToScreen();
                            break;
                    }
                }
            }
        }
    }

}

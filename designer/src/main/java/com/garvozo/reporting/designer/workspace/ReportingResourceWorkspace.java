/*
 * Provides the designer workspace for report resources, where each open report gets its own tabbed
 * editor. The workspace also supplies a welcome tab, a toolbar of formatting, zoom and arrangement
 * actions, and two docking frames. Toolbar actions act on the selected editor's design or preview
 * panel. A tab listener moves the selection listeners from the previously selected editor to the
 * newly selected one, so the edit handler only refreshes for the current editor. A project
 * resource listener is added on activation and removed on deactivation or dispose; it closes tabs
 * whose reports were deleted. A push-notification listener, registered in the constructor and
 * removed in dispose, updates the last-run time of an open editor when a scheduled run finishes
 * for this project.
 */
package com.garvozo.reporting.designer.workspace;

import com.garvozo.ignition.client.gateway_interface.AbstractPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.MultiplexedTransferable;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.location.Locatable;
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
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.api.ReportRpc;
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

public class ReportingResourceWorkspace extends TabbedResourceWorkspace implements Locatable {

    /**
     * Returned by getKey to identify this workspace.
     */
    public static final String WORKSPACE_KEY = "reporting-workspace";
    public static final String REPORT_DESIGNER_PROPNAME = "reportDesignerProp";
    public static final int DESIGNER_TOOLBAR_INDEX = 0;

    /**
     * Built in initMenuAndToolbar during construction. onActivation shows it only while the
     * selected editor's design view is visible, and dispose strips its buttons.
     */
    private DesignerToolbar reportDesignToolbar;
    /**
     * Holds the toolbar actions. It must exist before initMenuAndToolbar runs, because that method
     * reads its fields.
     */
    private final ReportToolbarHandler handler;

    /**
     * Holds only the design toolbar, added at the end of initMenuAndToolbar, and is returned as is
     * by getToolbars.
     */
    private final List<CommandBar> toolbars = new ArrayList<>(1);
    private final InspectorFrame inspectorFrame;
    private final KeysFrame keysFrame;
    /**
     * Assigned in initMenuAndToolbar, so getMenu and getDesignerMenu return usable values only
     * after the constructor has run.
     */
    private DesignerMenu menu;
    /**
     * Its selectionListener is attached to whichever editor is selected, so selection changes in
     * that editor re-fire the handler's change event.
     */
    private final ReportingResourceWorkspace.ReportDesignerEditActionHandler editActionHandler = new ReportingResourceWorkspace.ReportDesignerEditActionHandler();

    /**
     * Receives pushed messages for the reporting module id with type "execution_complete". It is
     * registered at the end of the constructor and removed first in dispose.
     */
    private final ReportPushNotificationListener pushNotificationListener = new ReportPushNotificationListener("com.garvozo.reporting", "execution_complete");
    /**
     * Kept in a field so that dispose can remove the same instance that the constructor added.
     */
    private final TabbedWorkspaceListener tabbedWorkspaceListener;

    /**
     * Passed to the superclass. It sets the resource type, root folder label, icons and noun key.
     * Its scope value 7 matches the application scope used in the resource listener's filter.
     */
    public static final ResourceDescriptor RESOURCE_DESCRIPTOR = ResourceDescriptor.builder()
            .resourceType(ReportResource.RESOURCE_TYPE)
            .rootFolderText("Reports")
            .rootIcon(NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "reports-icon.png"))
            .icon(NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "report-icon.png"))
            .openIcon(NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "report-open-icon.png"))
            .nounKey("reporting.noun")
            .scope(7)
            .build();

    /**
     * Set once in the constructor and only exposed through getRpc.
     */
    private final ReportRpc rpc;

    public ReportRpc getRpc() {
        return rpc;
    }

    /**
     * Decodes report snapshot bytes into an image and scales it to a thumbnail on a SwingWorker
     * background thread. The result goes to the callback in done(), which runs on the Swing event
     * thread. The callback is not called when the bytes are null, cannot be decoded, or an error
     * occurs.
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
            // Null bytes give an empty Optional. The mapping function returns null for an
            // undecodable image, which also gives empty.
            return Optional.ofNullable(snapshotBytes).map(data -> {
                BufferedImage image = null;
                try {
                    // ImageIO.read returns null when no reader recognizes the data. An IOException
                    // is logged and ends with the same null.
                    image = ImageIO.read(new ByteArrayInputStream(data));
                } catch (IOException e) {
                    LOG.warn("Unable to build thumbnail for report", e);
                }
                if (image == null) {
                    return null;
                }
                int w = image.getWidth();
                int h = image.getHeight();
                // Landscape images get width 250, and portrait or square images get height 300,
                // keeping the aspect ratio. For example, 1000x500 becomes
                // h=round(500/1000*250)=125, w=250. A 600x900 image becomes
                // w=round(600/900*300)=200, h=300. A 400x400 image takes the else branch and
                // becomes 300x300.
                if (w > h) {
                    // image is wider than it is tall
                    h = DrawingUtilities.round(((double) h / (double) w) * 250.0);
                    w = 250;
                } else {
                    w = DrawingUtilities.round(((double) w / (double) h) * 300.0);
                    h = 300;
                }
                return DrawingUtilities.getScaledInstance(image, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
            });
        }

        @Override
        protected void done() {
            // get() wraps any exception thrown in doInBackground in an ExecutionException. That
            // exception is logged at info level and the callback is skipped, as it is for an empty
            // result.
            try {
                get().ifPresent(callback);
            } catch (InterruptedException | ExecutionException e) {
                LOG.info("Error scaling report snapshot", e);
            }
        }
    }

    /**
     * Order matters: the tab listener is wired first, then the handler before initMenuAndToolbar
     * (which reads its actions), then the frames that take this workspace, and finally the push
     * registration.
     */
    public ReportingResourceWorkspace(DesignerContext context, ReportRpc rpc) {
        super(context, RESOURCE_DESCRIPTOR);

        this.rpc = rpc;

        // Keeps a reference to the last selected editor so its selection listeners can be detached
        // and it can be told it was deactivated when another tab is chosen.
        tabbedWorkspaceListener = new TabbedWorkspaceListener() {
            ResourceEditor<?> previous = null;

            @Override
            public void editorSelected(ResourceEditor editor) {
                // Detaching before attaching keeps exactly one editor feeding selection events to
                // the edit handler. The casts rely on newResourceEditor producing
                // ReportingResourceEditor instances.
                if (previous != null) {
                    previous.removePropertyChangeListener("EditorSelection", editActionHandler.selectionListener);
                    previous.removePropertyChangeListener("EditorSuperSelection", editActionHandler.selectionListener);
                    ((ReportingResourceEditor)previous).notifyDeactivated();
                }
                // Updated even when editor is null, so a later selection does not try to detach
                // from an editor that is already detached.
                previous = editor;
                if (editor != null) {
                    editor.addPropertyChangeListener("EditorSelection", editActionHandler.selectionListener);
                    editor.addPropertyChangeListener("EditorSuperSelection", editActionHandler.selectionListener);
                    ((ReportingResourceEditor)editor).notifyActivated();
                }
            }

            @Override
            public void editorOpened(ResourceEditor editor) {
                // Opening only notifies the editor that it is active. Selection listeners are
                // attached in editorSelected.
                if (editor != null) {
                    ((ReportingResourceEditor) editor).notifyActivated();
                }
            }
        };
        addTabbedWorkspaceListener(tabbedWorkspaceListener);

        handler = new ReportToolbarHandler();
        initMenuAndToolbar();
        keysFrame = new KeysFrame(this);
        inspectorFrame  = new InspectorFrame(this);

        // The proto RPC serializer's push deserializer turns incoming payloads into the
        // ReportCompletionDetails objects that the listener receives.
        GatewayConnectionManager.getInstance().addPushNotificationListener(pushNotificationListener,
                ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationDeserializer());
    }

    @Override
    public void dispose() {
        // Teardown unregisters external listeners first, then the frames, the toolbar buttons and
        // each report editor, and calls super.dispose last.
        GatewayConnectionManager.getInstance().removePushNotificationListener(pushNotificationListener);
        removeTabbedWorkspaceListener(tabbedWorkspaceListener);
        keysFrame.dispose();
        inspectorFrame.dispose();
        reportDesignToolbar.removeAll();
        // editors comes from the superclass. Only entries that are ReportingResourceEditor are
        // disposed here.
        editors.values().forEach(resourceEditor -> {
            if (resourceEditor instanceof ReportingResourceEditor e) e.dispose();
        });
        // The resource listener is only added in onActivation. The project check avoids a null
        // dereference when no project is open.
        if (context.getProject()!=null) {
            context.getProject().removeResourceListener(resourceListener);
        }
        super.dispose();
    }

    /**
     * Supplies full-size thumbnails to the recently-modified tiles on the caller's thread, without
     * the scaling SnapshotUpdater applies. The result is empty when the resource has no data or
     * zero bytes, deserialization yields no root objects, the report has no snapshot, the image
     * cannot be decoded, or serialization or IO fails.
     */
    private Optional<BufferedImage> extractThumbnail(Resource resource) {
        // The hasBytes filter skips empty data before a deserializer is created.
        return resource.getData().filter(ImmutableBytes::hasBytes).flatMap(data -> {
            XMLDeserializer deserializer = context.createDeserializer();
            try {
                DeserializationContext deser = deserializer.deserialize(data.getBytesAsStream());
                if (!deser.getRootObjects().isEmpty()) {
                    // Only the first root object is read, and it is cast to ReportResource.
                    ReportResource report = (ReportResource) deser.getRootObjects().get(0);
                    byte[] snapshotBytes = report.getSnapshot();
                    if (snapshotBytes != null) {
                        return Optional.ofNullable(ImageIO.read(new ByteArrayInputStream(snapshotBytes)));
                    }
                }
            } catch (SerializationException | IOException ignore) {
                // unreadable resources simply have no thumbnail
            }
            return Optional.empty();
        });
    }

    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {

        // Fills a new resource with a serialized default ReportResource. On a serialization
        // failure an error dialog is shown and the builder gets no data.
        Consumer<ResourceBuilder> createBlankReport = builder -> {
            XMLSerializer serializer = context.createSerializer();
            serializer.addObject(new ReportResource());
            try {
                byte[] bytes = serializer.serializeBinary(true);
                builder.putData(bytes);
            } catch (SerializationException ex) {
                ErrorUtil.showError(ex);
            }
        };

        // Copies the bundled tabular template into the new resource. A null stream means the
        // classpath resource is missing, and is turned into an IOException so it reaches the same
        // error dialog. Try-with-resources closes the stream.
        Consumer<ResourceBuilder> createTabularReport = builder -> {
            try (InputStream stream = ReportingResourceWorkspace.class.getResourceAsStream("/templates/tabular.bin")) {
                if (stream == null) {
                    throw new IOException("Unable to find tabular.bin file");
                }
                builder.putData(ImmutableBytes.fromStream(stream));
            } catch (IOException ex) {
                ErrorUtil.showError(ex);
            }
        };

        WorkspaceWelcomePanel welcomePanel = new WorkspaceWelcomePanel(
            BundleUtil.i18n("reporting.Welcome.Title"),
            "/app/services/reports",
            "https://links.example/83-docs-reporting"

        ) {
            @Override
            protected List<JComponent> createPanels() {
                // Two panels: a builder offering blank and tabular reports under the report root
                // path, which opens the created resource through open, and a tile list of recently
                // modified reports that gets thumbnails from extractThumbnail and opens a report
                // on selection.
                return List.of(
                        new ResourceBuilderPanel(
                                ReportingResourceWorkspace.this.context,
                                BundleUtil.i18n("reporting.noun"),
                                ReportResource.RESOURCE_TYPE.rootPath(),
                                List.of(
                                        ResourceBuilderDelegate.build("reporting.Welcome.BlankReport", SvgIconUtil.getIcon(ReportingResourceWorkspace.class, "blank-report", 32, 32), createBlankReport),
                                        ResourceBuilderDelegate.build("reporting.Welcome.TabularReport", SvgIconUtil.getIcon(ReportingResourceWorkspace.class, "tabular-report", 32, 32), createTabularReport)
                                ),
                                ReportingResourceWorkspace.this::open),
                        new RecentlyModifiedTilePanel(
                                ReportingResourceWorkspace.this.context,
                                ReportResource.RESOURCE_TYPE,
                                BundleUtil.i18n("reporting.nouns"),
                                ReportingResourceWorkspace.this::extractThumbnail,
                                ReportingResourceWorkspace.this::open,
                                SvgIconUtil.getIcon(ReportingResourceWorkspace.class, "blank-reports", 32, 32))
                );
            }
        };

        return Optional.of(welcomePanel);
    }

    public DesignerMenu getDesignerMenu() {
        return menu;
    }

    public EditActionHandler getEditActionHandler() {
        return editActionHandler;
    }

    public List<CommandBar> getToolbars() {
        return toolbars;
    }

    public MenuBarMerge getMenu() {
        return menu.getMenuMerge();
    }

    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        // A new list is built on each call, always holding the keys frame followed by the
        // inspector frame.
        List<ResourceWorkspaceFrame> frames = new ArrayList<>(2);
        frames.add(keysFrame);
        frames.add(inspectorFrame);
        return frames;
    }

    public InspectorFrame getInspectorFrame() {
        return inspectorFrame;
    }

    @Override
    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {
        // Resetting only hides the frame named "Tag Browser". Other frames are left as they are.
        dockingManager.hideFrame("Tag Browser");
    }

    private void initMenuAndToolbar() {
        menu = new DesignerMenu();
        reportDesignToolbar = new DesignerToolbar("com.garvozo.reporting", "reporting.Designer.Toolbar.Name");
        // Buttons appear in the order they are added, and separators split them into groups: text
        // style, alignment, number format, zoom, then the arrangement actions.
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

        // The arrangement and grouping buttons use Action objects taken from the menu's handler
        // rather than new ones, so the menu must be created first.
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

        toolbars.add(reportDesignToolbar);
    }

    @Override
    public String getKey() {
        return WORKSPACE_KEY;
    }

    /**
     * Acts only on deletions. Creations and modifications are ignored.
     */
    private final ResourceListener resourceListener = new ResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            // See if any of our open resource editors are deleted here
            signatures.forEach(op -> {
                // Matching paths are gathered during the scan and removed afterwards, because
                // removing from editors while iterating its values view would break the iteration.
                List<ResourcePath> editorsToRemove = new ArrayList<>();
                for (ResourceEditor editor : editors.values()) {
                    // Compares each open editor's path with the deleted resource's path. A match
                    // closes that editor's tab.
                    if (Objects.equals(editor.getResourcePath(), op.getResourceId().getResourcePath())) {
                        editorsToRemove.add(editor.getResourcePath());

                        // indexOfComponent returns -1 when the editor is not currently a tab, in
                        // which case there is no tab to remove.
                        int index = indexOfComponent(editor);
                        if (index != -1) {
                            removeTabAt(index);
                        }

                        // Notify the listeners directly that the editor was closed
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

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            // Restricts notifications to report resources with application scope 7, the same scope
            // as RESOURCE_DESCRIPTOR.
            return ResourceFilter.newBuilder()
                    .addResourceType(ReportResource.RESOURCE_TYPE)
                    .setApplicationScope(7)
                    .build();
        }
    };

    @Override
    public ReportingResourceEditor getSelectedEditor() {
        // The cast assumes that every editor in this workspace was created by newResourceEditor
        // below.
        return (ReportingResourceEditor) super.getSelectedEditor();
    }

    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
        // The folder context menu gets a single "new report" entry, targeting the clicked folder.
        menu.add(new NewReportResourceAction(this, folder));
    }

    @Override
    protected ResourceEditor newResourceEditor(ResourcePath id) {
        return new ReportingResourceEditor(this, id);
    }

    /**
     * Creates a new report from a default ReportResource prototype, with the base name "Report"
     * and a 16-pixel report icon.
     */
    public static class NewReportResourceAction extends NewResourceAction {
        public NewReportResourceAction(TabbedResourceWorkspace workspace, ResourceFolderNode folder) {
            super(workspace, folder);

            putValue(Action.NAME, BundleUtil.i18n("reporting.report.new"));
            putValue(Action.SMALL_ICON, IconUtil.getRootIconScaled(getClass(), "report-icon.png", 16));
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

    @Override
    protected AbstractNavTreeNode createRootNavTreeNode() {
        // The root uses the custom folder node so that the report-copy behavior below applies
        // throughout the tree.
        return new CustomTransferableNode(context, this);
    }

    /**
     * Folder node that builds folders as the same class and leaves as ReportNode. This makes the
     * single-report copy behavior available at every depth.
     */
    private static class CustomTransferableNode extends ResourceFolderNode {
        public CustomTransferableNode(DesignerContext context, TabbedResourceWorkspace workspace) {
            super(context, workspace, true);
        }

        public CustomTransferableNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
            super(context, workspace, resource);
        }

        @Override
        protected AbstractNavTreeNode createChildNode(Resource resource) {
            if (resource.isFolder()) {
                return new CustomTransferableNode(context, workspace, resource);
            } else {
                return new ReportNode(context, workspace, resource);
            }
        }

        @Override
        public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
            // The superclass transferable is always produced. When exactly one resource node is
            // selected, it is paired with a local-object transferable carrying a
            // ReportReferenceTransferable, so drop targets can accept either flavor. The id is
            // null when the node has no project resource.
            Transferable xfer = super.doCopy(selectedChildren);
            if (selectedChildren.size() == 1 && selectedChildren.get(0) instanceof ResourceNode) {
                ResourceId id = ((ResourceNode)selectedChildren.get(0)).getProjectResource().map(Resource::getResourceId).orElse(null);
                Transferable forDropping = new LocalObjectTransferable(new ReportReferenceTransferable(id));

                return new MultiplexedTransferable(new Transferable[]{forDropping, xfer});
            }
            return xfer;
        }
    }

    @Override
    public void onDeactivation() {
        // The listener is removed before committing. commitAll runs before the selected editor is
        // told it is deactivated, and that notice is sent only if its design or preview view is
        // showing.
        context.getProject().removeResourceListener(resourceListener);
        commitAll();
        if ( (getSelectedEditor()!=null) && getSelectedEditor().isDesignOrPreviewVisible()) {
            getSelectedEditor().notifyDeactivated();
        }
    }

    @Override
    public void onActivation() {
        // The toolbar is hidden unless a selected editor is in design view. The editor is notified
        // only when its design or preview view is showing, matching onDeactivation.
        context.getProject().addResourceListener(resourceListener);
        reportDesignToolbar.setVisible((getSelectedEditor() != null) && (getSelectedEditor().isDesignVisible()));
        if ( (getSelectedEditor()!=null) && getSelectedEditor().isDesignOrPreviewVisible()) {
            getSelectedEditor().notifyActivated();
        }
    }

    /**
     * Creates each toolbar action once. toolActions maps every ReportAction's tool key to the
     * action, and the constructors fill it as they are called.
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
        Map<String, BaseAction> toolActions = new HashMap<>();

        private ReportToolbarHandler() {
            initActions();
        }

        private void initActions() {
            // Zoom actions carry vector icons and a mode constant that ZoomAction.actionPerformed
            // switches on.
            zoomIn = new ZoomAction("reporting.Actions.ZoomIn", VectorIcons.get("zoom-in"), ZoomAction.ZOOM_IN);
            zoomOut = new ZoomAction("reporting.Actions.ZoomOut", VectorIcons.get("zoom-out"), ZoomAction.ZOOM_OUT);
            resetZoom = new ZoomAction("reporting.Actions.ZoomFitSize", VectorIcons.get("zoom-reset"), ZoomAction.ZOOM_FIT_SIZE);

            // The two-argument form loads a raster icon from "toolbar/<toolKey>.png". The
            // three-argument form uses a vector icon by key. For example, alignTextLeft sends tool
            // key "align-left" but shows icon "text-left".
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

            public ReportAction(String bundleKey, String toolKey) {
                super(bundleKey, IconUtil.getRootIcon("toolbar/" + toolKey + ".png"));
                this.toolKey = toolKey;
                // Registration uses the tool key, so a later action with the same key would
                // replace the earlier map entry.
                toolActions.put(toolKey, this);
            }

            public ReportAction(String bundleKey, String toolKey, String vectorKey) {
                super(bundleKey, VectorIcons.get(vectorKey));
                this.toolKey = toolKey;
                toolActions.put(toolKey, this);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing unless the selected editor is showing its design view. Otherwise it
                // passes the tool key to the design panel's activateRMTool.
                if ( (getSelectedEditor() != null) && getSelectedEditor().isDesignVisible()) {
                    getSelectedEditor().designPanel.activateRMTool(toolKey);
                }

            }
        }

    }

    /**
     * Edit-menu enablement and commands for the report designer. It asks DesignerPanel's static
     * methods about the current selection, and selectionListener fires a change event so callers
     * re-query the can* methods after each selection change.
     */
    public class ReportDesignerEditActionHandler extends AbstractEditActionHandler {

        public PropertyChangeListener selectionListener = evt -> fireChangeEvent();

        @Override
        public boolean canDelete() {
            boolean rmSelectionVisible = isRMSelectionVisible();

            // Needs a selected item in a visible design view, plus deletable shapes reported by
            // DesignerPanel.
            return rmSelectionVisible && (getSelectedEditor() != null) && (getSelectedEditor().isDesignVisible()) && DesignerPanel.hasDeletableShapes();
        }

        @Override
        public boolean canCopy() {
            boolean rmSelectionVisible = isRMSelectionVisible();

            // isRMSelectionVisible already checks for a selected editor in design view. The result
            // is therefore true only when an item is selected and hasDeletableShapes holds, and
            // false otherwise.
            if (rmSelectionVisible && (getSelectedEditor() != null) && (getSelectedEditor().isDesignVisible())) {
                return DesignerPanel.hasDeletableShapes();
            } else {
                return rmSelectionVisible;
            }


        }

        @Override
        public boolean canPaste(Clipboard clipboard) {
            boolean canPaste = false;

            // Paste is possible only in design view and only when the clipboard offers at least
            // one flavor from RMEditorClipboard.SUPPORTED_FLAVORS. An IllegalArgumentException
            // leaves the result false.
            if ((getSelectedEditor() != null) && (getSelectedEditor().isDesignVisible())) {
                try {
                    Transferable transferable = clipboard.getContents(this);
                    if (transferable != null) {
                        for (DataFlavor flavor : RMEditorClipboard.SUPPORTED_FLAVORS) {
                            if (transferable.isDataFlavorSupported(flavor)) {
                                canPaste = true;
                            }
                        }
                    }
                } catch (IllegalArgumentException ignored) {
                    // Do nothing, return false
                }
            }

            return canPaste;
        }

        @Override
        public Transferable doCopy() {
            // DesignerPanel performs the copy itself, and no Transferable is returned to the
            // caller.
            DesignerPanel.doRMCopy();
            return null;
        }

        @Override
        public void doDelete() {
            // Deletion runs only when the confirm dialog returns Boolean.TRUE. A false or null
            // answer cancels it.
            if (Boolean.TRUE
                    .equals(ErrorUtil.showConfirm(BundleUtil.i18n("NavTree.ConfirmDelete"), BundleUtil.i18n("words.confirm")))) {
                DesignerPanel.doRMDelete();
            }
        }

        @Override
        public Transferable doCut() {
            DesignerPanel.doRMCut();
            return null;
        }

        @Override
        public void doPaste(Transferable clipboardContents) {
            // DesignerPanel pastes on its own, and the passed clipboard contents are not used.
            DesignerPanel.doRMPaste();
        }

        private boolean isRMSelectionVisible() {
            return (getSelectedEditor() != null) && (getSelectedEditor().isDesignVisible()) && DesignerPanel.isRMItemSelected();
        }
    }

    /**
     * Reacts to completion pushes. Only scheduled runs for the currently open project update an
     * open report editor's last-run time.
     */
    class ReportPushNotificationListener extends AbstractPushNotificationListener<ReportCompletionDetails> {

        public ReportPushNotificationListener(String moduleId, String messageType) {
            super(moduleId, messageType);
        }

        @Override
        protected void receive(ReportCompletionDetails details) {
            final String projectName = context.getProject().getName();

            Objects.requireNonNull(details);
            // equals is called on the local project name, so a null project name in the details
            // simply fails the match.
            if (projectName.equals(details.projectName()) && details.isScheduledRun()) {
                // Turns the report path in the message into a resource path under the report type,
                // the same key used by editors.
                ResourcePath path = ReportResource.RESOURCE_TYPE.subPath(details.reportPath());
                // A report with no open editor gives null, which fails the instanceof check, so
                // nothing is updated.
                if (editors.get(path) instanceof ReportingResourceEditor reportingResourceEditor) {
                    reportingResourceEditor.updateLastRun(details.completionDate());
                }
            }
        }
    }

    /**
     * Zoom command for the selected editor. It works on whichever of the design or preview panel
     * is active, and other sub-editors are ignored.
     */
    public class ZoomAction extends BaseAction {
        public static final int ZOOM_IN = 0;
        public static final int ZOOM_OUT = 1;
        public static final int ZOOM_FIT_SIZE = 2;

        /**
         * The -1 start value is always replaced in the constructor by one of ZOOM_IN (0), ZOOM_OUT
         * (1) or ZOOM_FIT_SIZE (2). A value outside these matches no case, and the action does
         * nothing.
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
                // Both panel types expose a zoom indicator and fitViewerToScreen, so each constant
                // has the same meaning in both.
                if (activeSubEditor instanceof DesignerPanel) {
                    switch (zoomAction) {
                        case ZOOM_IN -> ((DesignerPanel) activeSubEditor).getZoomIndicator().zoomIn();
                        case ZOOM_OUT -> ((DesignerPanel) activeSubEditor).getZoomIndicator().zoomOut();
                        case ZOOM_FIT_SIZE -> ((DesignerPanel) activeSubEditor).fitViewerToScreen();
                    }

                } else if (activeSubEditor instanceof PreviewPanel) {
                    switch (zoomAction) {
                        case ZOOM_IN -> ((PreviewPanel) activeSubEditor).getZoomIndicator().zoomIn();
                        case ZOOM_OUT -> ((PreviewPanel) activeSubEditor).getZoomIndicator().zoomOut();
                        case ZOOM_FIT_SIZE -> ((PreviewPanel) activeSubEditor).fitViewerToScreen();
                    }
                }
            }
        }
    }
}

/*
 * Wires reporting support into the Vision designer module. `run` adds XML serialization delegates
 * for the column- and row-filtered data sets and `DataSetConfig` to the hook's shared delegate
 * map. If the Vision module is present, it also adds a "Reporting" palette group of five
 * components and registers a window drop handler. That handler turns a dropped report reference
 * into a `ReportViewer` placed at the drop point. `cleanup` removes only the drop handler, and it
 * must receive the same instance that `run` added.
 */
package com.garvozo.reporting.designer;

import com.garvozo.factorypmi.designer.palette.model.DefaultPaletteItemGroup;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.factorypmi.plugins.reporting.components.ColumnSelectorPanel;
import com.garvozo.factorypmi.plugins.reporting.components.FileExplorer;
import com.garvozo.factorypmi.plugins.reporting.components.PDFViewer;
import com.garvozo.factorypmi.plugins.reporting.components.RowSelectorTree;
import com.garvozo.factorypmi.plugins.reporting.components.columnselector.ColumnFilteredDataSet;
import com.garvozo.factorypmi.plugins.reporting.components.columnselector.DataSetConfig;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.RowFilteredDataSet;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.reporting.components.ReportViewer;
import com.garvozo.reporting.designer.workspace.ReportReferenceTransferable;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.dragdrop.DropReaction;
import com.garvozo.vision.api.designer.dragdrop.DropTargetComponentType;
import com.garvozo.vision.api.designer.dragdrop.WindowDropHandler;
import com.garvozo.vision.api.designer.palette.JavaBeanPaletteItem;
import com.garvozo.vision.api.designer.palette.Palette;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ReportingVisionInit {

    private final DesignerContext context;
    private final ReportingDesignerHook hook;
    /**
     * A single handler instance is created with this object, so the one added in `run` is the one
     * `cleanup` removes.
     */
    private final ReportDropHandler reportDropHandler = new ReportDropHandler();

    ReportingVisionInit(DesignerContext context, ReportingDesignerHook hook) {
        this.context = context;
        this.hook = hook;
    }

    @SuppressWarnings({"deprecation","rawtypes","unchecked"})
    void run() {
        // Delegates are keyed by class in the hook's map; each names the properties written for
        // that type, here "input" and "filteredColumns".
        hook.serializationDelegates.put(
            ColumnFilteredDataSet.class,
            new DefaultObjectSerializationDelegate(true, "input", "filteredColumns")
        );

        hook.serializationDelegates.put(
            RowFilteredDataSet.class,
            new DefaultObjectSerializationDelegate(true, "input", "filteredRows")
        );
        // `DataSetConfig` uses the constructor without the leading boolean and lists five
        // properties.
        hook.serializationDelegates.put(
            DataSetConfig.class,
            new DefaultObjectSerializationDelegate(
                "name",
                "filteredDataSet",
                "excludedColumns",
                "columnNameTranslations",
                "groupingTitle"
            )
        );

        // The Vision module is looked up by id. When it is absent, the palette group and drop
        // handler are skipped, while the serialization delegates above are still registered.
        VisionDesignerInterface sdk = (VisionDesignerInterface) context.getModule("com.garvozo.vision");
        if (sdk != null) {
            Palette palette = sdk.getPalette();
            DefaultPaletteItemGroup group = new DefaultPaletteItemGroup("Reporting");
            // The group icon image is loaded relative to the `ReportingResourceWorkspace` class.
            group.setIcon(NavTreeIcon.createIcon(ReportingResourceWorkspace.class, "reports-icon.png"));
            group.addPaletteItem(new JavaBeanPaletteItem(ReportViewer.class));
            group.addPaletteItem(new JavaBeanPaletteItem(RowSelectorTree.class));
            group.addPaletteItem(new JavaBeanPaletteItem(ColumnSelectorPanel.class));
            group.addPaletteItem(new JavaBeanPaletteItem(FileExplorer.class));
            group.addPaletteItem(new JavaBeanPaletteItem(PDFViewer.class));
            palette.addGroup(group);
            sdk.addWindowDropHandler(reportDropHandler);
        }
    }

    void cleanup() {
        // The module is looked up again rather than cached; the handler is removed only if the
        // module is present.
        VisionDesignerInterface sdk = (VisionDesignerInterface) context.getModule("com.garvozo.vision");
        if(sdk != null){
            sdk.removeWindowDropHandler(reportDropHandler);
        }
    }

    /**
     * An inner class, so it can reach the outer instance. It accepts drops onto containers and
     * creates a report viewer from a dragged report reference.
     */
    private class ReportDropHandler implements WindowDropHandler {
        /**
         * The WindowWorkspace that this ReportDropHandler is related to. Set during 'init'.
         */
        WindowWorkspace workspace;

        @Override
        public void init(WindowWorkspace workspace) {
            this.workspace = workspace;
        }

        @Override
        public DropTargetComponentType getDropTargetComponentType() {
            // Only container components are offered as drop targets, which the cast in
            // `handleDrop` depends on.
            return DropTargetComponentType.Container;
        }

        @Override
        public DropReaction testDrop(DropTargetEvent e) {
            // This is called for both drag-over and drop events: `Copy` accepts a report reference
            // flavor and `None` rejects anything else.
            if (isDataFlavorSupported(e, ReportReferenceTransferable.FLAVOR)) {
                return DropReaction.Copy;
            } else {
                return DropReaction.None;
            }
        }

        @Override
        public boolean handleDrop(JComponent droppedOn, DropTargetDropEvent e) {
            try {
                Object data = e.getTransferable().getTransferData(ReportReferenceTransferable.FLAVOR);
                ReportReferenceTransferable reportRef = (ReportReferenceTransferable)data;
                // The viewer is bound to the report's folder path taken from the dragged resource
                // id.
                String path = reportRef.getResourceId().getFolderPath();
                // Any failure in these casts or lookups, such as a ClassCastException, falls to
                // the catch below and is shown in an error dialog.
                VisionContainer dropContainer = (VisionContainer) droppedOn;
                DesignPanel panel = IgnitionSwingUtilities.getAncestorOfClass(DesignPanel.class,droppedOn);
                // The event location is unzoomed through the enclosing design panel, then
                // converted from the drop target component's coordinates into `droppedOn`'s,
                // placing the viewer under the cursor.
                Point dropPoint = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(),panel.unzoom(e.getLocation()),droppedOn);
                ReportViewer viewer = new ReportViewer();
                viewer.setReportPath(path);
                // New viewers always get a fixed 300 by 400 size at the drop point.
                viewer.setBounds(dropPoint.x,dropPoint.y,300,400);
                // The viewer is added through the workspace captured in `init`, so `init` must
                // have run before any drop.
                workspace.add(dropContainer, viewer);
                // `true` reports the drop as handled; after an error the method falls through to
                // `false`.
                return true;
            } catch (Exception err) {
                ErrorUtil.showError(err);
            }

            return false;
        }

        /**
         * `DropTargetEvent` has no `isDataFlavorSupported`, so the check is dispatched to the drop
         * or drag subclass; any other type, or null, throws.
         */
        private boolean isDataFlavorSupported(DropTargetEvent e, DataFlavor df) {
            if (e instanceof DropTargetDropEvent) {
                return ((DropTargetDropEvent) e).isDataFlavorSupported(df);
            } else if (e instanceof DropTargetDragEvent) {
                return ((DropTargetDragEvent) e).isDataFlavorSupported(df);
            } else {
                throw new RuntimeException("Unknown subclass of DropTargetEvent: " + (e == null ? "null" : e.getClass()));
            }
        }
    }
}

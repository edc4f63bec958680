/*
 * Starts a test designer over a temporary project that holds two one-page reports, then drives
 * reporting components through the UI and checks the resulting component state and project
 * resources. They are reached through the palette, a drag from the project tree, customizer
 * dialogs and a right-click conversion. Each test gets fresh reports and a fresh designer, and the
 * Vision workspace tab is selected before the test body runs. Most Swing calls run inside edt
 * blocks, while polling and dialog answers run outside them. The place, customizer and pathOf
 * helpers take the place of palette placement, the designer's customizer launch and tree
 * navigation.
 */
package com.garvozo.reporting.designer;

import static com.garvozo.reporting.designer.TestDesigner.all;
import static com.garvozo.reporting.designer.TestDesigner.answer;
import static com.garvozo.reporting.designer.TestDesigner.dragged;
import static com.garvozo.reporting.designer.TestDesigner.edt;
import static com.garvozo.reporting.designer.TestDesigner.find;
import static com.garvozo.reporting.designer.TestDesigner.pageReport;
import static com.garvozo.reporting.designer.TestDesigner.waitFor;
import static com.garvozo.reporting.designer.TestDesigner.writeReport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.designer.VisionDesigner;
import com.garvozo.factorypmi.designer.property.customizers.CustomizerDialog;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.factorypmi.plugins.reporting.components.ColumnSelectorPanel;
import com.garvozo.factorypmi.plugins.reporting.components.ReportPanel;
import com.garvozo.factorypmi.plugins.reporting.components.RowSelectorTree;
import com.garvozo.factorypmi.plugins.reporting.components.columnselector.DataSetConfig;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.DesignerFrame;
import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.ignition.designer.HostDesignerContext;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.components.ReportViewer;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.beans.BeanInfoLookup;
import com.garvozo.vision.api.designer.beans.ComponentPopupInitializer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Vision components, their bean infos and customizers, the report drop and the Perspective designer init. */
class VisionComponentsTest {

    /**
     * JUnit gives each test a new directory, and the reports are written into it before
     * TestDesigner.start is given it.
     */
    @TempDir
    Path dir;
    /**
     * Set in start and stopped in stop; context and window are both derived from it.
     */
    private DesignerMain designer;
    private HostDesignerContext context;
    private WindowWorkspace window;

    @BeforeEach
    void start() throws Exception {
        // Each report holds one text shape; "Ops/Daily" sits in a folder, and the first test
        // expects it before "Sales" among the report-path suggestions.
        for (String path : List.of("Sales", "Ops/Daily")) {
            writeReport(dir, path, pageReport(new RMTextShape(36, 36, 540, 24, "Report @Report.Name@")));
        }
        designer = TestDesigner.start(dir);
        context = (HostDesignerContext) designer.getContext();
        window = ((VisionDesigner) context.getModule(DesignerMain.VISION_MODULE_ID)).getWorkspace();
        // The workspace's tabbed-pane ancestor is switched to it and validated, so the window is
        // the shown tab before any component is dropped or placed on it.
        edt(() -> {
            ((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, window)).setSelectedComponent(window);
            window.validate();
            return null;
        });
    }

    @AfterEach
    void stop() {
        designer.stop();
    }

    @Test
    void paletteReportDropAndPerspectiveRegistry() throws Exception {
        // The first palette group must be the reporting group, with its five items in exactly this
        // order.
        PaletteItemGroup group = edt(() -> ((VisionDesigner) context.getModule(DesignerMain.VISION_MODULE_ID))
            .getPalette().getGroups().get(0));
        assertEquals("Reporting", group.getName());
        assertEquals(List.of("Report Viewer", "Row Selector", "Column Selector", "File Explorer", "PDF Viewer"),
            group.getPaletteItems().stream().map(PaletteItem::getDisplayName).toList());

        // the report "Sales" dragged from the project tree and dropped on the window
        JTree tree = ((DesignerFrame) designer.getFrame()).getNavTree();
        edt(() -> {
            tree.setSelectionPath(pathOf(tree, "Sales"));
            Transferable dragged = dragged(tree);
            // The glass component is the drop-target holder that shares a parent with the root
            // container, and its drop target context is needed to build the drop event.
            Component glass = find(window, Component.class, c -> c.getDropTarget() != null
                && c.getParent() == window.getRootContainer().getParent());
            // The event is subclassed to hand back the tree's Transferable directly, with no real
            // drag session; the drop point (120, 80) becomes the viewer's location, at the 300 by
            // 400 size asserted below.
            return window.drop(new DropTargetDropEvent(glass.getDropTarget().getDropTargetContext(), new Point(120, 80),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                @Override
                public Transferable getTransferable() {
                    return dragged;
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return dragged.isDataFlavorSupported(flavor);
                }
            });
        });
        // The dropped viewer is expected to be the root container's first child.
        ReportViewer viewer = edt(() -> (ReportViewer) window.getRootContainer().getComponent(0));
        assertEquals("Sales", viewer.getReportPath());
        assertEquals(new java.awt.Rectangle(120, 80, 300, 400), viewer.getBounds());
        // Rendering finishes after the drop returns, so the page count is polled rather than read
        // once.
        waitFor(10, () -> viewer.getPageCount() == 1);

        PerspectiveDesignerInterface perspective = PerspectiveDesignerInterface.get(context);
        assertNotNull(perspective.getDesignerComponentRegistry().get("ia.reporting.report-viewer"));
        // The suggestion keys come back sorted, so the folder path "Ops/Daily" comes before
        // "Sales".
        assertEquals(List.of("Ops/Daily", "Sales"), new ArrayList<>(perspective.getSuggestionSourceRegistry()
            .getSuggestionSource("report-paths").getSuggestions(null, null).get().keySet()));
    }

    @Test
    void rowAndColumnCustomizersChangeTheirComponents() throws Exception {
        Date date = new Date();
        RowSelectorTree rows = place(new RowSelectorTree());
        edt(() -> {
            // The dataset is given column by column: four rows, each with the same date, and lines
            // North, north, South, South.
            rows.setDataIn(new BasicDataset(List.of("t_stamp", "Line"), List.of(Date.class, String.class),
                new Object[][]{{date, date, date, date}, {"North", "north", "South", "South"}}));
            CustomizerDialog dialog = customizer(rows, "Row Selector Tree Customizer");
            JTree columns = find(dialog, JTree.class, t -> true);
            columns.setSelectionPath(pathOf(columns, "String"));
            // The move button is found by its icon's description, since that is how it is
            // identified here.
            find(dialog, JButton.class, b -> b.getIcon() instanceof ImageIcon i
                && String.valueOf(i.getDescription()).endsWith("navigate_right.png")).doClick();
            find(dialog, JList.class, l -> true).setSelectedIndex(0);
            // the editor's first check box, labelled reporting.RowSelector.CaseInsensitive, ticked
            find(dialog, JCheckBox.class, c -> true).setSelected(true);
            assertTrue(dialog.commit());
            return null;
        });
        JTree rowTree = edt(() -> find(rows, JTree.class, t -> true));
        edt(() -> {
            TreeNode all = (TreeNode) rowTree.getModel().getRoot();
            // Row 0 is the root and row 1 its first child; with North and north merged, either
            // child covers two of the four rows, hence two output rows.
            assertEquals(2, all.getChildCount(), "North and north share a node");
            rowTree.setSelectionPath(rowTree.getPathForRow(1));
            assertEquals(2, rows.getDataOut().getRowCount());
            // Loading a window sets the stored selection, which survives the rebuild it sets off.
            rows.setData(rows.getData());
            assertEquals(2, rows.getDataOut().getRowCount());
            return null;
        });

        ColumnSelectorPanel columns = place(new ColumnSelectorPanel());
        edt(() -> {
            // Declaring the dataset "sales" is what gives the panel the sales_in and sales_out
            // dynamic properties used below.
            columns.setDatasets(new ArrayList<>(List.of(new DataSetConfig("sales"))));
            TreeMap<String, DynamicPropertyDescriptor> props = columns.getDynamicProps();
            // Again column by column: a single row with Line "A", Count 1 and Secret "x".
            props.get("sales_in").setValue(new BasicDataset(List.of("Line", "Count", "Secret"),
                List.of(String.class, Integer.class, String.class), new Object[][]{{"A"}, {1}, {"x"}}));
            columns.setDynamicProps(props);
            CustomizerDialog dialog = customizer(columns, "Column Selector Customizer");
            find(dialog, JList.class, l -> true).setSelectedIndex(0);
            JTable table = find(dialog, JTable.class, t -> true);
            // Table row 0 is Line, relabelled in column 1; row 2 is Secret, and setting column 2
            // on it removes it from the check boxes asserted next.
            table.setValueAt("Production Line", 0, 1);
            table.setValueAt(true, 2, 2);
            assertTrue(dialog.commit());
            return null;
        });
        edt(() -> {
            List<JCheckBox> boxes = all(columns, JCheckBox.class, c -> true);
            assertEquals(List.of("Production Line", "Count"), boxes.stream().map(JCheckBox::getText).toList());
            // Toggling the Count box leaves only Line in sales_out, under its column name rather
            // than its "Production Line" label.
            boxes.get(1).doClick();
            assertEquals(List.of("Line"), ((Dataset) columns.getDynamicProps().get("sales_out").getValue()).getColumnNames());
            return null;
        });
    }

    @Test
    void reportPanelDesignerAndConvert() throws Exception {
        ReportPanel panel = place(new ReportPanel());
        edt(() -> {
            com.reportmill.base.RMDocument template = new com.reportmill.base.RMDocument(612, 792);
            // The text refers to @name@, whose value "World" must reach the viewer of the
            // converted report at the end of the test.
            template.getPage(0).addChild(new com.reportmill.shape.RMText("Hello @name@"));
            panel.setTemplate(template);
            TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>(Map.of(
                "name", new DynamicPropertyDescriptor("name", "", String.class, "World"),
                "unused", new DynamicPropertyDescriptor("unused", "", String.class, "")));
            panel.setDynamicProps(props);
            return null;
        });

        // the Report Designer: delete the dynamic property "unused"
        CustomizerDialog designerDialog = edt(() -> customizer(panel, "Report Designer"));
        edt(() -> {
            JTable table = find(designerDialog, JTable.class, t -> t.getRowCount() == 2);
            // TreeMap order puts "name" before "unused", so table row 1 is the property being
            // deleted.
            table.setRowSelectionInterval(1, 1);
            JButton delete = find(designerDialog, JButton.class, b -> b.getAction() != null
                && "Delete".equals(b.getAction().getValue(Action.NAME)));
            // The click is queued rather than run inside this edt block, so the block returns
            // first and answer(null) can respond to whatever the click prompts.
            SwingUtilities.invokeLater(delete::doClick);
            return null;
        });
        answer(null);
        assertTrue(edt(designerDialog::commit));
        assertEquals(List.of("name"), new ArrayList<>(panel.getDynamicProps().keySet()));

        // right-click > Convert: confirm, name the report, acknowledge
        edt(() -> {
            // The Convert action is the first action the bean info's right-click handler offers
            // for the single panel.
            ComponentPopupInitializer popup = (ComponentPopupInitializer)
                BeanInfoLookup.find(ReportPanel.class).getBeanDescriptor().getValue("right-click-handler");
            Action convert = popup.getActions(List.of(panel), window).get(0);
            // Queued for the same reason as the Delete click, so that the three answers below can
            // be given from this thread.
            SwingUtilities.invokeLater(() -> convert.actionPerformed(new ActionEvent(panel, 0, "convert")));
            return null;
        });
        answer(null);
        answer("Converted");
        answer(null);
        // The resource is named by the second answer, so "Converted" must now exist as a report
        // resource in the project.
        assertTrue(context.getProject().getResource(ReportResource.RESOURCE_TYPE.subPath("Converted")).isPresent());
        JTree tree = ((DesignerFrame) designer.getFrame()).getNavTree();
        waitFor(10, () -> pathOf(tree, "Converted") != null);
        ReportViewer viewer = edt(() -> find(window.getRootContainer(), ReportViewer.class, v -> true));
        // The viewer that replaces the panel is polled until it has rendered one page and been
        // named; it must point at the new report and keep the panel's "name" value.
        waitFor(10, () -> viewer.getPageCount() == 1 && viewer.getName().equals("Report Viewer 1"));
        assertEquals("Converted", viewer.getReportPath());
        assertEquals("World", viewer.getDynamicProps().get("name").getValue());
    }

    /** Places a component on the window as the palette does. */
    private <T extends JComponent> T place(T component) throws Exception {
        return edt(() -> {
            // Fixed bounds of 300 by 300 at (20, 20); the component is added to the root container
            // through the workspace, not directly.
            component.setBounds(20, 20, 300, 300);
            window.add((VisionContainer) window.getRootContainer(), component);
            return component;
        });
    }

    /** The customizer its bean info names, opened on the component as the designer's dialog does (not shown). */
    private CustomizerDialog customizer(JComponent component, String name) throws Exception {
        // orElseThrow fails the test with NoSuchElementException when the bean info names no
        // customizer by that name.
        CustomizerDescriptor descriptor = Arrays.stream(BeanInfoLookup.getCustomizers(component.getClass()))
            .filter(d -> d.getName().equals(name)).findFirst().orElseThrow();
        return new CustomizerDialog(designer.getFrame(), context, descriptor, List.of(component));
    }

    private static TreePath pathOf(JTree tree, String leaf) {
        // getRowCount is read on every pass and grows as rows expand, so children added below are
        // expanded in turn and the whole tree ends up open before the search.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        for (int row = 0; row < tree.getRowCount(); row++) {
            // Rows are matched on the last path component's toString, and the first match wins;
            // null means no match, which the waitFor callers poll on.
            if (tree.getPathForRow(row).getLastPathComponent().toString().equals(leaf)) {
                return tree.getPathForRow(row);
            }
        }
        return null;
    }
}

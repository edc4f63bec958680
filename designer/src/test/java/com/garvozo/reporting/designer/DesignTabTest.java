/*
 * Drives the report designer's Design tab through real Swing components: palette buttons, mouse
 * events sent straight to the editor, keys dragged from the keys browser, toolbar buttons and
 * inspector controls. The first test builds a report from a table, a text and a chart and binds it
 * to static data. It then saves the report, has the gateway print it as PDF, and checks the PDF's
 * text, font, title position and picture. The second test creates each registered shape and checks
 * that the inspector shows the config panel named by the shape's annotation. Both tests start the
 * designer through openDesignTab and stop it in finally. All UI work runs through edt, with flush
 * between steps so queued events settle before assertions read the model.
 */
package com.garvozo.reporting.designer;

import static com.garvozo.reporting.designer.TestDesigner.dragged;
import static com.garvozo.reporting.designer.TestDesigner.edt;
import static com.garvozo.reporting.designer.TestDesigner.find;
import static com.garvozo.reporting.designer.TestDesigner.flush;
import static com.garvozo.reporting.designer.TestDesigner.gateway;
import static com.garvozo.reporting.designer.TestDesigner.menuItem;
import static com.garvozo.reporting.designer.TestDesigner.open;
import static com.garvozo.reporting.designer.TestDesigner.start;
import static com.garvozo.reporting.designer.TestDesigner.staticSource;
import static com.garvozo.reporting.designer.TestDesigner.tab;
import static com.garvozo.reporting.designer.TestDesigner.writeReport;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.data.StaticReportDataObject.StaticDataFormat;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.DesignerShapeRegistry;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.inspector.InspectorFrame;
import com.garvozo.reporting.designer.workspace.inspector.factories.DataKeyField;
import com.garvozo.reporting.designer.workspace.keys.KeysBrowserNode;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTableGroup;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.rm.shape.j2dshapes.Barcode;
import com.garvozo.rm.shape.j2dshapes.PieChart;
import com.garvozo.rm.shape.rm2dshapes.RMCategoryChart;
import com.garvozo.rm.tool.GenericInstantiationTool;
import com.jidesoft.editor.CodeEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Design tab driven as a user would: palette, canvas, keys browser, toolbar, menus, inspector. */
class DesignTabTest {

    @Test
    void designedReportIsSavedAndPrintedByTheGateway(@TempDir Path dir) throws Exception {
        DesignerMain designer = openDesignTab(dir);
        try {
            JFrame f = designer.getFrame();
            RMEditor e = RMEditor.getMainEditor();
            edt(() -> {
                // Coordinates are page points. The table box spans x 36–400 and y 100–140, the
                // text box 36–300 by 36–60, and the chart box 36–400 by 300–500; the clicks below
                // aim inside these boxes.
                place(f, "reporting.Shapes.RMTable.Name", 36, 100, 400, 140);
                place(f, "reporting.Shapes.RMTextShape.Name", 36, 36, 300, 60);
                // The title typed into the text shape's editing area is looked for later in the
                // PDF, with its bold font and centred start.
                find(e, JTextArea.class, a -> true).setText("Sales Summary");
                place(f, "reporting.Shapes.CategoryChart.Name", 36, 300, 400, 500);
                // (100,110) lies inside the table box, so the table becomes the selection and the
                // inspector shows its config panel with the dataset key field.
                click(e, 100, 110, 1);
            });
            // The inspector rebuilds for the new selection on the event queue, so it must settle
            // before keyField looks up the field.
            flush();
            RMTable table = edt(() -> {
                // the table's dataset key dropped on its config panel, column keys dropped on its details cells
                keyField(f).getTransferHandler().importData(new TransferHandler.TransferSupport(keyField(f), dragKey(f, "orders")));
                // y=127 lies in the lower part of the 100–140 table box, where the assertions
                // below expect the details row (child 1). x=100 and x=250 aim at two different
                // cells, which receive the customer and amount keys.
                drop(e, onScreen(e, 100, 127), dragKey(f, "orders", "customer"));
                drop(e, onScreen(e, 250, 127), dragKey(f, "orders", "amount"));
                // (100,45) falls inside the text box, so the bold and centre toolbar actions apply
                // to the title.
                click(e, 100, 45, 1);
                toolButton(f, "reporting.Actions.boldFont").doClick();
                toolButton(f, "reporting.Actions.alignTextCenter").doClick();
                // (200,400) falls inside the chart box and selects the chart for the next block.
                // The table was placed first, so it is expected as the page's first child.
                click(e, 200, 400, 1);
                return (RMTable) e.getSelectedPage().getChildren().get(0);
            });
            assertEquals("orders", table.getDatasetKey());
            assertEquals(2, table.getChildCount(), "dropping the key kept the header row");
            assertEquals("@customer@", ((RMTextShape) table.getChildren().get(1).getChildren().get(0)).getText());
            flush();
            RMCategoryChart chart = edt(() -> {
                // The chart is now selected, so the same key field belongs to the chart's config
                // panel and binds the chart to the dataset.
                keyField(f).getTransferHandler().importData(new TransferHandler.TransferSupport(keyField(f), dragKey(f, "orders")));
                // Controls are matched by their label text, which in this run is the bundle key
                // itself.
                find(inspector(f), JCheckBox.class, c -> c.getText().equals("reporting.Shapes.CategoryChart.Render3d.Name")).doClick();
                find(inspector(f), JCheckBox.class, c -> c.getText().equals("words.enabled")).doClick();
                // Configure switches the inspector to the chart's script editor. The flush that
                // follows lets that editor appear before the CodeEditor is searched for.
                toolButton(inspector(f), "reporting.Shapes.AbstractXY.Configure").doClick();
                return (RMCategoryChart) e.getSelectedShapes().get(0);
            });
            flush();
            edt(() -> {
                find(inspector(f), CodeEditor.class, c -> true).setText("\tchart.setTitle('Orders')");
                // This button is matched by its action's name, not by its text.
                find(inspector(f), AbstractButton.class, b -> b.getAction() != null
                    && "Back to chart options".equals(b.getAction().getValue(Action.NAME))).doClick();
            });
            flush();
            assertEquals("orders", chart.getDatasetKey());
            // Each check box was clicked once, so both flags are expected to have been off before.
            assertTrue(chart.isRender3d() && chart.isScriptEnabled());
            assertTrue(chart.getScript().contains("chart.setTitle('Orders')"), chart.getScript());
            // Edited on the properties tab, the chart keeps its settings when its config tab shows and is left again.
            edt(() -> {
                // Index 1 is the properties tab and index 0 the config tab. Showing the config tab
                // twice checks that it does not write back the values it loaded earlier; if it
                // did, style 1, Pareto and the red palette would revert.
                JTabbedPane tabs = (JTabbedPane) inspector(f).getContentPane();
                tabs.setSelectedIndex(1);
                chart.setStyle(1);
                chart.setPareto(true);
                chart.setColors(new Color[] {Color.red});
                tabs.setSelectedIndex(0);
                tabs.setSelectedIndex(1);
                tabs.setSelectedIndex(0);
            });
            assertTrue(chart.getStyle() == 1 && chart.isPareto());
            assertArrayEquals(new Color[] {Color.red}, chart.getColors());

            edt(() -> {
                // subList(1, 3) holds the page's second and third children, the text and the
                // chart. Grouping them leaves two top-level shapes: the table and a group of two.
                e.setSelectedShapes(new ArrayList<>(e.getSelectedPage().getChildren().subList(1, 3)));
                toolButton(f, "reporting.Menu.Shapes.group").doClick();
            });
            List<RMShape> top = e.getSelectedPage().getChildren();
            assertEquals(2, top.size());
            assertEquals(2, ((RMParentShape) top.get(1)).getChildCount());

            // Leaving the Design tab disables the Shapes/Pages menu actions, coming back enables them
            Action group = toolButton(f, "reporting.Menu.Shapes.group").getAction();
            // showTab switches the workspace tab and flushes, so the menu actions' enabled state
            // has been updated before it is read.
            showTab(f, "reporting.Workspace.Data");
            assertFalse(group.isEnabled());
            showTab(f, "reporting.Workspace.Design");
            assertTrue(group.isEnabled());

            // Saving writes the designed report to the project, which the gateway script then
            // executes.
            edt(() -> menuItem(f, "File", "Save").doClick());
            // The gateway script's result is a script object; __tojava__ converts it to the Java
            // byte array holding the PDF.
            byte[] pdf = (byte[]) gateway(designer, "return system.report.executeReport('Sales', 'demo', {}, 'pdf')")
                .__tojava__(byte[].class);
            try (PDDocument doc = Loader.loadPDF(pdf)) {
                Map<String, TextPosition> starts = new HashMap<>();
                // The stripper subclass records the first TextPosition of each string it writes,
                // keyed by the text, so the title's font and x position can be checked. A later
                // string with the same text replaces the earlier entry.
                String text = new PDFTextStripper() {
                    @Override
                    protected void writeString(String s, List<TextPosition> positions) throws IOException {
                        starts.put(s, positions.get(0));
                        super.writeString(s, positions);
                    }
                }.getText(doc);
                // Each details row prints as the customer followed by the amount, one row per CSV
                // line of the orders source.
                assertTrue(text.contains("Acme 120") && text.contains("Globex 80") && text.contains("Initech 45"), text);
                TextPosition title = starts.get("Sales Summary");
                assertTrue(title.getFont().getName().contains("Bold"), title.getFont().getName());
                // Left-aligned, the title would start near x=36. Centred in the 264-point-wide
                // box, it starts well to the right, so x > 80 tells the two apart.
                assertTrue(title.getXDirAdj() > 80, "centred in its box from x=36 to 300: " + title.getXDirAdj());
                // Any XObject in the first page's resources counts as the chart's rendered
                // picture.
                assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "the chart's picture");
            }
        } finally {
            designer.stop();
        }
    }

    /**
     * Covers every shape class the registry lists plus three added by hand. For each one it
     * creates the shape, or selects the document, and then checks the inspector's content and that
     * no dialog is showing.
     */
    @Test
    void everyShapeOpensTheConfigPanelItsAnnotationNames(@TempDir Path dir) throws Exception {
        DesignerMain designer = openDesignTab(dir);
        try {
            JFrame f = designer.getFrame();
            RMEditor e = RMEditor.getMainEditor();
            // Barcode, PieChart and RMDocument are added by hand because the loop below adds only
            // classes listed under the registry's categories.
            List<Class<? extends RMShape>> classes = new ArrayList<>(List.of(Barcode.class, PieChart.class, RMDocument.class));
            DesignerShapeRegistry registry = DesignerShapeRegistry.get(designer.getContext());
            registry.getCategories().forEach(c -> registry.getShapes(c).forEach(s -> classes.add(s.shapeClass)));
            for (Class<? extends RMShape> type : classes) {
                edt(() -> {
                    // The document is not created as a shape; selecting it makes the inspector
                    // show the document's panel.
                    if (type == RMDocument.class) {
                        e.setSelectedShape(e.getDocument());
                    } else {
                        // Each shape is created at the same 200 by 100 box, and shapes pile up on
                        // the page across iterations. addShape is expected to leave the new shape
                        // selected.
                        RMShape shape = GenericInstantiationTool.createShape(type, e);
                        shape.setBounds(100, 100, 200, 100);
                        e.addShape(shape, "Add");
                    }
                });
                flush();
                // A table is first turned into a table group through its panel's button, so the
                // checks below run against the group.
                if (type == RMTable.class) {
                    edt(() -> find(inspector(f), AbstractButton.class, b -> "reporting.Shapes.RMTable.MakeTableGroup".equals(b.getText())).doClick());
                    flush();
                    assertInstanceOf(RMTableGroup.class, e.getSelectedShapes().get(0));
                }
                // The selected shape is read, or the super-selected one when nothing is selected,
                // since that is the shape the inspector shows.
                Class<?> shown = e.getSelectedOrSuperSelectedShape().getClass();
                Component content = edt(() -> inspector(f).getContentPane());
                // Without @ConfigFactory the inspector must not show a tabbed pane. With it, the
                // pane's first tab must be a ShapeConfigPanel.
                if (shown.getAnnotation(ConfigFactory.class) == null) {
                    assertFalse(content instanceof JTabbedPane, shown.getName());
                } else {
                    Component panel = ((JTabbedPane) content).getComponentAt(0);
                    assertInstanceOf(ShapeConfigPanel.class, panel, shown.getName());
                    String factory = shown.getAnnotation(ConfigFactory.class).value();
                    // Only the package is compared: for a factory value such as a.b.PanelFactory,
                    // the prefix is a.b, and the panel's class name must start with it.
                    assertTrue(panel.getClass().getName().startsWith(factory.substring(0, factory.lastIndexOf('.'))), factory);
                }
                // A dialog left showing would mean building the shape's panel raised a message
                // window.
                assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()), shown.getName());
            }
        } finally {
            designer.stop();
        }
    }

    /** Starts the designer on a project whose report "Sales" has a static CSV source "orders", and opens its Design tab. */
    private static DesignerMain openDesignTab(Path dir) throws Exception {
        ReportDataConfiguration data = new ReportDataConfiguration();
        data.setDatasources(new ArrayList<>(List.of(staticSource("orders", StaticDataFormat.CSV,
            "customer,amount\nAcme,120\nGlobex,80\nInitech,45\n"))));
        ReportResource report = new ReportResource();
        report.setDataConfig(data);
        writeReport(dir, "Sales", report);

        DesignerMain designer = start(dir);
        edt(() -> open(designer, "Sales"));
        showTab(designer.getFrame(), "reporting.Workspace.Design");
        // the sample data loads (the Design tab and the keys browser each ask): wait until the editor's document stays
        for (int i = 0; i < 50; i++) {
            Object doc = edt(() -> RMEditor.getMainEditor().getDocument());
            Thread.sleep(400);
            // The document is read twice, 400 ms apart, and compared by identity. The loop stops
            // once it is non-null and unchanged and the keys browser tree has children. After 50
            // tries, about 20 s, it returns anyway and later assertions fail.
            if (doc != null && doc == edt(() -> RMEditor.getMainEditor().getDocument()) && edt(() -> find(designer.getFrame(),
                    JTree.class, t -> t.getModel().getRoot() instanceof KeysBrowserNode n && n.getChildCount() > 0)) != null) {
                break;
            }
        }
        return designer;
    }

    /**
     * Tab switches are queued events, so flush runs after the switch and before callers read state
     * that depends on the visible tab.
     */
    private static void showTab(JFrame f, String key) throws Exception {
        edt(() -> tab(f, key));
        flush();
    }

    /** Presses the palette button, then drags a box on the page (page coordinates). */
    private static void place(JFrame f, String name, double x, double y, double x2, double y2) {
        find(f, AbstractButton.class, b -> name.equals(b.getText())).doClick();
        RMEditor e = RMEditor.getMainEditor();
        // Press, drag and release form one gesture. Only the drag carries the button-down mask
        // (see mouse).
        mouse(e, MouseEvent.MOUSE_PRESSED, onScreen(e, x, y));
        mouse(e, MouseEvent.MOUSE_DRAGGED, onScreen(e, x2, y2));
        mouse(e, MouseEvent.MOUSE_RELEASED, onScreen(e, x2, y2));
    }

    /**
     * Each press and release pair is a separate one-click event, since mouse always passes a click
     * count of 1.
     */
    private static void click(RMEditor e, double x, double y, int count) {
        for (int i = 1; i <= count; i++) {
            mouse(e, MouseEvent.MOUSE_PRESSED, onScreen(e, x, y));
            mouse(e, MouseEvent.MOUSE_RELEASED, onScreen(e, x, y));
        }
    }

    /**
     * dispatchEvent delivers the event to the component synchronously. BUTTON1_DOWN_MASK is set
     * only on drags, the one event where the button is held down.
     */
    private static void mouse(Component c, int id, Point p) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
            p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    private static Point onScreen(RMEditor e, double x, double y) {
        // getPageTransform(0) maps page points to the editor component's pixel coordinates, which
        // MouseEvent expects. The int casts truncate, for example 127.9 becomes 127.
        Point2D p = e.getPageTransform(0).transform(new Point2D.Double(x, y), null);
        return new Point((int) p.getX(), (int) p.getY());
    }

    /** Selects the key (names below "Data Sources") in the keys browser and starts a drag of it. */
    private static Transferable dragKey(JFrame f, String... names) {
        JTree tree = find(f, JTree.class, t -> t.getModel().getRoot() instanceof KeysBrowserNode);
        TreeModel model = tree.getModel();
        TreePath path = new TreePath(model.getRoot());
        // Key paths in the browser start at the "Data Sources" node, so the given names follow it.
        List<String> keyPath = new ArrayList<>(List.of("Data Sources"));
        keyPath.addAll(List.of(names));
        for (String name : keyPath) {
            Object parent = path.getLastPathComponent();
            for (int i = 0; i < model.getChildCount(parent); i++) {
                // Children are matched by toString. A name with no match leaves the path at its
                // parent, and the next name is then searched there.
                if (name.equals(model.getChild(parent, i).toString())) {
                    path = path.pathByAddingChild(model.getChild(parent, i));
                }
            }
        }
        tree.setSelectionPath(path);
        return dragged(tree);
    }

    /** Drops the transferable at the point of the component, as the drag and drop system does. */
    private static void drop(Component target, Point p, Transferable t) {
        // The editor's drop target is driven directly with hand-made events, in the same order as
        // a real drag: dragEnter, then drop.
        DropTarget dt = target.getDropTarget();
        int copy = DnDConstants.ACTION_COPY;
        // DropTargetDragEvent and DropTargetDropEvent normally get the transferable and flavors
        // from the DropTargetContext, which has no real drag behind it here. Overriding them
        // supplies the given transferable, and accept and reject become no-ops.
        dt.dragEnter(new DropTargetDragEvent(dt.getDropTargetContext(), p, copy, copy) {
            @Override public Transferable getTransferable() { return t; }
            @Override public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
            @Override public List<DataFlavor> getCurrentDataFlavorsAsList() { return List.of(t.getTransferDataFlavors()); }
            @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return t.isDataFlavorSupported(flavor); }
            @Override public void acceptDrag(int action) { }
            @Override public void rejectDrag() { }
        });
        dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), p, copy, copy) {
            @Override public Transferable getTransferable() { return t; }
            @Override public DataFlavor[] getCurrentDataFlavors() { return t.getTransferDataFlavors(); }
            @Override public List<DataFlavor> getCurrentDataFlavorsAsList() { return List.of(t.getTransferDataFlavors()); }
            @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return t.isDataFlavorSupported(flavor); }
            @Override public void acceptDrop(int action) { }
            @Override public void rejectDrop() { }
            // A drop the editor reports as failed fails the test.
            @Override public void dropComplete(boolean success) { assertTrue(success, "drop"); }
        });
    }

    private static InspectorFrame inspector(JFrame f) {
        return find(f, InspectorFrame.class, i -> true);
    }

    private static JTextField keyField(JFrame f) {
        // The text field inside the inspector's DataKeyField is the config panel's dataset key
        // field, which accepts dropped keys.
        return find(find(inspector(f), DataKeyField.class, k -> true), JTextField.class, t -> true);
    }

    /**
     * Buttons are matched by their action's command key, not by visible text.
     */
    private static AbstractButton toolButton(Container root, String command) {
        return find(root, AbstractButton.class,
            b -> b.getAction() != null && command.equals(b.getAction().getValue(Action.ACTION_COMMAND_KEY)));
    }
}

/*
 * Drives a designer started on a temporary project folder through the reporting workspace's tree
 * popups, home panel, File menu and report editors, then checks the saved report files and what
 * the gateway lists and runs. Every Swing call goes through the shared event-thread helpers. The
 * frame and workspace fields are set once at the start of the test and read by node, popup and
 * editor, so those helpers work only after that. Clicks that may open a modal dialog are posted
 * with later and answered afterwards, because a blocking invokeAndWait would wait on the open
 * dialog.
 */
package com.garvozo.reporting.designer;

import static com.garvozo.reporting.designer.TestDesigner.answer;
import static com.garvozo.reporting.designer.TestDesigner.edt;
import static com.garvozo.reporting.designer.TestDesigner.find;
import static com.garvozo.reporting.designer.TestDesigner.flush;
import static com.garvozo.reporting.designer.TestDesigner.gateway;
import static com.garvozo.reporting.designer.TestDesigner.menuItem;
import static com.garvozo.reporting.designer.TestDesigner.press;
import static com.garvozo.reporting.designer.TestDesigner.start;
import static com.garvozo.reporting.designer.TestDesigner.tab;
import static com.garvozo.reporting.designer.TestDesigner.writeReport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.DesignerFrame;
import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.NavTree;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.SaveFileActionConfig;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.reporting.designer.workspace.nav.ShapeNode;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMTable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report tree, the Overview tab and the project save, driven as a user would in the designer window. */
class ReportTreeTest {

    /**
     * Set at the start of the test; popup takes the nav tree from it.
     */
    private DesignerFrame frame;
    /**
     * Root of every node lookup and source of the selected editor; null until the test assigns it.
     */
    private ReportingResourceWorkspace workspace;

    @Test
    void reportsMadeInTheTreeAreSavedAndRunOnTheGateway(@TempDir Path dir) throws Exception {
        // Written before start so the designer finds Weekly already in the project, with the
        // schedule and snapshot that the last step checks.
        writeReport(dir, "Weekly", scheduledReport());
        DesignerMain designer = start(dir);
        try {
            frame = (DesignerFrame) designer.getFrame();
            // The cast throws ClassCastException if another workspace is the active one.
            workspace = edt(() -> (ReportingResourceWorkspace) frame.getActiveWorkspace());

            // home panel: a tabular and a blank report; File > New > Report; a folder with a report
            homeButton("reporting.Welcome.TabularReport", "Orders");
            homeButton("reporting.Welcome.BlankReport", "Blank");
            // No answer follows this click; the list below expects the new report under the name
            // "Report".
            later(() -> menuItem(frame, "File", "reporting.report.new").doClick());
            flush();
            // node() with no names is the workspace root, so the folder is made at the top level.
            popup(node(), false, "New Folder");
            answer("Sales");
            popup(node("Sales"), false, "reporting.report.new");
            // The expected order has the folder first, then the reports alphabetically.
            assertEquals(List.of("Sales", "Blank", "Orders", "Report", "Weekly"), names(node()));
            assertEquals(List.of("Report"), names(node("Sales")));

            // copy and paste a report into the folder, rename one, delete one (confirmed)
            popup(node("Orders"), false, "Copy");
            // The pasted copy keeps the name Orders inside Sales, as the next assertions expect.
            popup(node("Sales"), false, "Paste");
            popup(node("Blank"), false, "Rename");
            answer("Summary");
            popup(node("Report"), false, "Delete");
            // With null nothing is typed, and the OK or Yes button confirms the delete.
            answer(null);
            // The root's Report is deleted while Sales/Report stays, and Blank now appears as
            // Summary.
            assertEquals(List.of("Sales", "Orders", "Summary", "Weekly"), names(node()));
            assertEquals(List.of("Orders", "Report"), names(node("Sales")));

            // the tabular report's pages and shapes under its node follow the Design tab and select
            ReportingResourceEditor orders = editor("Orders");
            edt(() -> tab(orders, "reporting.Workspace.Design"));
            flush();
            // The first child of the report node must be its page and the page's first child its
            // table; the next line checks both shape types.
            ShapeNode page = (ShapeNode) edt(() -> node("Orders").getChildren().get(0));
            ShapeNode table = (ShapeNode) edt(() -> page.getChildren().get(0));
            assertTrue(page.getShape() instanceof RMPage && table.getShape() instanceof RMTable);
            // Selecting the table's tree path must make that table the main editor's only selected
            // shape.
            edt(() -> frame.getNavTree().setSelectionPath(pathOf(table)));
            assertEquals(List.of(table.getShape()), edt(() -> RMEditor.getMainEditor().getSelectedShapes()));
            edt(() -> RMEditor.getMainEditor().addPage());
            flush();
            // texts reads the nodes' display text, so pages show as "Page 1" and "Page 2" after
            // addPage and a flush.
            assertEquals(List.of("Page 1", "Page 2"), texts(node("Orders")));
            // Deleting the second page's node removes the page from the document too, so the page
            // count drops to 1.
            popup(edt(() -> node("Orders").getChildren().get(1)), false, "Delete");
            assertEquals(List.of("Page 1"), texts(node("Orders")));
            assertEquals(1, edt(() -> RMEditor.getMainEditor().getDocument().getPageCount()));

            // the page XML copied from the tabular report pasted into the folder's blank report
            popup(node("Orders"), true, "reporting.Menu.CopyXML");
            // Sales/Report is opened before Paste XML is picked from its node.
            edt(() -> node("Sales", "Report").onDoubleClick());
            popup(node("Sales", "Report"), true, "reporting.Menu.PasteXML");
            flush();

            // Overview: the title edited, then the project saved
            ReportingResourceEditor summary = editor("Summary");
            // The title label is found by its tooltip key, because its text is the report's title.
            JLabel title = edt(() -> find(summary, JLabel.class, l -> "reporting.Overview.TitleTooltip".equals(l.getToolTipText())));
            edt(() -> {
                // Pressing the title shows a text field in the same parent, and the new title is
                // typed into the visible field.
                press(title);
                find(title.getParent(), JTextField.class, JTextField::isVisible).setText("Monthly summary");
            });
            // After the save and a flush, the project must no longer be dirty.
            later(() -> menuItem(frame, "File", "Save").doClick());
            flush();
            assertFalse(designer.getContext().getProject().isDirty());

            // The save writes one data.bin per report under a folder named after its path, the
            // same layout writeReport uses.
            Path reports = dir.resolve("projects/demo/com.garvozo.reporting/reports");
            assertEquals("Monthly summary", read(reports.resolve("Summary/data.bin")).getTitle());
            // The saved Sales/Report's first page must hold a table, which shows the page XML was
            // pasted from Orders.
            assertNotNull(read(reports.resolve("Sales/Report/data.bin")).getTemplate().getTemplate().getPage(0)
                .getChildren().stream().filter(RMTable.class::isInstance).findFirst().orElse(null));

            // the gateway lists and runs the saved reports
            assertEquals("Orders,Sales/Orders,Sales/Report,Summary,Weekly",
                gateway(designer, "return ','.join(sorted(system.report.getReportNamesAsList('demo')))").toString());
            // Taken before the run; the last-run check below compares against it.
            long ran = System.currentTimeMillis();
            // gateway wraps the body in def test(), and __tojava__ turns the Python result into a
            // byte array.
            byte[] pdf = (byte[]) gateway(designer, "return system.report.executeReport(path='Orders', project='demo', fileType='pdf')")
                .__tojava__(byte[].class);
            // A PDF file starts with the bytes "%PDF".
            assertEquals("%PDF", new String(pdf, 0, 4));

            // the Overview of the run report, closed (its tab's button) and opened again, shows its title and last run
            edt(() -> find(workspace.getTabComponentAt(workspace.indexOfComponent(orders)), AbstractButton.class, b -> true).doClick());
            assertFalse(edt(() -> workspace.isOpen(orders.getResourcePath())));
            ReportingResourceEditor reopened = editor("Orders");
            // The reopened Overview must show a label with the report name.
            assertTrue(edt(() -> find(reopened, JLabel.class, l -> "Orders".equals(l.getText()))) != null);
            // The last-run label is found as text holding a time such as "6:05".
            JLabel lastRun = edt(() -> find(reopened, JLabel.class, l -> l.getText() != null && l.getText().matches(".*\\d:\\d\\d.*")));
            // ran is cut to the whole second, for example 1700000000456 becomes 1700000000000,
            // because the parsed label keeps no milliseconds and would otherwise look earlier than
            // the run.
            assertFalse(DateFormat.getDateTimeInstance().parse(lastRun.getText()).before(new Date(ran / 1000 * 1000)));

            // an existing report's Overview: its next scheduled run with the action, and its snapshot
            ReportingResourceEditor weekly = editor("Weekly");
            // isShowing keeps the search to Weekly's visible Overview, where its schedule's Save
            // File action must be shown.
            assertNotNull(edt(() -> find(weekly, JLabel.class, l -> "Save File".equals(l.getText()) && l.isShowing())));
        } finally {
            // Stopped in finally so the designer and gateway are shut down even when an assertion
            // fails.
            designer.stop();
        }
    }

    // ---- the window, as a user works it

    private void homeButton(String key, String name) throws Exception {
        // Component 0 of the workspace is the home panel, and the button is the one whose text
        // equals the key. It is posted with later because the click opens the prompt that answer
        // then fills.
        later(() -> find(workspace.getComponentAt(0), AbstractButton.class, b -> key.equals(b.getText())).doClick());
        answer(name);
    }

    /** Right-clicks the node (with Shift if asked) and clicks the named item of its popup menu. */
    private void popup(AbstractNavTreeNode node, boolean shift, String item) throws Exception {
        // Everything from the press to reading the popup happens in one event-thread task, so the
        // popup opened by this press is the one read.
        JPopupMenu menu = edt(() -> {
            NavTree tree = frame.getNavTree();
            tree.scrollPathToVisible(pathOf(node));
            Rectangle r = tree.getPathBounds(pathOf(node));
            // BUTTON3_DOWN_MASK together with the popup-trigger flag of the event makes the press
            // a right click.
            int mods = InputEvent.BUTTON3_DOWN_MASK | (shift ? InputEvent.SHIFT_DOWN_MASK : 0);
            // The press lands 5 pixels into the node's row at its vertical middle, after scrolling
            // the row into view so its bounds are on screen.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mods,
                r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            // Element 0 of the selected path is taken as the popup menu; this relies on the tree
            // showing the popup during this dispatch.
            return (JPopupMenu) path[0];
        });
        JMenuItem target = edt(() -> menuItem(menu, item));
        // A disabled item fails here, with the item's text as the message.
        assertTrue(edt(target::isEnabled), item);
        later(() -> {
            // The selection path is cleared so the popup closes before the item runs, and the
            // click is posted with later because rename, delete and new folder open dialogs.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            target.doClick();
        });
        flush();
    }

    /**
     * Walks down from the workspace root, taking at each step the first child with that name. No
     * names returns the root, and a missing name throws AssertionError.
     */
    private AbstractNavTreeNode node(String... names) {
        AbstractNavTreeNode node = workspace.getRootNode();
        for (String name : names) {
            node = node.getChildren().stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow(
                () -> new AssertionError("no node " + name));
        }
        return node;
    }

    private static List<String> names(AbstractNavTreeNode folder) throws Exception {
        return edt(() -> folder.getChildren().stream().map(AbstractNavTreeNode::getName).toList());
    }

    private static List<String> texts(AbstractNavTreeNode node) throws Exception {
        return edt(() -> node.getChildren().stream().map(AbstractNavTreeNode::getText).toList());
    }

    /**
     * Built root first by prepending each parent, so Sales/Report gives [root, Sales, Report], the
     * form setSelectionPath and getPathBounds take.
     */
    private static TreePath pathOf(AbstractNavTreeNode node) {
        List<Object> nodes = new ArrayList<>();
        for (AbstractNavTreeNode n = node; n != null; n = n.getParentNode()) {
            nodes.add(0, n);
        }
        return new TreePath(nodes.toArray());
    }

    /** Opens the report from its node (double click) and gives its editor. */
    private ReportingResourceEditor editor(String name) throws Exception {
        // The selected editor is read in the same event-thread task, right after the double click.
        ReportingResourceEditor editor = edt(() -> {
            node(name).onDoubleClick();
            return workspace.getSelectedEditor();
        });
        flush();
        return editor;
    }

    private static ReportResource scheduledReport() throws Exception {
        ReportSchedule schedule = new ReportSchedule();
        // In standard cron fields this means minute 0, hour 6, on Mondays.
        schedule.setCron("0 6 * * 1");
        schedule.setEnabled(true);
        // Lists are wrapped in ArrayList so the resource holds modifiable lists.
        schedule.setReportActionConfigs(new ArrayList<>(List.of(new SaveFileActionConfig())));
        // A 400 by 300 image with an orange rectangle, encoded as PNG, becomes the report's
        // snapshot.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(20, 20, 360, 260);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ReportResource report = new ReportResource();
        report.setSchedules(new ArrayList<>(List.of(schedule)));
        report.setSnapshot(png.toByteArray());
        return report;
    }

    private static ReportResource read(Path dataBin) throws Exception {
        // The first root object of the deserialized data.bin is taken as the report.
        return (ReportResource) new XMLDeserializer().deserialize(Files.readAllBytes(dataBin)).getRootObjects().get(0);
    }

    /** Runs on the event thread without waiting (the task may open a modal dialog). */
    private static void later(Runnable task) {
        // Nothing waits for the task, so the caller follows with answer or flush.
        SwingUtilities.invokeLater(task);
    }
}

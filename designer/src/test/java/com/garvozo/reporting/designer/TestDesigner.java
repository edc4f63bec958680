package com.garvozo.reporting.designer;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.ignition.designer.HostDesignerContext;
import com.garvozo.reporting.common.data.StaticReportDataObject;
import com.garvozo.reporting.common.data.StaticReportDataObject.StaticDataFormat;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShape;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.python.core.PyObject;

/**
 * The designer started through the stand-in host on a project folder of a test, with the helpers the designer tests
 * share: reports written as the designer stores them, components found in the windows, menus, tabs and dialogs
 * worked as a user does, all on the event thread.
 */
final class TestDesigner {

    static final String PROJECT = "demo";

    private TestDesigner() {
    }

    // ---- the project folder and the designer

    /** Starts the designer on the project "demo" (the folder may be filled first) with settings beyond the ports. */
    static DesignerMain start(Path dir, String... settings) throws Exception {
        Files.createDirectories(dir.resolve("projects").resolve(PROJECT));
        List<String> lines = new ArrayList<>(List.of("projects.dir=projects", "http.port=0"));
        lines.addAll(List.of(settings));
        Files.write(dir.resolve("gateway.properties"), lines);
        return DesignerMain.start(dir.resolve("gateway.properties"));
    }

    /** Stores a report resource in the project folder, in the form the designer saves. */
    static void writeReport(Path dir, String path, ReportResource report) throws Exception {
        Path folder = dir.resolve("projects").resolve(PROJECT).resolve("com.garvozo.reporting/reports").resolve(path);
        Files.createDirectories(folder);
        Files.write(folder.resolve("data.bin"), new XMLSerializer().serializeBinary(report, true));
    }

    /** A report of one page holding the shapes. */
    static ReportResource pageReport(RMShape... shapes) {
        RMDocument doc = new RMDocument();
        RMPage page = doc.addPage();
        for (RMShape shape : shapes) {
            page.addChild(shape);
        }
        ReportResource report = new ReportResource();
        report.setTemplate(new PageTemplate(doc));
        return report;
    }

    /** A static data source of the key with the data in the format. */
    static DataSourceConfig staticSource(String key, StaticDataFormat format, String data) {
        StaticReportDataObject config = new StaticReportDataObject();
        config.setKey(key);
        config.setFormat(format);
        config.setData(data);
        DataSourceConfig source = new DataSourceConfig();
        source.setDataSourceId("com.ia.reporting.static-data-type");
        source.setConfigObject(config);
        return source;
    }

    /** Opens the report in the reporting workspace (on the event thread) and gives the workspace. */
    static ReportingResourceWorkspace open(DesignerMain designer, String path) {
        ReportingResourceWorkspace workspace = (ReportingResourceWorkspace) ((HostDesignerContext) designer.getContext())
            .getWorkspaces().stream().filter(w -> w instanceof ReportingResourceWorkspace).findFirst().orElseThrow();
        workspace.open(new ResourcePath(ReportResource.RESOURCE_TYPE, path));
        return workspace;
    }

    /** Runs the body of a Jython function in the project's script manager on the gateway, where system.report lives. */
    static PyObject gateway(DesignerMain designer, String body) throws Exception {
        return designer.getGateway().getContext().getProjectManager().getProjectScriptManager(PROJECT)
            .compileFunction("def test():\n    " + body).invoke();
    }

    // ---- the windows, as a user works them

    /** The first component of the type passing the test, the root included (null: all windows), or null. */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        List<T> found = all(root, type, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The components of the type passing the test, the root included (null: all windows), in depth-first order. */
    static <T extends Component> List<T> all(Component root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root == null ? List.of(Window.getWindows()) : List.of(root)) {
            collect(c, type, test, found);
        }
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> found) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, test, found);
            }
        }
    }

    /** The item of the window's menu (its submenus searched too). */
    static JMenuItem menuItem(JFrame frame, String menu, String text) {
        JMenuItem item = menuItem(find(frame.getJMenuBar(), JMenu.class, m -> menu.equals(m.getText())), text);
        if (item == null) {
            throw new AssertionError("No " + menu + " > " + text);
        }
        return item;
    }

    /** The item of the menu or popup menu with the text, its submenus searched too, or null. */
    static JMenuItem menuItem(Container menu, String text) {
        Component[] items = menu instanceof JMenu m ? m.getMenuComponents() : menu.getComponents();
        for (Component c : items) {
            if (c instanceof JMenu sub) {
                JMenuItem found = text.equals(sub.getText()) ? sub : menuItem(sub, text);
                if (found != null) {
                    return found;
                }
            } else if (c instanceof JMenuItem i && text.equals(i.getText())) {
                return i;
            }
        }
        return null;
    }

    /** A left mouse press on the component. */
    static void press(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false,
            MouseEvent.BUTTON1));
    }

    /** Presses the showing tab of a report editor with the label. */
    static void tab(Component root, String label) {
        press(find(root, JLabel.class, l -> label.equals(l.getText()) && l.isShowing()));
    }

    /** What a drag of the component's selection carries. */
    static Transferable dragged(JComponent source) {
        Clipboard drag = new Clipboard("drag");
        source.getTransferHandler().exportToClipboard(source, drag, TransferHandler.COPY);
        return drag.getContents(null);
    }

    /** The showing dialog holding one option pane (message, question or input), or null. */
    static JDialog dialog() {
        return find(null, JDialog.class, d -> d.isShowing() && all(d, JOptionPane.class, p -> true).size() == 1);
    }

    /** Waits for a dialog, types the text (if any), clicks its OK or Yes and waits until it is closed. */
    static void answer(String text) throws Exception {
        JDialog dialog = waitFor(10, TestDesigner::dialog);
        edt(() -> {
            if (text != null) {
                find(dialog, JTextField.class, f -> true).setText(text);
            }
            find(dialog, AbstractButton.class, b -> "OK".equals(b.getText()) || "Yes".equals(b.getText())).doClick();
        });
        waitFor(10, () -> !dialog.isShowing());
        flush();
    }

    // ---- the event thread

    interface Step {
        void run() throws Exception;
    }

    static void edt(Step step) throws Exception {
        edt(() -> {
            step.run();
            return null;
        });
    }

    /** Runs the call on the event thread and gives its answer or throws what it threw. */
    static <T> T edt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception | Error e) {
                failure[0] = e;
            }
        });
        if (failure[0] instanceof Error e) {
            throw e;
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** Polls the call on the event thread until it answers other than null or false, for the seconds at most. */
    static <T> T waitFor(int seconds, Callable<T> call) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(50)) {
            T t = edt(call);
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** Lets queued events and short timers run. */
    static void flush() throws Exception {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            SwingUtilities.invokeAndWait(() -> { });
        }
    }
}

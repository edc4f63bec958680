/*
 * Writes two one-page reports into the project, starts the designer and runs one Jython script in
 * Tools > Script Console, then checks what the console printed and that a file was saved. The
 * script lists the report names as a list and as a dataset and runs one report to PDF. It also
 * distributes the other report with the save action into the test folder, and calls executeReport
 * for an unknown project, catching the Java exception. Each assertion looks for a fragment of the
 * output and passes the whole output as its failure message.
 */
package com.garvozo.reporting.designer;

import static com.garvozo.reporting.designer.TestDesigner.menuItem;
import static com.garvozo.reporting.designer.TestDesigner.pageReport;
import static com.garvozo.reporting.designer.TestDesigner.start;
import static com.garvozo.reporting.designer.TestDesigner.writeReport;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.ignition.designer.ScriptConsole;
import com.garvozo.rm.shape.RMTextShape;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptConsoleTest {

    @Test
    void consoleCallsSystemReportOnTheGateway(@TempDir Path dir) throws Exception {
        // The folder part of each path gives the report names Sales/Monthly and Stock/Levels that
        // the script uses.
        writeReport(dir, "Sales/Monthly", pageReport(new RMTextShape(36, 36, 300, 20, "@Report.Name@")));
        writeReport(dir, "Stock/Levels", pageReport(new RMTextShape(36, 36, 300, 20, "@Report.Name@")));
        DesignerMain designer = start(dir);
        try {
            // The lines are joined with newlines, so the four-space indents inside the try and
            // except blocks and the call's continued line stay valid Jython.
            String output = runInConsole(designer, String.join("\n",
                "print sorted(system.report.getReportNamesAsList('demo'))",
                "ds = system.report.getReportNamesAsDataset('demo')",
                "print ds.getRowCount(), ds.getColumnCount()",
                "pdf = system.report.executeReport(path='Stock/Levels', project='demo', parameters={}, fileType='pdf')",
                "print 'pdf', pdf.tostring()[:4]",
                "system.report.executeAndDistribute(path='Sales/Monthly', project='demo', action='save',",
                "    actionSettings={'path': r'" + dir.resolve("saved") + "', 'fileName': 'monthly'})",
                "from java.lang import Exception as JavaException",
                "try:",
                "    system.report.executeReport('Sales/Monthly', 'nosuch', {}, 'pdf')",
                "except JavaException, e:",
                "    print 'error', e"));
            // Jython prints the sorted names as unicode strings, hence the u prefixes.
            assertTrue(output.contains("[u'Sales/Monthly', u'Stock/Levels']"), output);
            // Row count and column count printed together; two rows match the two reports.
            assertTrue(output.contains("2 3"), output);
            assertTrue(output.contains("pdf %PDF"), output);
            // The save action is given the folder and the file name "monthly", and the file is
            // expected with a .pdf extension.
            assertTrue(Files.exists(dir.resolve("saved/monthly.pdf")), output);
            // The caught exception's text must mention the unknown project name.
            assertTrue(output.contains("error") && output.contains("nosuch"), output);
        } finally {
            designer.stop();
        }
    }

    /** Opens Tools > Script Console, runs the code there and answers what it printed. */
    private static String runInConsole(DesignerMain designer, String code) throws Exception {
        AtomicReference<String> output = new AtomicReference<>();
        // Clicking the menu item, finding the console, setting the code and running it all happen
        // in one event-thread task.
        SwingUtilities.invokeAndWait(() -> {
            menuItem(designer.getFrame(), "Tools", "Script Console").doClick();
            // The first ScriptConsole among all windows; orElseThrow fails the test if the menu
            // opened none.
            ScriptConsole console = (ScriptConsole) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof ScriptConsole).findFirst().orElseThrow();
            console.getCodeArea().setText(code);
            console.run();
        });
        // what the script printed is appended on the event thread after the run
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof ScriptConsole)
            .forEach(w -> output.set(((ScriptConsole) w).getOutputArea().getText())));
        // Null when no ScriptConsole window exists; with several, the last one read wins.
        return output.get();
    }
}

package com.garvozo.reporting.designer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.ignition.designer.ScriptConsole;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMTextShape;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptConsoleTest {

    @Test
    void consoleCallsSystemReportOnTheGateway(@TempDir Path dir) throws Exception {
        writeReport(dir, "Sales/Monthly");
        writeReport(dir, "Stock/Levels");
        Files.writeString(dir.resolve("gateway.properties"), "projects.dir=projects\nhttp.port=0\n");
        DesignerMain designer = DesignerMain.start(dir.resolve("gateway.properties"));
        try {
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
            assertTrue(output.contains("[u'Sales/Monthly', u'Stock/Levels']"), output);
            assertTrue(output.contains("2 3"), output);
            assertTrue(output.contains("pdf %PDF"), output);
            assertTrue(Files.exists(dir.resolve("saved/monthly.pdf")), output);
            assertTrue(output.contains("error") && output.contains("nosuch"), output);
        } finally {
            designer.stop();
        }
    }

    /** Opens Tools > Script Console, runs the code there and answers what it printed. */
    private static String runInConsole(DesignerMain designer, String code) throws Exception {
        AtomicReference<String> output = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenu tools = Arrays.stream(designer.getFrame().getJMenuBar().getSubElements())
                .map(m -> (JMenu) m).filter(m -> "Tools".equals(m.getText())).findFirst().orElseThrow();
            for (int i = 0; i < tools.getItemCount(); i++) {
                JMenuItem item = tools.getItem(i);
                if (item != null && item.getText().contains("Script Console")) {
                    item.doClick();
                }
            }
            ScriptConsole console = (ScriptConsole) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof ScriptConsole).findFirst().orElseThrow();
            console.getCodeArea().setText(code);
            console.run();
        });
        // what the script printed is appended on the event thread after the run
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof ScriptConsole)
            .forEach(w -> output.set(((ScriptConsole) w).getOutputArea().getText())));
        return output.get();
    }

    private static void writeReport(Path dir, String path) throws Exception {
        RMDocument doc = new RMDocument();
        doc.addPage().addChild(new RMTextShape(36, 36, 300, 20, "@Report.Name@"));
        ReportResource report = new ReportResource();
        report.setTemplate(new PageTemplate(doc));
        Path folder = dir.resolve("projects/demo/com.garvozo.reporting/reports").resolve(path);
        Files.createDirectories(folder);
        Files.write(folder.resolve("data.bin"), new XMLSerializer().serializeBinary(report, true));
    }
}

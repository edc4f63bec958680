/*
 * Drives the Preview and Schedule tabs of reports opened in the designer window. The preview test
 * adds a malformed JSON source and checks two things: the viewer still renders the table rows and
 * the parameter default, and an error area names the parse failure. The schedule test starts a
 * local SMTP server and a designer configured with two printers and that server. Through one
 * schedule row in the panel it edits cron patterns, parameters and actions. It saves the schedule
 * and polls the gateway's upcoming-reports endpoint, then runs Email and Run Script actions at
 * once and checks their effects. Last, it copies the schedule into a report that has none. Both
 * tests use salesReport as their data and stop the designer in finally.
 */
package com.garvozo.reporting.designer;

import static com.garvozo.reporting.designer.TestDesigner.edt;
import static com.garvozo.reporting.designer.TestDesigner.find;
import static com.garvozo.reporting.designer.TestDesigner.menuItem;
import static com.garvozo.reporting.designer.TestDesigner.open;
import static com.garvozo.reporting.designer.TestDesigner.start;
import static com.garvozo.reporting.designer.TestDesigner.staticSource;
import static com.garvozo.reporting.designer.TestDesigner.tab;
import static com.garvozo.reporting.designer.TestDesigner.waitFor;
import static com.garvozo.reporting.designer.TestDesigner.writeReport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.ignition.designer.gui.CronScheduleEditor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.reporting.common.data.StaticReportDataObject.StaticDataFormat;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.reporting.designer.workspace.schedule.SchedulePanel;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTableRow;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.rm.viewer.RMViewer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Component;
import java.awt.Container;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Preview and Schedule tabs of a report, driven in the designer window as a user would. */
class PreviewScheduleTest {

    @Test
    void previewShowsTheTableRowsAndListsDataErrors(@TempDir Path dir) throws Exception {
        ReportResource report = salesReport();
        // The second source cannot be parsed, so loading data produces an error while the orders
        // source still loads.
        report.getDataConfig().getDatasources().add(staticSource("bad", StaticDataFormat.JSON, "{not json"));
        writeReport(dir, "Sales", report);
        DesignerMain designer = start(dir);
        try {
            ReportingResourceWorkspace ws = edt(() -> open(designer, "Sales"));
            edt(() -> tab(ws, "reporting.Workspace.Preview"));
            // waitFor polls until the viewer has rendered content, since the preview is produced
            // after the tab is shown.
            RMViewer viewer = waitFor(20, () -> find(ws, RMViewer.class, v -> v.getContent() != null));
            String page = edt(() -> viewer.getContent().toXML());
            // "Area: North" comes from the parameter's default, and the row values come from the
            // orders CSV.
            assertTrue(page.contains(">Ann<") && page.contains(">Bob<") && page.contains("Area: North"), page);
            String errors = edt(() -> find(ws, JTextArea.class, t -> t.isShowing() && t.getText().contains("JSON")).getText());
            assertTrue(errors.contains("Could not parse JSON Static Data for bad"), errors);
        } finally {
            designer.stop();
        }
    }

    @Test
    void scheduleReachesTheGatewayAndItsActionsRunNow(@TempDir Path dir) throws Exception {
        // Port 0 lets the server take a free port, which getSmtp().getPort() reads back for the
        // designer's settings.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        writeReport(dir, "Sales", salesReport());
        ReportResource unscheduled = salesReport();
        // A null schedule list is needed by the paste at the end, which must work on a report with
        // no list yet.
        unscheduled.setSchedules(null);
        writeReport(dir, "Unscheduled", unscheduled);
        DesignerMain designer = start(dir, "print.printers=Office,Lab", "smtp.mail.host=127.0.0.1",
            "smtp.mail.port=" + mail.getSmtp().getPort());
        Path out = dir.resolve("out");
        try {
            ReportingResourceWorkspace ws = edt(() -> open(designer, "Sales"));
            edt(() -> tab(ws, "reporting.Workspace.Schedule"));
            SchedulePanel panel = waitFor(20, () -> find(ws, SchedulePanel.class, Component::isShowing));
            // The actions panel's class is not imported, so it is found by its simple name.
            Container actions = edt(() -> find(panel, Container.class, c -> c.getClass().getSimpleName().equals("ActionsPanel")));
            JTable schedules = edt(() -> find(panel, JTable.class, t -> true));
            JTabbedPane details = edt(() -> find(panel, JTabbedPane.class, t -> true));
            edt(() -> {
                button(panel, "CRUDTable.Add").doClick();
                assertEquals("At 12:00 am", schedules.getValueAt(0, 0));
                // the cron editor refuses a pattern with values out of range, as it refuses one with the wrong fields
                JTextField cron = find(find(panel, CronScheduleEditor.class, c -> true), JTextField.class, f -> true);
                cron.setText("30 7 * * 1-5");
                assertEquals("At 7:30 am, Monday through Friday", schedules.getValueAt(0, 0));
                // A refused pattern leaves the last accepted one in place, so the description
                // stays unchanged.
                for (String refused : List.of("61 25 * * *", "every day")) {
                    cron.setText(refused);
                    assertEquals("At 7:30 am, Monday through Friday", schedules.getValueAt(0, 0));
                }
                // Only the preset combo has more than three items; its entry at index 1 gives
                // "Every minute".
                find(panel, JComboBox.class, c -> c.getItemCount() > 3).setSelectedIndex(1);
                assertEquals("Every minute", schedules.getValueAt(0, 0));
                JCheckBox enabled = find(panel, JCheckBox.class, c -> "reporting.Schedule.Panel.Enabled".equals(c.getText()));
                // The second click re-enables the schedule, so an enabled schedule is saved and
                // can show up as upcoming.
                enabled.doClick();
                assertTrue(schedules.getValueAt(0, 0).toString().contains("(disabled)"));
                enabled.doClick();
                // a second schedule, removed again: the first one is selected after the delete
                button(panel, "CRUDTable.Add").doClick();
                button(panel, "CRUDTable.Delete").doClick();
                assertEquals(1, schedules.getRowCount());
                assertEquals(0, schedules.getSelectedRow());

                // Tab 1 holds the parameters. Overriding the default with the expression "South"
                // changes the area, which the email subject and the script output check later.
                details.setSelectedIndex(1);
                find(panel, JCheckBox.class, c -> "reporting.Parameters.Panel.Default".equals(c.getText())).doClick();
                find(panel, JTextArea.class, Component::isShowing).setText("\"South\"");

                details.setSelectedIndex(2);
                newAction(actions, "SaveAs");
                // The 40-column field is the Save File action's folder. The format combo is found
                // by its first item, PDF.
                find(panel, JTextField.class, f -> f.isShowing() && f.getColumns() == 40).setText(out.toString());
                find(panel, JComboBox.class, c -> c.isShowing() && c.getItemAt(0) == ReportFormat.PDF).setSelectedItem(ReportFormat.HTML);
                find(panel, JTextArea.class, Component::isShowing).setText("\"sales-\" + {area}");
                // Column 1 describes the schedule's actions.
                assertEquals("Save File", schedules.getValueAt(0, 1));
                menuItem(designer.getFrame(), "File", "Save").doClick();
                return null;
            });
            // the saved schedule reaches the gateway
            String upcoming = "http://127.0.0.1:" + designer.getGateway().getWebServer().getPort()
                + "/data/reporting/api/v1/reports/upcoming";
            // The endpoint's JSON lists saved schedules, so the poll ends once the saved report
            // path and its action description appear.
            waitFor(20, () -> HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(upcoming)).build(),
                HttpResponse.BodyHandlers.ofString()).body().contains("\"path\":\"Sales\",\"description\":\"Save File\""));

            // the print panel offers the gateway's printers; the action is removed again
            edt(() -> newAction(actions, "Print"));
            // The printer combo holds three items, with the configured printer list ending at
            // index 2.
            waitFor(20, () -> find(panel, JComboBox.class, c -> c.isShowing() && c.getItemCount() == 3 && "Lab".equals(c.getItemAt(2))));
            edt(() -> {
                // Delete removes the newly added Print action, leaving Save File as the only
                // listed action.
                button(actions, "CRUDTable.Delete").doClick();
                assertEquals("Save File", schedules.getValueAt(0, 1));
                return null;
            });

            // email: a blank sender gets the panel's message; run now sends through the chosen SMTP profile
            edt(() -> newAction(actions, "Email"));
            // The SMTP combo has two entries: the configured "mail" profile at index 1 and, at
            // index 0, the choice that later yields the missing-server error.
            JComboBox<?> smtp = waitFor(20, () -> find(panel, JComboBox.class, c -> c.isShowing() && c.getItemCount() == 2 && "mail".equals(c.getItemAt(1))));
            edt(() -> {
                JTextField from = find(panel, JTextField.class, f -> f.isShowing() && f.getColumns() == 30);
                // Typing and then clearing makes the field change to blank, which shows the status
                // label with the not-blank message as its tool tip.
                from.setText("x");
                from.setText("");
                JLabel status = find(from.getParent(), JLabel.class, l -> true);
                assertTrue(status.isVisible());
                assertEquals("reporting.Email.Panel.notBlank", status.getToolTipText());
                from.setText("reports@example.com");
                assertTrue(!status.isVisible());
                smtp.setSelectedItem("mail");
                button(panel, "words.add").doClick();
                find(panel, JTable.class, t -> t.isShowing() && "reporting.Email.Panel.address".equals(t.getColumnName(0))).setValueAt("ann@example.com", 0, 0);
                // With area set to "South", this subject expression evaluates to "Sales South", as
                // checked on the received mail.
                find(panel, JTextArea.class, Component::isShowing).setText("\"Sales \" + {area}");
                // Play runs the selected action at once, outside the schedule.
                button(actions, "reporting.Actions.Panel.Play").doClick();
                return null;
            });
            assertTrue(mail.waitForIncomingEmail(20000, 1));
            assertEquals("Sales South", mail.getReceivedMessages()[0].getSubject());

            // without an SMTP profile the run's error is shown
            waitFor(20, () -> button(actions, "reporting.Actions.Panel.Play").isEnabled() ? true : null);
            edt(() -> {
                smtp.setSelectedIndex(0);
                button(actions, "reporting.Actions.Panel.Play").doClick();
                return null;
            });
            JDialog dialog = waitFor(20, TestDesigner::dialog);
            String message = edt(() -> String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage()));
            // The dialog is disposed before the assertion, so a failing check does not leave it
            // open for the steps that follow.
            edt(() -> { dialog.dispose(); return null; });
            assertTrue(message.contains("SMTP server name null in Email does not exist"), message);

            // a Run Script action's function compiles on the gateway and gets the report's name, path, data and bytes
            Path ran = dir.resolve("ran.txt");
            waitFor(20, () -> button(actions, "reporting.Actions.Panel.Play").isEnabled() ? true : null);
            edt(() -> {
                newAction(actions, "RunScript");
                // The r'' raw string keeps backslashes in the file path. The tab-indented lines
                // form the function body, which writes name, path, area and byte count separated
                // by spaces.
                find(panel, ExtensionFunctionPanel.class, Component::isShowing).setUserScript("\twith open(r'" + ran
                    + "', 'w') as f:\n\t\tf.write('%s %s %s %d' % (reportName, reportPath, dataMap['area'], len(bytes)))");
                button(actions, "reporting.Actions.Panel.Play").doClick();
                return null;
            });
            String written = waitFor(20, () -> Files.exists(ran) && Files.size(ran) > 0 ? Files.readString(ran) : null);
            // The byte count varies with the rendered output, so only the prefix of report name,
            // path and area is checked.
            assertTrue(written.startsWith("Sales Sales South "), written);

            // the schedule copied and pasted into a report that has no schedule list yet
            edt(() -> schedules.getActionMap().get("copy").actionPerformed(null));
            ReportingResourceWorkspace other = edt(() -> open(designer, "Unscheduled"));
            edt(() -> tab(other, "reporting.Workspace.Schedule"));
            SchedulePanel target = waitFor(20, () -> find(other, SchedulePanel.class, Component::isShowing));
            JTable pasted = edt(() -> find(target, JTable.class, t -> true));
            edt(() -> pasted.getActionMap().get("paste").actionPerformed(null));
            assertEquals("Every minute", edt(() -> pasted.getValueAt(0, 0)));
        } finally {
            designer.stop();
            mail.stop();
        }
    }

    /** A page with the parameter "area" (default "North") and a table over the static CSV source "orders". */
    private static ReportResource salesReport() {
        RMDocument doc = new RMDocument();
        RMPage page = doc.addPage();
        page.addChild(new RMTextShape(36, 36, 540, 18, "Area: @area@"));
        // The table sits at (36,70), 540 points wide, over the "orders" dataset. Its 18-point
        // details row has two 270-point cells, filling the 540 width.
        RMTableRow details = page.addChild(new RMTable(36, 70, 540, "orders")).addRow(false, 18);
        details.addCell(270, "@customer@");
        details.addCell(270, "@amount@");
        ReportParameter area = new ReportParameter();
        area.setName("area");
        // Default values are expressions, so the quotes make "North" a string literal.
        area.setDefaultValue("\"North\"");
        ReportDataConfiguration data = new ReportDataConfiguration();
        data.setParameters(new ArrayList<>(List.of(area)));
        data.setDatasources(new ArrayList<>(List.of(staticSource("orders", StaticDataFormat.CSV, "customer,amount\nAnn,12\nBob,30\n"))));
        ReportResource report = new ReportResource();
        report.setTemplate(new PageTemplate(doc));
        report.setDataConfig(data);
        return report;
    }

    /**
     * Adds an action through the actions' add button and the menu item that names it (the bundle's pattern filled
     * with the action's noun, whose key shows as itself).
     */
    private static Void newAction(Container actions, String noun) {
        button(actions, "CRUDTable.Add").doClick();
        // The popup opened by the Add button is found among showing components; finding none fails
        // the test here.
        JPopupMenu menu = find(null, JPopupMenu.class, Component::isShowing);
        assertNotNull(menu);
        menuItem(menu, "New reporting.Config." + noun + ".noun").doClick();
        // Hiding the menu keeps it from being found as the showing popup by the next call.
        menu.setVisible(false);
        // Returning Void lets callers pass this method to edt as a value-returning call.
        return null;
    }

    /** The showing button whose tool tip (its action's name) starts with the text. */
    private static JButton button(Component root, String tip) {
        // The tool tip is matched by prefix, so a tip with more text after the action's name still
        // matches.
        return find(root, JButton.class, b -> b.isShowing() && b.getToolTipText() != null && b.getToolTipText().startsWith(tip));
    }
}

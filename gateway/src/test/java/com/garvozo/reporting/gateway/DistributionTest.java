/*
 * Drives a running test gateway through report script calls and a designer RPC, then checks what
 * local mail and FTP servers received, what the print log and output directories hold, and what
 * the audit profile recorded. Each server listens on port 0 so the operating system picks a free
 * port, and the bound port is read back and passed to the gateway as a startup property. Servers
 * are stopped in finally blocks so a failed assertion does not leave them listening.
 */
package com.garvozo.reporting.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.EmailActionConfig;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionTest {

    /**
     * Comma-separated data with a header row and two rows, handed to every sales report the tests
     * build.
     */
    private static final String CSV = "customer,amount\nAcme,120.5\nGlobex,99";

    @Test
    void eachActionDeliversTheReportFromAScript(@TempDir Path dir) throws Exception {
        // Port 0 lets the operating system choose a free SMTP port, so the real port is read from
        // getSmtp() after start when the gateway properties are built.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        FtpServer ftp = ftpServer(dir.resolve("ftp"));
        // The listener was bound on port 0 inside ftpServer, so its real port can only be read
        // after the server has started.
        int ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();
        ReportResource report = TestGateway.salesReport(CSV);
        report.setTitle("Sales Title");
        TestGateway.writeReport(dir, "Sales", report);
        // The properties point the mail SMTP profile at GreenMail, define a staff user source
        // where only ann holds Manager, set two printers writing into printed, and name an audit
        // profile.
        try (TestGateway gateway = TestGateway.start(dir, "smtp.mail.host=127.0.0.1",
                "smtp.mail.port=" + mail.getSmtp().getPort(), "usersource.staff.users=ann,bob",
                "usersource.staff.user.ann.roles=Manager", "usersource.staff.user.ann.email=ann@example.com",
                "usersource.staff.user.bob.roles=Operator", "usersource.staff.user.bob.email=bob@example.com",
                "print.output.dir=printed", "print.printers=Office,Backup", "audit.profile=audit")) {
            String call = "system.report.executeAndDistribute(path='Sales', project='demo', parameters={'area': 'West'}, ";
            // True prints as True, which Boolean.parseBoolean accepts, so recipients come from
            // staff users with the Manager role: ann only, since bob holds Operator. Subject and
            // attachment name are quoted and evaluated back to the plain text, and fileType csv
            // sets the format.
            gateway.run(call + "action='email', actionSettings={'smtpServerName': 'mail', 'from': 'reports@example.com',"
                + " 'useRoles': True, 'userSource': 'staff', 'roles': ['Manager'], 'subject': 'Weekly sales',"
                + " 'attachmentName': 'sales', 'fileType': 'csv'})");
            // No file type is given, so the upload is expected in PDF form, as the sales.pdf check
            // below shows.
            gateway.run(call + "action='ftp', actionSettings={'server': '127.0.0.1', 'port': " + ftpPort
                + ", 'username': 'ftpuser', 'password': 'secret', 'path': 'daily', 'fileName': 'sales'})");
            gateway.run(call + "action='print', actionSettings={'primaryPrinterName': 'Office', 'copies': 2})");
            gateway.run(call + "action='save', actionSettings={'path': r'" + dir.resolve("out")
                + "', 'fileName': 'sales-West', 'format': 'xlsx'})");
            // Adjacent Python string literals join into one def, with the escaped newlines
            // becoming line breaks in the script source. The handler writes name, path, area and
            // the first four report bytes joined by bars.
            gateway.run(call + "action='runscript', actionSettings={'script': "
                + "'def handle(reportName, reportPath, parameters, reportBytes):\\n'"
                + "'    from java.nio.file import Files, Paths\\n'"
                + "'    Files.writeString(Paths.get(r\"" + dir.resolve("script.txt") + "\"), \"%s|%s|%s|%s\" % "
                + "(reportName, reportPath, parameters[\"area\"], reportBytes[:4].tostring()))\\n'})");

            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("ann@example.com", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("Weekly sales", received[0].getSubject());
            MimeMultipart parts = (MimeMultipart) received[0].getContent();
            // Body part 0 holds the HTML body and part 1 the single attachment, named from
            // attachmentName plus the csv extension.
            assertEquals("sales.csv", parts.getBodyPart(1).getFileName());
            assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).contains("Area: West"));

            Path uploaded = dir.resolve("ftp").resolve("daily").resolve("sales.pdf");
            // The upload may finish after the script call returns, so the file is polled up to 100
            // times at 100 ms, about ten seconds, before the read is attempted.
            for (int i = 0; i < 100 && !Files.exists(uploaded); i++) {
                Thread.sleep(100);
            }
            // ISO-8859-1 maps every byte to one char, so the binary PDF reads without decoding
            // errors and its first four chars match the %PDF header.
            assertTrue(Files.readString(uploaded, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
            assertTrue(Files.readString(dir.resolve("printed").resolve("print-jobs.log")).contains("printer=Office copies=2 pages=1"));
            assertTrue(Files.exists(dir.resolve("out").resolve("sales-West.xlsx")));
            // The name part comes from the title set above, not the path Sales, and the leading
            // %PDF shows the script received PDF bytes.
            assertEquals("Sales Title|Sales|West|%PDF", Files.readString(dir.resolve("script.txt")));
            // Five runs give five audit records, each with an empty action value because no action
            // logged a failure.
            assertEquals(List.of("", "", "", "", ""), audited(gateway));
        } finally {
            ftp.stop();
            mail.stop();
        }
    }

    @Test
    void failedActionsAreAuditedAndTheBackupPrinterTakesTheJob(@TempDir Path dir) throws Exception {
        TestGateway.writeReport(dir, "Sales", TestGateway.salesReport(CSV));
        try (TestGateway gateway = TestGateway.start(dir, "print.output.dir=printed", "print.printers=Office,Backup",
                "audit.profile=audit")) {
            String call = "system.report.executeAndDistribute(path='Sales', project='demo', ";
            // No SMTP properties are given, so 'missing' matches no profile and EmailAction
            // records its failure before rendering or sending.
            gateway.run(call + "action='email', actionSettings={'smtpServerName': 'missing', 'from': 'a@example.com',"
                + " 'to': ['b@example.com']})");
            // Lost is not among the configured printers, so a print failure is audited while the
            // job goes to Backup.
            gateway.run(call + "action='print', actionSettings={'primaryPrinterName': 'Lost', 'backupPrinterName': 'Backup'})");
            // A file name climbing out of the out directory is refused and audited, and no
            // escaped.pdf appears in the test directory.
            gateway.run(call + "action='save', actionSettings={'path': r'" + dir.resolve("out") + "', 'fileName': '../escaped'})");

            // Each text is prefixed with Failed Action and ends with a space. The email text
            // equals EmailAction's AUDIT_FAIL_MSG.
            assertEquals(List.of("Failed Action - Report Email Action has logged a failure. ",
                "Failed Action - Report Print Action has logged failure. ",
                "Failed Action - Report SaveFile Action logged failure. "), audited(gateway));
            assertTrue(Files.readString(dir.resolve("printed").resolve("print-jobs.log")).contains("printer=Backup"));
            assertFalse(Files.exists(dir.resolve("escaped.pdf")));
        }
    }

    @Test
    void runNowFromTheDesignerEmailsWithExpressionsOverTheReportData(@TempDir Path dir) throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try (TestGateway gateway = TestGateway.start(dir, "smtp.mail.host=127.0.0.1", "smtp.mail.port=" + mail.getSmtp().getPort())) {
            // The config reaches the RPC directly, so its subject, body and attachment name are
            // stored as expressions and are not wrapped in quotes.
            EmailActionConfig email = new EmailActionConfig();
            email.setSmtpServerName("mail");
            email.setFromAddress("reports@example.com");
            email.setToAddresses(List.of("ann@example.com"));
            // Evaluated against the report data, this gives Sales North when area is North.
            email.setSubject("\"Sales \" + {area}");
            email.setBody("\"Report \" + {Report.Name}");
            email.setAttachmentName("\"sales-\" + {area}");
            List<String> errors = gateway.hook().getRpcImplementation().orElseThrow().getInterface(ReportRpc.class)
                .execute(TestGateway.PROJECT, new XMLSerializer().serializeBinary(TestGateway.salesReport(CSV), true),
                    new XMLSerializer().serializeBinary(new ReportSchedule(), true), email, "Sales", "Sales");

            // An empty list means the expressions evaluated and the send raised no failure.
            assertEquals(List.of(), errors);
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("Sales North", received[0].getSubject());
            MimeMultipart parts = (MimeMultipart) received[0].getContent();
            assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("Report Sales"));
            // No format is set on the config, so the evaluated name sales-North gets the PDF
            // extension.
            assertEquals("sales-North.pdf", parts.getBodyPart(1).getFileName());
        } finally {
            mail.stop();
        }
    }

    @Test
    void aScriptsSubjectWithDoubleQuotesIsSentAsWritten(@TempDir Path dir) throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        TestGateway.writeReport(dir, "Sales", TestGateway.salesReport(CSV));
        try (TestGateway gateway = TestGateway.start(dir, "smtp.mail.host=127.0.0.1", "smtp.mail.port=" + mail.getSmtp().getPort())) {
            // The script path escapes the inner double quotes and wraps the subject in quotes, so
            // evaluation returns The "West" sales unchanged.
            gateway.run("system.report.executeAndDistribute(path='Sales', project='demo', action='email', actionSettings="
                + "{'smtpServerName': 'mail', 'from': 'reports@example.com', 'to': ['ann@example.com'], 'subject': 'The \"West\" sales'})");

            assertEquals("The \"West\" sales", mail.getReceivedMessages()[0].getSubject());
        } finally {
            mail.stop();
        }
    }

    /** The action failures of each audited run, oldest first ("" for a run without any). */
    private static List<String> audited(TestGateway gateway) {
        return gateway.main.getContext().getAuditManager().getProfileForProject(TestGateway.PROJECT).getRecords()
            .stream().map(AuditRecord::actionValue).toList();
    }

    private static FtpServer ftpServer(Path home) throws Exception {
        Files.createDirectories(home);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // WritePermission lets the user upload files below its home directory.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}

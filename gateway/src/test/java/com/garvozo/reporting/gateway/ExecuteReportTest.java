/*
 * Runs a stored sales report through the scripting call executeReport in each supported output
 * format and checks what each output holds. Image formats are checked for page size and for having
 * some ink, since they carry no text. Every other format is turned into searchable text by textOf
 * and must contain the title, the parameter value, each CSV customer and the watermark. An
 * unsupported format name must raise a script error.
 */
package com.garvozo.reporting.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.rm.base.ReportMill;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.python.core.PyException;

class ExecuteReportTest {

    /**
     * Three data rows. Acme, Globex and Initech must each appear in every text output.
     */
    private static final String CSV = "customer,amount\nAcme,120.5\nGlobex,99\nInitech,42";

    @Test
    void reportRunsFromAScriptInEveryFormat(@TempDir Path dir) throws Exception {
        // The report must be written before the gateway starts so that the report is present when
        // the gateway runs.
        TestGateway.writeReport(dir, "Sales/Monthly", TestGateway.salesReport(CSV));
        try (TestGateway gateway = TestGateway.start(dir)) {
            // Nine formats share one gateway, so a failure names the format through the assertion
            // message.
            for (String type : new String[] {"pdf", "html", "csv", "rtf", "xlsx", "xls", "jpeg", "png", "xml"}) {
                // The script's return value comes back as a Python object, and __tojava__ converts
                // it to the Java byte array the checks read.
                byte[] bytes = (byte[]) gateway.run("return system.report.executeReport(path='Sales/Monthly', "
                    + "project='demo', parameters={'area': 'West'}, fileType='" + type + "')").__tojava__(byte[].class);
                // Images are checked by size and ink instead of text: 612 by 792 pixels and at
                // least one dark pixel.
                if (type.equals("jpeg") || type.equals("png")) {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                    assertEquals(612, image.getWidth(), type);
                    assertEquals(792, image.getHeight(), type);
                    assertTrue(drawn(image), type + " is blank");
                    continue;
                }
                String text = textOf(type, bytes);
                // The watermark constant must appear in every text output, just like the report's
                // own content.
                for (String expected : new String[] {"Monthly", "Area: West", "Acme", "Globex", "Initech", ReportMill.WATERMARK}) {
                    assertTrue(text.contains(expected), type + " lacks " + expected);
                }
            }
            // Arguments here are positional, in the order path, project, parameters, fileType.
            // 'docx' is not in the list above and must fail with the format message.
            PyException unknown = assertThrows(PyException.class, () -> gateway.run(
                "return system.report.executeReport('Sales/Monthly', 'demo', {}, 'docx')"));
            assertTrue(unknown.toString().contains("Unknown file format requested"), unknown.toString());
        }
    }

    /** Whether the image has a dark pixel, as drawn text and lines give it. */
    private static boolean drawn(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Only the lowest byte of the packed RGB value, the blue channel, is tested. White
                // 0xFFFFFFFF gives 255 and counts as blank. Black 0xFF000000 gives 0 and counts as
                // drawn.
                if ((image.getRGB(x, y) & 0xFF) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The text a user finds in the output: extracted from PDF and workbooks, as stored otherwise. */
    private static String textOf(String type, byte[] bytes) throws Exception {
        if (type.equals("pdf")) {
            return new PDFTextStripper().getText(Loader.loadPDF(bytes));
        }
        // The 'xls' prefix covers both xls and xlsx. WorkbookFactory detects which workbook format
        // the bytes hold.
        if (type.startsWith("xls")) {
            StringBuilder text = new StringBuilder();
            try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
                for (Sheet sheet : workbook) {
                    for (Row row : sheet) {
                        // Each cell is formatted as it displays, so a number such as 120.5 reads
                        // as text, and cells are separated by spaces.
                        row.forEach(cell -> text.append(new DataFormatter().formatCellValue(cell)).append(' '));
                    }
                }
            }
            return text.toString();
        }
        // ISO-8859-1 maps every byte to exactly one character and never fails to decode, so HTML,
        // CSV, RTF and XML can be searched as raw text.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}

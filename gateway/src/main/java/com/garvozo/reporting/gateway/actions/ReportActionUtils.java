/*
 * Maps a ReportFormat to the rendered bytes, the MIME content type and the file extension used by
 * the report actions, and appends that extension to a file name that lacks it. The three switches
 * cover the same nine formats.
 */
package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.rm.shape.RMDocument;

import javax.annotation.Nullable;

/**
 * Utility class to compartmentalize common methods used by actions
 */
public class ReportActionUtils {
    private final static LoggerEx log = LoggerEx.newBuilder().build("reporting.Actions");


    /**
     * Renders the whole report in the chosen format, and for JPEG and PNG every page is included.
     * A format no case handles gives null, and a null format throws NullPointerException from the
     * switch.
     */
    @Nullable
    public static byte[] getBytes(RMDocument report, ReportFormat format) {
        switch (format) {
            case PDF:
                return report.getBytesPDF();
            case HTML:
                return report.getBytesHTML();
            case CSV:
                return report.getBytesCSV();
            case RTF:
                return report.getBytesRTF();
            case EXCEL:
                return report.getBytesXlsx();
            case XLS:
                return report.getBytesExcel();
            case JPEG:
                return report.getAllPagesBytesJPEG();
            case PNG:
                return report.getAllPagesBytesPNG();
            case XML:
                return report.toXML().getBytes();
            default:
                log.debugf("Unknown report format %s in getBytes", format);
                return null;
        }
    }

    /**
     * Unlike getBytes, an unhandled format gives an empty string rather than null.
     */
    public static String getContentType(ReportFormat format) {
        switch(format) {
            case PDF:
                return "application/pdf";
            case HTML:
                return "text/html";
            case CSV:
                return "text/csv";
            case RTF:
                return "text/rtf";
            case EXCEL:
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case XLS:
                return "application/xls";
            case JPEG:
                return "image/jpeg";
            case PNG:
                return "image/png";
            case XML:
                return "text/xml";
            default:
                log.debugf("Unknown report format %s in getContentType", format);
                return "";
        }
    }

    public static String getFileExtension(ReportFormat format) {
        switch (format) {
            case PDF:
                return ".pdf";
            case HTML:
                return ".html";
            case CSV:
                return ".csv";
            case RTF:
                return ".rtf";
            case EXCEL:
                return ".xlsx";
            case XLS:
                return ".xls";
            case JPEG:
                return ".jpg";
            case PNG:
                return ".png";
            case XML:
                return ".xml";
            default:
                log.debugf("Unknown report format %s", format);
                return "";
        }
    }

    /**
     * The check ignores case and only ever appends, never replaces. For example, ("summary", PDF)
     * gives "summary.pdf", while "Summary.PDF" with PDF stays as it is. ("photo.jpeg", JPEG) also
     * stays, even though the JPEG extension is ".jpg". ("data.csv", PDF) gives "data.csv.pdf". For
     * an unhandled format the extension is empty, every name ends with it, and the name comes back
     * unchanged.
     */
    public static String addFileExtension(String filename, ReportFormat format) {
        if(format == ReportFormat.JPEG && filename.toLowerCase().endsWith(".jpeg")) {
            return filename;
        } else {
            String extension = ReportActionUtils.getFileExtension(format);
            if (!filename.toLowerCase().endsWith(extension)) {
                filename += extension;
            }

            return filename;
        }
    }
}

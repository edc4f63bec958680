package com.garvozo.reporting.common.resource.distribution;

import com.garvozo.reporting.common.resource.ReportFormat;

/**
 * Saves the report as a file in a folder of the gateway's file system. The file name is an expression.
 */
public class SaveFileActionConfig extends AbstractReportActionConfig {

    private static final long serialVersionUID = 1L;

    private ReportFormat format = ReportFormat.PDF;
    private String path;
    private String fileName = "\"report\"";

    public SaveFileActionConfig() {
        super("Save File");
    }

    /** The formats this action can deliver a report in. */
    public static ReportFormat[] getAvailableFormats() {
        return ReportFormat.values();
    }

    @Override
    public String getDistributionTypeId() {
        return "save";
    }

    public ReportFormat getFormat() {
        return format;
    }

    public void setFormat(ReportFormat format) {
        this.format = format;
    }

    /** The folder the file is written to. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

package com.garvozo.reporting.common.resource.distribution;

import com.garvozo.reporting.common.resource.ReportFormat;

/**
 * Runs a project script with the rendered report. The script is the source of a function taking the report
 * name, report path, parameter data and report bytes.
 */
public class RunScriptActionConfig extends AbstractReportActionConfig {

    private static final long serialVersionUID = 1L;

    private ReportFormat format = ReportFormat.PDF;
    private String scriptString;

    public RunScriptActionConfig() {
        super("Run Script");
    }

    /** The formats this action can deliver a report in. */
    public static ReportFormat[] getAvailableFormats() {
        return ReportFormat.values();
    }

    @Override
    public String getDistributionTypeId() {
        return "script";
    }

    public ReportFormat getFormat() {
        return format;
    }

    public void setFormat(ReportFormat format) {
        this.format = format;
    }

    public String getScriptString() {
        return scriptString;
    }

    public void setScriptString(String scriptString) {
        this.scriptString = scriptString;
    }
}

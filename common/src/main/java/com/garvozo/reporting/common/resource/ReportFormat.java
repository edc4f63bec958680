package com.garvozo.reporting.common.resource;

/**
 * The output formats a report can be rendered in. EXCEL is the XLSX workbook, XLS the older binary one.
 */
public enum ReportFormat {
    PDF, HTML, CSV, RTF, JPEG, PNG, XML, XLS, EXCEL
}

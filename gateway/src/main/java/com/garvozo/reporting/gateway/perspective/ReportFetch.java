/*
 * Produces a report as PDF when its cached fetch is served over HTTP. fetch runs the report
 * through the reporting hook and writes the bytes with a PDF content type on success; otherwise it
 * answers 404. The constructor's two callbacks then tell the caller which way the request ended.
 */
package com.garvozo.reporting.gateway.perspective;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.FetchableCache;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.gateway.ReportingGatewayHook;
import com.garvozo.reporting.gateway.actions.ReportActionUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import jakarta.servlet.http.HttpServletResponse;

public class ReportFetch implements FetchableCache.Fetchable {

    private static final LoggerEx LOG = LogUtil.getLogger("reporting.ReportFetch");

    private final ReportingGatewayHook hook;
    private final String project;
    private final String reportPath;
    private final Map<String, Object> parameters;
    private final TimeZone timeZone;
    private final Consumer<String> failureHandler;
    private final ReportViewerModelDelegate.ReportDownloadListener downloadListener;

    public ReportFetch(
        ReportingGatewayHook hook,
        String project,
        String reportPath,
        Map<String, Object> parameters,
        TimeZone timeZone,
        Consumer<String> failureHandler,
        ReportViewerModelDelegate.ReportDownloadListener downloadListener
    ) {
        this.hook = hook;
        this.project = project;
        this.reportPath = reportPath;
        this.parameters = parameters;
        this.timeZone = timeZone;
        this.failureHandler = failureHandler;
        this.downloadListener = downloadListener;
    }

    @Override
    public void fetch(HttpServletResponse response) throws IOException {
        byte[] pdfBytes = null;
        // Kept only when executeReport returns null without throwing; an exception replaces it
        // with the exception's toString.
        String problem = "Report could not be generated.";
        try {
            // The first lambda converts the executed report to PDF bytes, which become the result;
            // the second applies the caller's time zone to the execution context.
            pdfBytes = hook.executeReport(
                project,
                reportPath,
                parameters,
                (report, resource, executionContext) -> ReportActionUtils.getBytes(report, ReportFormat.PDF),
                context -> context.setTimeZone(timeZone)
            );
        } catch (Exception ex) {
            LOG.debugf("Report generation threw exception. project=%s, report=%s", project, reportPath, ex);

            problem = ex.toString();
        }

        // A null result takes the 404 branch, whether it came from an exception or from
        // executeReport itself.
        if (pdfBytes != null) {
            response.setContentType("application/pdf");
            response.getOutputStream().write(pdfBytes);

            // Called only after the whole byte array has been written to the response stream.
            downloadListener.onDownloadComplete();
        } else {
            // The 404 goes out before failureHandler runs.
            response.sendError(404);
            failureHandler.accept(problem);
        }
    }

}

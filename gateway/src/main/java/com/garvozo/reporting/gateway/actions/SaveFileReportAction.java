/*
 * Writes a rendered report to a file under a configured folder. The seven-argument perform copies
 * path, file name and format from configData onto the passed SaveFileActionConfig, then calls the
 * six-argument perform. That method joins the folder with the file name, which parseField
 * evaluates against the report parameters. It rejects a result that normalizes to a place outside
 * the folder, creates any missing parent folders, and hands off to saveReport, which adds the
 * format's extension and writes the file. Failures are logged and recorded through
 * addActionFailure rather than thrown.
 */
package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.SaveFileActionConfig;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.base.RMUtils;
import com.garvozo.rm.out.RMHtmlFile;
import com.garvozo.rm.shape.RMDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * Report action responsible for saving reports as a file to the file system
 */
public class SaveFileReportAction extends AbstractReportAction {

    /**
     * One run can record this more than once, for example when both the file name evaluation and
     * the folder creation fail.
     */
    private static final String AUDIT_FAIL_MSG = "Report SaveFile Action logged failure.";

    public SaveFileReportAction(GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        super(context, projectName, reportContext);
    }

    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config, String reportPath, String reportName, Map<String, Object> parameterData) {

        MDC.put("report-path", reportPath);
        MDC.put("project-name", projectName);

        // A config of any other type is skipped without writing anything.
        if (config instanceof SaveFileActionConfig) {

            reportContext.getLog().debug("Starting to parse data for save action");

            SaveFileActionConfig saveConfig = (SaveFileActionConfig) config;
            ReportFormat format = saveConfig.getFormat();

            reportContext.getLog().debugf("Trying SaveFile Action for %s. Format is %s, path is %s, file name is %s",
                    saveConfig.getName(), format, saveConfig.getPath(), saveConfig.getFileName());

            StringBuilder completeFileName = new StringBuilder();

            // StringUtils.isBlank treats null, empty and whitespace-only text alike, so each of
            // these ends the action before anything is written.
            if (StringUtils.isBlank(saveConfig.getPath())) {
                reportContext.getLog().warnf(
                        "Unable to save file to null file path for Report '%s'.  Check SaveFile Action '%s'",
                        reportContext.getReportPath(),
                        saveConfig.getName(),
                        new IllegalArgumentException("null where File Path was expected.")
                );
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
                MDC.remove("report-path");
                MDC.remove("project-name");
                return;
            }

            // The separator is added only when it is missing, so "/out" and "/out/" both become
            // "/out/" before the file name is appended.
            completeFileName.append(saveConfig.getPath());
            if (!completeFileName.toString().endsWith(File.separator)) {
                completeFileName.append(File.separator);
            }

            // The raw file name is kept as a fallback. If parseField throws, the failure is
            // recorded but the save continues with the unevaluated text.
            String parsedFileName = saveConfig.getFileName();
            try {
                parsedFileName = parseField(saveConfig.getFileName(), parameterData);
            } catch (Exception e) {
                reportContext.getLog().warnf(
                        "Could not parse file name %s in SaveFile Action %s."
                                + "Are you sure this is a valid expression?",
                        saveConfig.getFileName(), saveConfig.getName());
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
            }

            completeFileName.append(parsedFileName);

            reportContext.getLog().debugf("Complete file name is %s", completeFileName.toString());

            try {
                // Both paths are made absolute and normalized before comparing, which resolves
                // ".." segments. For example, folder "/out" with file name "../etc/x" joins to
                // "/out/../etc/x", which normalizes to "/etc/x". That does not start with "/out",
                // so it is rejected. Path.startsWith compares whole name elements, so "/outside/x"
                // does not count as lying under "/out".
                Path baseFolder = Paths.get(saveConfig.getPath()).toAbsolutePath().normalize();
                Path target = Paths.get(completeFileName.toString()).toAbsolutePath().normalize();
                if (!target.startsWith(baseFolder)) {
                    reportContext.getLog().warnf("File name %s in SaveFile Action %s resolves outside of path %s",
                            parsedFileName, saveConfig.getName(), saveConfig.getPath());
                    reportContext.addActionFailure(AUDIT_FAIL_MSG);
                    MDC.remove("report-path");
                    MDC.remove("project-name");
                    return;
                }

                // The parent is taken from the joined, unnormalized path, so it covers the folder
                // plus any subfolders named in the file name. A failed mkdir is recorded, but the
                // write below is still attempted.
                Path p = Paths.get(completeFileName.toString()).getParent();
                if (p != null) {
                    try {
                        //force making directories
                        FileUtils.forceMkdir(p.toFile());
                    } catch (IOException e) {
                        reportContext.getLog().warnf("Could not create directory %s in SaveAs Action %s",
                                saveConfig.getPath(), saveConfig.getName(), e);
                        reportContext.addActionFailure(AUDIT_FAIL_MSG);
                    }
                }
            } catch (InvalidPathException e) {
                // An unconvertible path records a failure and nothing is written.
                reportContext.getLog().warnf("File path %s can not be converted to a valid file path",
                        completeFileName);
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
                MDC.remove("report-path");
                MDC.remove("project-name");
                return;
            }

            // The extension is added inside saveReport, after the containment check. Appending
            // text to the last name element cannot move the file into another folder.
            saveReport(report, completeFileName.toString(), format);
            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }

    /**
     * The cast throws ClassCastException for anything but a SaveFileActionConfig. Values from
     * configData are stored on the caller's own config object through its setters, and missing
     * keys leave the current values in place.
     */
    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config,
                        String reportPath, String reportName, Map<String, Object> parameterData,
                        Map<String, Object> configData) {
        SaveFileActionConfig saveFileActionConfig = (SaveFileActionConfig)config;

        if (configData != null) {

            MDC.put("report-path", reportPath);
            MDC.put("project-name", projectName);

            LoggerEx log = reportContext.getLog();
            log.debug("Starting to parse config data for execute and distribute");

            //set the config for what we have
            Object path = configData.get("path");
            if (path != null) {
                log.tracef("Setting path to %s", path.toString());
                saveFileActionConfig.setPath(path.toString());
            }

            Object fileName = configData.get("fileName");
            if (fileName != null) {
                log.tracef("Setting fileName to %s", fileName.toString());
                // The name is stored after passing through quoted, and the six-argument perform
                // later evaluates it with parseField.
                saveFileActionConfig.setFileName(quoted(fileName));
            }

            Object format = configData.get("format");
            if (format != null) {
                log.tracef("Setting format to %s", format.toString());
                // The text is converted by getReportFormat before it is stored.
                saveFileActionConfig.setFormat(getReportFormat(format.toString()));
            }

            MDC.remove("report-path");
            MDC.remove("project-name");
        }

        //perform with the modified config
        perform(report, reportResource, saveFileActionConfig, reportPath, reportName, parameterData);
    }


    /**
     * Saves a report to the given file in the given format
     *
     * @param report report to save
     */
    private void saveReport(RMDocument report, String completeFileName, ReportFormat format) {
        reportContext.getLog().tracef("About to write %s report to path %s", format, completeFileName);

        // The extension is added first, so the path actually written can differ from the one
        // logged just above. PDF, HTML and both spreadsheet formats use the document's own
        // writers. CSV, RTF, JPEG, PNG and XML are rendered through ReportActionUtils.getBytes and
        // written by RMUtils.writeBytes. Any other format records a failure and writes nothing.
        completeFileName = ReportActionUtils.addFileExtension(completeFileName, format);
        switch (format) {
            case PDF:
                report.writePDF(completeFileName);
                break;
            case HTML:
                new RMHtmlFile(report).write(completeFileName);
                break;
            case EXCEL:
                report.writeXlsx(completeFileName);
                break;
            case XLS:
                report.writeExcel(completeFileName);
                break;
            case CSV: //write bytes directly instead of using methods on a document --delegate to RMUtils.writeBytes
            case RTF:
            case JPEG:
            case PNG:
            case XML:
                RMUtils.writeBytes(ReportActionUtils.getBytes(report, format), completeFileName);
                break;

            default:
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
                reportContext.getLog().warn("Unsupported report save format " + format,
                        new IllegalArgumentException());
                break;
        }
    }
}

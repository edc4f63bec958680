/*
 * Prints a rendered report through an RMViewer, set up from a PrintActionConfig, to a primary
 * printer, with an optional fallback to a backup printer. The seven-argument perform first copies
 * string-keyed values from configData onto that same config object. It then calls the six-argument
 * perform, which does the printing. Both methods put report-path and project-name into the SLF4J
 * MDC while they work, so their log lines carry those values, and remove the keys afterwards. A
 * failure on the primary printer is logged and recorded as an action failure on the
 * ReportExecutionContext.
 */
package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.PrintActionConfig;
import com.garvozo.reporting.common.resource.distribution.PrintActionConfig.PrinterSource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.viewer.RMViewer;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Action to print reports
 */
public class PrintAction extends AbstractReportAction {

    /**
     * Recorded through addActionFailure whenever the primary print throws a PrinterException, even
     * when the backup printer then succeeds.
     */
    public static final String AUDIT_FAIL_MSG = "Report Print Action has logged failure.";

    public PrintAction(GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        super(context, projectName, reportContext);
    }

    /**
     * A config that is not a PrintActionConfig is skipped without any log line or recorded
     * failure, and the MDC keys are never set in that case.
     */
    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config, String reportPath, String reportName, Map<String, Object> parameterData) {
        if(config instanceof PrintActionConfig) {

            MDC.put("report-path", reportPath);
            MDC.put("project-name", projectName);

            reportContext.getLog().debug("Starting to parse data for print action");

            PrintActionConfig printActionConfig = (PrintActionConfig)config;
            String primaryPrinterName = printActionConfig.getPrimaryPrinterName();
            String secondaryPrinterName = printActionConfig.getSecondaryPrinterName();
            RMViewer viewer = new RMViewer();

            // Only a DEFAULT primary source replaces the name, with null. Any other source prints
            // to getPrimaryPrinterName exactly as configured.
            if (printActionConfig.getPrimaryPrinter().equals(PrinterSource.DEFAULT)) {
                primaryPrinterName = null; //a null printer name selects the default printer
                reportContext.getLog().trace("Using default printer");
            }

            // Vector output uses printing mode 0 and never sets a DPI. Raster output uses mode 1
            // and takes the DPI from the config, so rasterDPI only matters when isUseVector is
            // false.
            if(printActionConfig.isUseVector()) {
                viewer.setPrintingMode(0);
                reportContext.getLog().trace("Using vector printing");
            } else {
                viewer.setPrintingMode(1);
                viewer.setPrintingDPI(printActionConfig.getRasterDPI());
                reportContext.getLog().tracef("Using raster printing with DPI %d", printActionConfig.getRasterDPI());
            }

            viewer.setCopies(printActionConfig.getCopies());
            viewer.setCollate(printActionConfig.isCollate());
            viewer.setPrintBothSides(printActionConfig.isPrintBothSides());
            viewer.setUseAutoLandscape(printActionConfig.isUseAutoLandscape());
            // Turns the config's orientation enum into the java.awt.print.PageFormat constant the
            // viewer takes. A null orientation throws here, before anything is printed.
            viewer.setPageOrientation(getPageFormatFromOrientation(printActionConfig.getOrientation()));

            reportContext.getLog().tracef("Copies %d; isCollate %s; isPrintBothSides %s; isUseAutoLandscape %s; page orientation %s",
                    printActionConfig.getCopies(), printActionConfig.isCollate(), printActionConfig.isPrintBothSides(),
                    printActionConfig.isUseAutoLandscape(), printActionConfig.getOrientation());

            // Both print attempts below reuse this one viewer, so the backup printer gets the same
            // copies, sides, mode and orientation as the primary.
            viewer.setContent(report);

            // Only a PrinterException starts the fallback. Any other exception from print reaches
            // the caller once the finally block has cleared the MDC keys.
            try {
                viewer.print(primaryPrinterName, false);
            } catch (PrinterException e) {
                reportContext.getLog().error("Could not print report to primary printer", e);
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
                // A backup source of NONE skips the second attempt, DEFAULT swaps the name for
                // null, and USER prints to getSecondaryPrinterName. A backup failure is only
                // logged, because the action failure was already recorded for the primary.
                if(printActionConfig.getSecondaryPrinter() != PrinterSource.NONE) {
                    try {
                        if (printActionConfig.getSecondaryPrinter().equals(PrinterSource.DEFAULT)) {
                            secondaryPrinterName = null; //a null printer name selects the default printer
                        }
                        viewer.print(secondaryPrinterName, false);
                    } catch (PrinterException ex) {
                        reportContext.getLog().error("Could not print report to back up printer", ex);
                    }
                }
            } finally {
                MDC.remove("report-path");
                MDC.remove("project-name");
            }
        }
    }

    /**
     * The cast runs before any check, so a config that is not a PrintActionConfig throws
     * ClassCastException. With configData null, the config goes on unchanged. Each key found is
     * applied through setters on the same config object, so the caller's instance keeps the new
     * values after the call, and absent keys leave the existing settings alone.
     */
    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config,
                        String reportPath, String reportName, Map<String, Object> parameterData,
                        Map<String, Object> configData) {
        PrintActionConfig printActionConfig = (PrintActionConfig) config;
        if(configData != null) {
            MDC.put("report-path", reportPath);
            MDC.put("project-name", projectName);

            //set the config for what we have
            reportContext.getLog().debug("Starting to parse config data for execute and distribute");
            // Each value is turned into text with toString. "default" in any letter case selects
            // the default printer, and any other text is stored as a user printer name.
            Object primaryPrinterName = configData.get("primaryPrinterName");
            if(primaryPrinterName != null) {
                String printerName = primaryPrinterName.toString();
                printActionConfig.setPrimaryPrinterName(printerName);
                if("default".equalsIgnoreCase(printerName)) {
                    printActionConfig.setPrimaryPrinter(PrinterSource.DEFAULT);
                    reportContext.getLog().trace("Primary printer set to PrinterSource.DEFAULT");
                } else {
                    printActionConfig.setPrimaryPrinter(PrinterSource.USER);
                    reportContext.getLog().trace("Primary printer set to PrinterSource.USER");
                }

            }

            // The backup printer accepts one more keyword than the primary: "none" in any case
            // turns the fallback off. For example, "NONE" gives PrinterSource.NONE, so a primary
            // failure is not retried.
            Object backupPrinterName = configData.get("backupPrinterName");
            if(backupPrinterName != null) {
                String printerName = backupPrinterName.toString();
                printActionConfig.setSecondaryPrinterName(printerName);
                if("default".equalsIgnoreCase(printerName)) {
                    printActionConfig.setSecondaryPrinter(PrinterSource.DEFAULT);
                    reportContext.getLog().trace("Backup printer set to PrinterSource.DEFAULT");
                } else if("none".equalsIgnoreCase(printerName)) {
                    printActionConfig.setSecondaryPrinter(PrinterSource.NONE);
                    reportContext.getLog().trace("Backup printer set to PrinterSource.NONE");
                } else {
                    printActionConfig.setSecondaryPrinter(PrinterSource.USER);
                    reportContext.getLog().trace("Backup printer set to PrinterSource.USER");
                }
            }

            // A value that Integer.parseInt rejects, such as "2.5" or " 3" with a leading space,
            // only logs a warning, and the previous copies count stays.
            Object copies = configData.get("copies");
            if(copies != null) {
                try {
                    printActionConfig.setCopies(Integer.parseInt(copies.toString()));
                    reportContext.getLog().tracef("Copies set to %s", copies.toString());
                } catch(NumberFormatException exception) {
                    reportContext.getLog().warnf("Can not parse value of copies argument %s"
                            , new String[] { copies.toString() }, exception);
                }
            }

            // Boolean.parseBoolean yields true only for "true" in any case, so inputs like "yes"
            // or "1" quietly become false here, and likewise for collate and useRaster below.
            Object printBothSides = configData.get("printBothSides");
            if(printBothSides != null) {
                boolean isPrintBothSides = Boolean.parseBoolean(printBothSides.toString());
                printActionConfig.setPrintBothSides(isPrintBothSides);

                reportContext.getLog().tracef("Print both sides set to %s with input %s", isPrintBothSides, printBothSides.toString());
            }

            Object collate = configData.get("collate");
            if(collate != null) {
                boolean isCollate = Boolean.parseBoolean(collate.toString());
                printActionConfig.setCollate(isCollate) ;

                reportContext.getLog().tracef("Collate set to %s with input %s", isCollate, collate.toString());
            }

            // The stored flag is the inverse of the input: "true" stores useVector false, which
            // makes the six-argument perform print in raster mode using rasterDPI.
            Object useRaster = configData.get("useRaster");
            if(useRaster != null) {
                boolean isUseRaster = Boolean.parseBoolean(useRaster.toString());
                printActionConfig.setUseVector(!isUseRaster);

                reportContext.getLog().tracef("Use vector set to %s with input %s", isUseRaster, useRaster.toString());
            }

            // Parsed like copies. When parsing fails, the DPI already in the config is kept.
            Object rasterDpi = configData.get("rasterDPI");
            if(rasterDpi != null) {
                try {
                    Integer dpi = Integer.parseInt(rasterDpi.toString());
                    printActionConfig.setRasterDPI(dpi);

                    reportContext.getLog().tracef("Raster DPI set to %s with input %s", dpi, rasterDpi.toString());
                } catch(NumberFormatException exception) {
                    reportContext.getLog().warnf("Can not parse value of rasterDPI argument %s, defaultvalue will be used"
                            , new String[] { rasterDpi.toString() }, exception);
                }
            }

            // Unlike the other booleans, an input that is neither "true" nor "false" (in any case)
            // logs a warning, yet it is still stored, as false.
            Object autoLandscape = configData.get("useAutoLandscape");
            if(autoLandscape != null) {
                boolean useAutoLandscape = Boolean.parseBoolean(autoLandscape.toString());
                if(useAutoLandscape || "false".equalsIgnoreCase(autoLandscape.toString())) {
                    reportContext.getLog().tracef("Autolandscape set to %s with input %s", useAutoLandscape, autoLandscape.toString());
                } else {
                    reportContext.getLog().warnf("Can not parse value of 'useAutoLandscape' argument %s, interpreting as false"
                            , autoLandscape.toString());
                }

                printActionConfig.setUseAutoLandscape(useAutoLandscape);
            }

            // Only "landscape" in any case selects LANDSCAPE. Every other value selects PORTRAIT
            // and logs a warning unless it was "portrait".
            Object pageOrientation = configData.get("pageOrientation");
            if(pageOrientation != null) {
                if("landscape".equalsIgnoreCase(pageOrientation.toString())) {
                    printActionConfig.setOrientation(PrintActionConfig.PrinterOrientation.LANDSCAPE);
                    reportContext.getLog().trace("Page orientation set to LANDSCAPE");
                } else {
                    printActionConfig.setOrientation(PrintActionConfig.PrinterOrientation.PORTRAIT);
                    if ("portrait".equalsIgnoreCase(pageOrientation.toString())) {
                        reportContext.getLog().trace("Page orientation set to PORTRAIT");
                    } else {
                        reportContext.getLog().warnf("Can not parse value of 'pageOrientation' argument %s,interpreting as 'portrait'"
                                , pageOrientation.toString());
                    }

                }
            }

            // The keys are cleared before delegating, since the six-argument perform sets them
            // again for its own work and removes them in its finally block.
            MDC.remove("report-path");
            MDC.remove("project-name");
        }

        //perform with the modified config
        perform(report, reportResource, printActionConfig, reportPath, reportName, parameterData);
    }

    /**
     * PORTRAIT gives PageFormat.PORTRAIT; LANDSCAPE and any other value give
     * PageFormat.LANDSCAPE. A null orientation throws NullPointerException from the switch.
     */
    private int getPageFormatFromOrientation(PrintActionConfig.PrinterOrientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return PageFormat.PORTRAIT;

            default:
            case LANDSCAPE:
                return PageFormat.LANDSCAPE;
        }
    }
}

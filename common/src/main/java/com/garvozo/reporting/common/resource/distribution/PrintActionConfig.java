/*
 * Holds the print action's settings as a mutable bean with the fixed type id "print": a primary
 * and a backup printer, copies, collation, two-sided printing, vector or raster output with a DPI,
 * and page orientation. Each printer is chosen by a PrinterSource plus a name string, and the two
 * fields are set independently of each other.
 */
package com.garvozo.reporting.common.resource.distribution;

/**
 * Prints the report on a printer of the gateway, with a backup printer tried when the primary one fails.
 */
public class PrintActionConfig extends AbstractReportActionConfig {

    private static final long serialVersionUID = 1L;

    /** Which printer to use: the system default, the named one, or (backup only) none. */
    public enum PrinterSource {
        /**
         * USER is the choice that goes with a printer name; NONE is the backup's default, so no
         * backup printer is chosen unless one is set.
         */
        DEFAULT, USER, NONE
    }

    public enum PrinterOrientation {
        PORTRAIT, LANDSCAPE
    }

    private PrinterSource primaryPrinter = PrinterSource.DEFAULT;
    /**
     * Empty rather than null, so callers reading a printer name need no null check even when the
     * source is DEFAULT.
     */
    private String primaryPrinterName = "";
    private PrinterSource secondaryPrinter = PrinterSource.NONE;
    private String secondaryPrinterName = "";
    /**
     * One copy by default; no lower bound is enforced, so zero or negative values are stored as
     * given.
     */
    private int copies = 1;
    private boolean collate;
    private boolean printBothSides;
    /**
     * Vector output is on by default; rasterDPI, 300 unless changed, holds the resolution for
     * raster output.
     */
    private boolean useVector = true;
    private int rasterDPI = 300;
    /**
     * Off by default, as Java starts boolean fields; orientation below starts at PORTRAIT.
     */
    private boolean useAutoLandscape;
    private PrinterOrientation orientation = PrinterOrientation.PORTRAIT;

    public PrintActionConfig() {
        // Sets the default display name Print, which setName can change later.
        super("Print");
    }

    @Override
    public String getDistributionTypeId() {
        return "print";
    }

    public PrinterSource getPrimaryPrinter() {
        return primaryPrinter;
    }

    public void setPrimaryPrinter(PrinterSource primaryPrinter) {
        this.primaryPrinter = primaryPrinter;
    }

    public String getPrimaryPrinterName() {
        return primaryPrinterName;
    }

    public void setPrimaryPrinterName(String primaryPrinterName) {
        this.primaryPrinterName = primaryPrinterName;
    }

    public PrinterSource getSecondaryPrinter() {
        return secondaryPrinter;
    }

    public void setSecondaryPrinter(PrinterSource secondaryPrinter) {
        this.secondaryPrinter = secondaryPrinter;
    }

    public String getSecondaryPrinterName() {
        return secondaryPrinterName;
    }

    public void setSecondaryPrinterName(String secondaryPrinterName) {
        this.secondaryPrinterName = secondaryPrinterName;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public boolean isCollate() {
        return collate;
    }

    public void setCollate(boolean collate) {
        this.collate = collate;
    }

    public boolean isPrintBothSides() {
        return printBothSides;
    }

    public void setPrintBothSides(boolean printBothSides) {
        this.printBothSides = printBothSides;
    }

    public boolean isUseVector() {
        return useVector;
    }

    public void setUseVector(boolean useVector) {
        this.useVector = useVector;
    }

    public int getRasterDPI() {
        return rasterDPI;
    }

    public void setRasterDPI(int rasterDPI) {
        this.rasterDPI = rasterDPI;
    }

    public boolean isUseAutoLandscape() {
        return useAutoLandscape;
    }

    public void setUseAutoLandscape(boolean useAutoLandscape) {
        this.useAutoLandscape = useAutoLandscape;
    }

    public PrinterOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(PrinterOrientation orientation) {
        this.orientation = orientation;
    }
}

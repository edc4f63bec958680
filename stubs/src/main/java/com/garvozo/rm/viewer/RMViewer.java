// Stand-in for the report engine's viewer, as far as printing: the pages go to a printer through java.awt.print,
// or, on a machine without printers, to a folder as a PDF per job plus a line in print-jobs.log.
//
// Print folder: the system property `print.output.dir` (the host sets it from the setting of the same name), else the
// system property or environment variable `PRINT_OUTPUT_DIR`. When one is set, nothing goes to a real printer, and
// the printers are the names in the system property `print.printers` (comma list; unset: every name is a printer).
package com.garvozo.rm.viewer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Arrays;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

import com.garvozo.rm.out.RMImageWriter;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;

public class RMViewer {
    private static final Object LOG_LOCK = new Object();

    /** 0 = vector, 1 = raster at the printing DPI. */
    private int printingMode;
    private int printingDPI = 72;
    private int copies = 1;
    private boolean collate;
    private boolean printBothSides;
    private boolean useAutoLandscape;
    /** A java.awt.print.PageFormat orientation: 1 = portrait, 0 = landscape. */
    private int pageOrientation = PageFormat.PORTRAIT;
    private RMDocument content;

    public void setPrintingMode(int printingMode) { this.printingMode = printingMode; }
    public void setPrintingDPI(int printingDPI) { this.printingDPI = printingDPI; }
    public void setCopies(int copies) { this.copies = copies; }
    public void setCollate(boolean collate) { this.collate = collate; }
    public void setPrintBothSides(boolean printBothSides) { this.printBothSides = printBothSides; }
    public void setUseAutoLandscape(boolean useAutoLandscape) { this.useAutoLandscape = useAutoLandscape; }
    public void setPageOrientation(int pageOrientation) { this.pageOrientation = pageOrientation; }
    public void setContent(RMDocument content) { this.content = content; }

    /**
     * Prints the content on the named printer, or the default printer for null.
     *
     * @throws PrinterException when there is no such printer or the job fails
     */
    public void print(String printerName, boolean showDialog) throws PrinterException {
        String folder = System.getProperty("print.output.dir", System.getProperty("PRINT_OUTPUT_DIR", System.getenv("PRINT_OUTPUT_DIR")));
        if (folder != null && !folder.isBlank()) {
            String printers = System.getProperty("print.printers");
            if (printerName != null && printers != null
                    && Arrays.stream(printers.split(",")).noneMatch(p -> p.trim().equalsIgnoreCase(printerName))) {
                throw new PrinterException("No printer named " + printerName);
            }
            printToFolder(Path.of(folder), printerName);
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(findPrinter(printerName));
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(new Copies(Math.max(copies, 1)));
        attributes.add(collate ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
        attributes.add(printBothSides ? Sides.DUPLEX : Sides.ONE_SIDED);
        Book book = new Book();
        Printable printable = this::printPage;
        for (RMPage page : content.getPages()) {
            PageFormat format = job.defaultPage();
            format.setOrientation(useAutoLandscape && page.getWidth() > page.getHeight() ? PageFormat.LANDSCAPE : pageOrientation);
            book.append(printable, format);
        }
        job.setPageable(book);
        job.setJobName(content.getName() != null ? content.getName() : "Report");
        if (showDialog && !job.printDialog(attributes)) {
            return;
        }
        job.print(attributes);
    }

    private static PrintService findPrinter(String printerName) throws PrinterException {
        if (printerName == null) {
            PrintService service = PrintServiceLookup.lookupDefaultPrintService();
            if (service == null) {
                throw new PrinterException("No default printer");
            }
            return service;
        }
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equalsIgnoreCase(printerName)) {
                return service;
            }
        }
        throw new PrinterException("No printer named " + printerName);
    }

    /** Draws a page scaled to fit the imageable area; in raster mode through an image at the printing DPI. */
    private int printPage(Graphics graphics, PageFormat format, int index) {
        if (index >= content.getPageCount()) {
            return Printable.NO_SUCH_PAGE;
        }
        RMPage page = content.getPage(index);
        Graphics2D g = (Graphics2D) graphics;
        g.translate(format.getImageableX(), format.getImageableY());
        double scale = Math.min(format.getImageableWidth() / page.getWidth(), format.getImageableHeight() / page.getHeight());
        g.scale(scale, scale);
        if (printingMode == 1) {
            double dpiScale = printingDPI / 72.0;
            BufferedImage image = new BufferedImage((int) Math.ceil(page.getWidth() * dpiScale),
                    (int) Math.ceil(page.getHeight() * dpiScale), BufferedImage.TYPE_INT_RGB);
            Graphics2D ig = image.createGraphics();
            ig.setColor(java.awt.Color.WHITE);
            ig.fillRect(0, 0, image.getWidth(), image.getHeight());
            ig.scale(dpiScale, dpiScale);
            RMImageWriter.paintPage(ig, page);
            ig.dispose();
            g.drawImage(image, 0, 0, (int) Math.ceil(page.getWidth()), (int) Math.ceil(page.getHeight()), null);
        } else {
            RMImageWriter.paintPage(g, page);
        }
        return Printable.PAGE_EXISTS;
    }

    private void printToFolder(Path folder, String printerName) throws PrinterException {
        try {
            Files.createDirectories(folder);
            Path file = Files.createTempFile(folder, "print-", ".pdf");
            Files.write(file, content.getBytesPDF());
            String line = String.format("%s printer=%s copies=%d pages=%d collate=%s duplex=%s orientation=%s autoLandscape=%s"
                            + " mode=%s dpi=%d file=%s%n", LocalDateTime.now(), printerName != null ? printerName : "(default)",
                    copies, content.getPageCount(), collate, printBothSides,
                    pageOrientation == PageFormat.LANDSCAPE ? "landscape" : "portrait", useAutoLandscape,
                    printingMode == 1 ? "raster" : "vector", printingDPI, file.getFileName());
            synchronized (LOG_LOCK) {
                Files.writeString(folder.resolve("print-jobs.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            throw new PrinterException("Could not write print job to " + folder + ": " + e);
        }
    }
}

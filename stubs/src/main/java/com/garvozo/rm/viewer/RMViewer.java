// Stand-in for the report engine's viewer: a Swing component showing a document's pages at a zoom factor, and
// printing: the pages go to a printer through java.awt.print,
// or, on a machine without printers, to a folder as a PDF per job plus a line in print-jobs.log.
//
// Print folder: the system property `print.output.dir` (the host sets it from the setting of the same name), else the
// system property or environment variable `PRINT_OUTPUT_DIR`. When one is set, nothing goes to a real printer, and
// the printers are the names in the system property `print.printers` (comma list; unset: every name is a printer).
package com.garvozo.rm.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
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
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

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

public class RMViewer extends JComponent {
    private static final Object LOG_LOCK = new Object();
    /** Space around and between pages, in screen pixels. */
    protected static final int GAP = 20;

    public enum ZoomMode { ZoomToFit, ZoomAsNeeded, ZoomToFactor }

    private float zoomFactor = 1;
    private ZoomMode zoomMode = ZoomMode.ZoomToFactor;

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

    public RMDocument getContent() { return content; }

    public void setContent(RMDocument content) {
        RMDocument old = this.content;
        this.content = content;
        contentChanged(old, content);
        if (zoomMode == ZoomMode.ZoomToFit) {
            SwingUtilities.invokeLater(this::zoomToFit);
        }
        revalidate();
        repaint();
        firePropertyChange("Content", old, content);
    }

    /** Called when the content is replaced, before listeners hear of it. */
    protected void contentChanged(RMDocument oldContent, RMDocument newContent) {
    }

    public float getZoomFactor() { return zoomFactor; }

    public void setZoomFactor(float factor) {
        zoomMode = ZoomMode.ZoomToFactor;
        applyZoom(factor);
    }

    private void applyZoom(float factor) {
        float old = zoomFactor;
        zoomFactor = Math.max(0.1f, Math.min(10f, factor));
        revalidate();
        repaint();
        firePropertyChange("ZoomFactor", old, zoomFactor);
    }

    public void setZoomMode(ZoomMode mode) {
        zoomMode = mode;
        if (mode == ZoomMode.ZoomToFit) {
            zoomToFit();
        }
    }

    /** Zooms so that a whole page fits the visible area. */
    private void zoomToFit() {
        RMPage page = getShownPages().isEmpty() ? null : getShownPages().get(0);
        Dimension area = getParent() instanceof JViewport v ? v.getExtentSize() : getSize();
        if (page != null && area.width > 2 * GAP && area.height > 2 * GAP) {
            applyZoom((float) Math.min((area.width - 2 * GAP) / page.getWidth(), (area.height - 2 * GAP) / page.getHeight()));
        }
    }

    /** The pages this view shows, top to bottom: all of the content's. */
    protected List<RMPage> getShownPages() {
        return content == null ? List.of() : content.getPages();
    }

    /** The screen position of the top left corner of the shown page. */
    public Point2D getPageOrigin(int shownIndex) {
        double y = GAP;
        List<RMPage> pages = getShownPages();
        for (int i = 0; i < shownIndex; i++) {
            y += pages.get(i).getHeight() * zoomFactor + GAP;
        }
        return new Point2D.Double(GAP, y);
    }

    @Override
    public Dimension getPreferredSize() {
        double w = 0, h = GAP;
        for (RMPage page : getShownPages()) {
            w = Math.max(w, page.getWidth() * zoomFactor);
            h += page.getHeight() * zoomFactor + GAP;
        }
        return new Dimension((int) Math.ceil(w + 2 * GAP), (int) Math.ceil(h));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, getWidth(), getHeight());
        List<RMPage> pages = getShownPages();
        for (int i = 0; i < pages.size(); i++) {
            RMPage page = pages.get(i);
            Point2D origin = getPageOrigin(i);
            Graphics2D pg = (Graphics2D) g.create();
            pg.translate(origin.getX(), origin.getY());
            pg.scale(zoomFactor, zoomFactor);
            pg.setColor(Color.WHITE);
            pg.fill(new java.awt.geom.Rectangle2D.Double(0, 0, page.getWidth(), page.getHeight()));
            pg.setColor(Color.GRAY);
            pg.draw(new java.awt.geom.Rectangle2D.Double(0, 0, page.getWidth(), page.getHeight()));
            RMImageWriter.paintPage(pg, page);
            paintPageExtras(pg, page);
            pg.dispose();
        }
        g.dispose();
    }

    /** Paints more over a shown page, in page coordinates (the editor's selection handles). */
    protected void paintPageExtras(Graphics2D g, RMPage page) {
    }

    /** The transform from page coordinates of the shown page to screen coordinates. */
    public AffineTransform getPageTransform(int shownIndex) {
        Point2D origin = getPageOrigin(shownIndex);
        AffineTransform t = AffineTransform.getTranslateInstance(origin.getX(), origin.getY());
        t.scale(zoomFactor, zoomFactor);
        return t;
    }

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

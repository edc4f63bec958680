// Stand-in for the report engine's document: pages of shapes, filled from data by generateReport, written to the output formats.
package com.garvozo.rm.shape;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garvozo.rm.archiver.RMArchiver;
import com.garvozo.rm.base.RMUtils;
import com.garvozo.rm.out.RMExcelWriter;
import com.garvozo.rm.out.RMHtmlFile;
import com.garvozo.rm.out.RMImageWriter;
import com.garvozo.rm.out.RMPDFWriter;
import com.garvozo.rm.out.RMTextWriter;

/**
 * A report template or a generated report. Its children are its pages; its width and height are the size of
 * pages made by {@link #addPage()}.
 */
public class RMDocument extends RMParentShape {

    /** A document with US Letter pages (612 x 792 points). */
    public RMDocument() {
        this(612, 792);
    }

    public RMDocument(double pageWidth, double pageHeight) {
        setBounds(0, 0, pageWidth, pageHeight);
    }

    /** Adds an empty page of the document's page size and returns it. */
    public RMPage addPage() {
        return addChild(new RMPage(getWidth(), getHeight()));
    }

    public List<RMPage> getPages() {
        List<RMPage> pages = new ArrayList<>();
        for (RMShape child : getChildren()) {
            pages.add((RMPage) child);
        }
        return pages;
    }

    public RMPage getPage(int index) {
        return (RMPage) getChild(index);
    }

    public int getPageCount() {
        return getChildCount();
    }

    /**
     * Returns a new document filled from the data (keys walk Maps, Lists and beans); this template is unchanged.
     */
    public RMDocument generateReport(Map<String, Object> data) {
        List<Object> scopes = List.of(data != null ? data : new HashMap<String, Object>());
        RMDocument report = (RMDocument) clone();
        report.getChildren().clear();
        for (RMPage page : getPages()) {
            report.getChildren().addAll(page.generatePages(scopes));
        }
        return report;
    }

    public byte[] getBytesPDF() {
        return new RMPDFWriter().getBytes(this);
    }

    public byte[] getBytesHTML() {
        return new RMHtmlFile(this).getBytes();
    }

    public byte[] getBytesCSV() {
        return RMTextWriter.getBytesCSV(this);
    }

    public byte[] getBytesRTF() {
        return RMTextWriter.getBytesRTF(this);
    }

    public byte[] getBytesXlsx() {
        return RMExcelWriter.getBytes(this, true);
    }

    /** The report as an XLS (Excel 97) workbook. */
    public byte[] getBytesExcel() {
        return RMExcelWriter.getBytes(this, false);
    }

    public byte[] getAllPagesBytesJPEG() {
        return RMImageWriter.getAllPagesBytes(this, "jpeg");
    }

    public byte[] getAllPagesBytesPNG() {
        return RMImageWriter.getAllPagesBytes(this, "png");
    }

    /** The document in the archive XML of {@link RMArchiver}. */
    public String toXML() {
        return new String(new RMArchiver().writeObject(this), StandardCharsets.UTF_8);
    }

    public void writePDF(String path) {
        RMUtils.writeBytes(getBytesPDF(), path);
    }

    public void writeXlsx(String path) {
        RMUtils.writeBytes(getBytesXlsx(), path);
    }

    /** Writes the report as an XLS (Excel 97) workbook. */
    public void writeExcel(String path) {
        RMUtils.writeBytes(getBytesExcel(), path);
    }

    @Override
    public String getXMLName() {
        return "document";
    }
}

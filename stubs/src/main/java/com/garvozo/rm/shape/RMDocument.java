// Stand-in for the report engine's document: pages of shapes, filled from data by generateReport, written to the output formats.
package com.garvozo.rm.shape;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.rm.archiver.RMArchiver;
import com.garvozo.rm.archiver.RXElement;
import com.garvozo.rm.base.RMDataSource;
import com.garvozo.rm.base.RMUndoer;
import com.garvozo.rm.base.RMUtils;
import com.garvozo.rm.out.RMExcelWriter;
import com.garvozo.rm.out.RMHtmlFile;
import com.garvozo.rm.out.RMImageWriter;
import com.garvozo.rm.out.RMPDFWriter;
import com.garvozo.rm.out.RMTextWriter;
import com.garvozo.rm.shape.rm2dshapes.RenderContext;

/**
 * A report template or a generated report. Its children are its pages; its width and height are the size of
 * pages made by {@link #addPage()}.
 */
@KeyBase("reporting.Shapes.RMDocument")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.DocumentShapeConfigFactory")
public class RMDocument extends RMParentShape {
    /** Units the designer shows lengths in. */
    public enum Unit {
        Point(1), Inch(72), Centimeter(72 / 2.54), Millimeter(72 / 25.4);

        final double points;

        Unit(double points) {
            this.points = points;
        }
    }

    private transient RMUndoer undoer;
    private transient RMDataSource dataSource;
    private transient int selectedPage;
    private Unit unit = Unit.Point;
    private double marginLeft = 36, marginRight = 36, marginTop = 36, marginBottom = 36;
    private boolean showMargin = true, snapMargin;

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

    public RMPage getSelectedPage() {
        return getPageCount() == 0 ? null : getPage(Math.min(selectedPage, getPageCount() - 1));
    }

    public int getSelectedIndex() { return Math.min(selectedPage, Math.max(0, getPageCount() - 1)); }
    public void setSelectedIndex(int index) { selectedPage = index; }

    /** Sets the size of the document and of each of its pages. */
    public void setPageSize(double width, double height) {
        setSize(width, height);
        for (RMPage page : getPages()) {
            page.setSize(width, height);
        }
    }

    public RMUndoer getUndoer() {
        if (undoer == null) {
            undoer = new RMUndoer(this);
        }
        return undoer;
    }

    public RMDataSource getDataSource() { return dataSource; }
    public void setDataSource(RMDataSource dataSource) { this.dataSource = dataSource; }

    public Unit getUnit() { return unit; }
    public void setUnit(Unit unit) { this.unit = unit; firePropertyChange("Unit", null, unit); }
    public double getPointsFromUnits(double value) { return value * unit.points; }
    public double getUnitsFromPoints(double value) { return value / unit.points; }

    public void setMargins(double left, double right, double top, double bottom) {
        marginLeft = left;
        marginRight = right;
        marginTop = top;
        marginBottom = bottom;
        firePropertyChange("Margins", null, this);
    }

    public double getMarginLeft() { return marginLeft; }
    public double getMarginRight() { return marginRight; }
    public double getMarginTop() { return marginTop; }
    public double getMarginBottom() { return marginBottom; }
    public boolean getShowMargin() { return showMargin; }
    public void setShowMargin(boolean show) { showMargin = show; firePropertyChange("ShowMargin", null, show); }
    public boolean getSnapMargin() { return snapMargin; }
    public void setSnapMargin(boolean snap) { snapMargin = snap; }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean childrenSuperSelectImmediately() {
        return true;
    }

    /** Reads the document's pages and settings from an archive element, replacing what it holds. */
    public void fromXML(RMArchiver archiver, RXElement element) {
        RMDocument read = archiver.readDocument(element.getElement());
        removeChildren();
        unit = read.unit;
        setMargins(read.marginLeft, read.marginRight, read.marginTop, read.marginBottom);
        showMargin = read.showMargin;
        snapMargin = read.snapMargin;
        if (read.getWidth() > 0 && read.getHeight() > 0) {
            setSize(read.getWidth(), read.getHeight());
        }
        for (RMShape page : new ArrayList<>(read.getChildren())) {
            addChild(page);
        }
        if (getPageCount() == 0) {
            addPage();
        }
    }
    /**
     * Returns a new document filled from the data (keys walk Maps, Lists and beans); this template is unchanged.
     */
    public RMDocument generateReport(Map<String, Object> data) {
        List<Object> scopes = List.of(data != null ? data : new HashMap<String, Object>());
        RMDocument report = (RMDocument) clone();
        report.getChildren().clear();
        for (RMPage page : getPages()) {
            if (!page.isHidden()) {
                for (RMPage generated : page.generatePages(scopes)) {
                    report.addChild(generated);
                }
            }
        }
        return report;
    }

    /** Generates the report for a display or output; the context changes nothing in this engine. */
    public RMDocument generateReport(Map<String, Object> data, RenderContext context) {
        return generateReport(data);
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
    public RMDocument clone() {
        RMDocument copy = (RMDocument) super.clone();
        copy.undoer = null;
        return copy;
    }

    @Override
    public String getXMLName() {
        return "document";
    }

    @Override
    public void writeXML(org.w3c.dom.Element e) {
        super.writeXML(e);
        if (unit != Unit.Point) e.setAttribute("unit", unit.name());
        e.setAttribute("margins", num(marginLeft) + " " + num(marginRight) + " " + num(marginTop) + " " + num(marginBottom));
        if (!showMargin) e.setAttribute("showMargin", "false");
        if (snapMargin) e.setAttribute("snapMargin", "true");
    }

    @Override
    public void readXML(org.w3c.dom.Element e) {
        super.readXML(e);
        unit = e.hasAttribute("unit") ? Unit.valueOf(e.getAttribute("unit")) : Unit.Point;
        if (e.hasAttribute("margins")) {
            String[] m = e.getAttribute("margins").trim().split("\\s+");
            marginLeft = Double.parseDouble(m[0]);
            marginRight = Double.parseDouble(m[1]);
            marginTop = Double.parseDouble(m[2]);
            marginBottom = Double.parseDouble(m[3]);
        }
        showMargin = !"false".equals(e.getAttribute("showMargin"));
        snapMargin = Boolean.parseBoolean(e.getAttribute("snapMargin"));
    }
}

// Stand-in for the report engine's page: a sized parent shape, optionally marked with a watermark text.
package com.garvozo.rm.shape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.rm.base.RMSize;

@KeyBase("reporting.Shapes.RMPage")
public class RMPage extends RMParentShape {
    /** Tables stop this far above the page's bottom edge and go on on a further page. */
    public static final double BOTTOM_MARGIN = 36;

    private String watermark;
    private boolean hidden;

    public RMPage() {
        this(612, 792);
    }

    public RMPage(double width, double height) {
        setBounds(0, 0, width, height);
    }

    public String getWatermark() { return watermark; }
    public void setWatermark(String watermark) { this.watermark = watermark; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; firePropertyChange("Hidden", !hidden, hidden); }
    public RMSize getSize() { return new RMSize(getWidth(), getHeight()); }

    /** This page's number in its document, from 1. */
    public int page() {
        return getParent() == null ? 1 : getParent().indexOfChild(this) + 1;
    }

    /** A page may be deleted while the document holds another one. */
    @Override
    public boolean isDeletable() {
        return getParent() != null && getParent().getChildCount() > 1;
    }


    /**
     * Fills this template page from the data. A table that does not fit goes on on further copies of the page,
     * which repeat the page's other shapes.
     */
    public List<RMPage> generatePages(List<Object> scopes) {
        List<List<RMTable>> tableParts = new ArrayList<>();
        int pageCount = 1;
        for (RMShape child : getChildren()) {
            if (child instanceof RMTable table) {
                List<RMTable> parts = table.generateParts(scopes, getHeight() - BOTTOM_MARGIN - table.getY());
                tableParts.add(parts);
                pageCount = Math.max(pageCount, parts.size());
            }
        }
        List<RMPage> pages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            RMPage page = (RMPage) clone();
            page.getChildren().clear();
            int table = 0;
            for (RMShape child : getChildren()) {
                if (child instanceof RMTable) {
                    List<RMTable> parts = tableParts.get(table++);
                    if (i < parts.size()) {
                        page.addChild(parts.get(i));
                    }
                } else {
                    page.addChild(child.generate(scopes));
                }
            }
            pages.add(page);
        }
        return pages;
    }

    /**
     * The page's text as rows of cells, top to bottom: one row per table row (its cells left to right), one
     * single-cell row per other text, and the watermark last.
     */
    public List<List<String>> getTextRows() {
        List<List<String>> rows = new ArrayList<>();
        addTextRows(this, rows);
        if (watermark != null) {
            rows.add(List.of(watermark));
        }
        return rows;
    }

    private static void addTextRows(RMParentShape parent, List<List<String>> rows) {
        List<RMShape> children = new ArrayList<>(parent.getChildren());
        children.sort(Comparator.comparingDouble(RMShape::getY).thenComparingDouble(RMShape::getX));
        for (RMShape child : children) {
            if (child instanceof RMTableRow row) {
                List<String> cells = new ArrayList<>();
                List<RMShape> rowChildren = new ArrayList<>(row.getChildren());
                rowChildren.sort(Comparator.comparingDouble(RMShape::getX));
                for (RMShape cell : rowChildren) {
                    if (cell instanceof RMTextShape text) {
                        cells.add(text.getText());
                    }
                }
                rows.add(cells);
            } else if (child instanceof RMTextShape text) {
                rows.add(List.of(text.getText()));
            } else if (child instanceof RMParentShape group) {
                addTextRows(group, rows);
            }
        }
    }

    @Override
    public String getXMLName() {
        return "page";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (watermark != null) e.setAttribute("watermark", watermark);
        if (hidden) e.setAttribute("hidden", "true");
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        watermark = e.hasAttribute("watermark") ? e.getAttribute("watermark") : null;
        hidden = Boolean.parseBoolean(e.getAttribute("hidden"));
    }
}

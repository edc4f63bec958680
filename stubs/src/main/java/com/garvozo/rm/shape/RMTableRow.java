// Stand-in for the report engine's table row: a header, details or summary row whose text cells hold @column@ keys.
package com.garvozo.rm.shape;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.KeyBase;

@KeyBase("reporting.Shapes.RMTableRow")
public class RMTableRow extends RMParentShape {
    private boolean header;
    /** "<grouping key> Header|Details|Summary"; when not set, made from the header flag and the table's dataset key. */
    private String title;

    public RMTableRow() {
    }

    public boolean isHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }

    public String getTitle() {
        if (title != null) {
            return title;
        }
        String key = getParent() == null ? null : getParent().getDatasetKey();
        return key + (header ? " Header" : " Details");
    }

    public void setTitle(String title) { this.title = title; firePropertyChange("Title", null, title); }

    /** Adds a text cell of the given width to the right of the last cell and returns it. */
    public RMTextShape addCell(double width, String text) {
        double x = 0;
        for (RMShape child : getChildren()) {
            x = Math.max(x, child.getX() + child.getWidth());
        }
        RMTextShape cell = new RMTextShape(x, 0, width, getHeight(), text);
        cell.setBold(header);
        return addChild(cell);
    }

    @Override
    public String getXMLName() {
        return "row";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        if (header) e.setAttribute("header", "true");
        if (title != null) e.setAttribute("title", title);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        header = Boolean.parseBoolean(e.getAttribute("header"));
        title = e.hasAttribute("title") ? e.getAttribute("title") : null;
    }
}

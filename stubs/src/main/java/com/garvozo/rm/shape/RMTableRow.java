// Stand-in for the report engine's table row: a header row or a details row whose text cells hold @column@ keys.
package com.garvozo.rm.shape;

import org.w3c.dom.Element;

public class RMTableRow extends RMParentShape {
    private boolean header;

    public RMTableRow() {
    }

    public boolean isHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }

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
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        header = Boolean.parseBoolean(e.getAttribute("header"));
    }
}

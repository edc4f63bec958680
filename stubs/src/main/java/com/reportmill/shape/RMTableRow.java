// Stand-in for the legacy editor's table row: a header row or a details row holding text cells; archived as
// <row [header="true"]> with its cells.
package com.reportmill.shape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import com.reportmill.base.RMArchiver;
import com.ribs.RXArchiver;
import com.ribs.RXElement;

public class RMTableRow extends RMShape {
    private boolean header;

    public boolean isHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }

    @Override
    public void paintShape(Graphics2D g) {
        super.paintShape(g);
        if (getStroke() == null) {
            g.setColor(Color.LIGHT_GRAY);
            g.draw(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        }
    }

    @Override
    public String getXMLName() {
        return "row";
    }

    @Override
    public RXElement toXML(RXArchiver archiver) {
        RXElement e = super.toXML(archiver);
        if (header) e.add("header", true);
        return e;
    }

    @Override
    public Object fromXML(RMArchiver archiver, RXElement e) {
        super.fromXML(archiver, e);
        header = e.getAttributeBoolValue("header");
        return this;
    }
}

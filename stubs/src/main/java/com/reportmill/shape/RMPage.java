// Stand-in for the legacy editor's page: a white sheet of the document's page size holding shapes; archived as <page>.
package com.reportmill.shape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class RMPage extends RMShape {

    @Override
    public void paintShape(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.fill(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        super.paintShape(g);
    }

    @Override
    public String getXMLName() {
        return "page";
    }
}

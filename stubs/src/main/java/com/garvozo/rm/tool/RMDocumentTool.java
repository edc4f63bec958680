// Stand-in for the report engine's document tool: its page size view draws the main editor's page (and margins) to scale.
package com.garvozo.rm.tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;

public class RMDocumentTool {

    public static class PageSizeView extends JComponent {
        public PageSizeView() {
            setPreferredSize(new Dimension(120, 120));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            RMEditor editor = RMEditor.getMainEditor();
            RMDocument doc = editor == null ? null : editor.getDocument();
            RMPage page = doc == null ? null : doc.getSelectedPage();
            if (page == null) {
                return;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            double scale = Math.min((getWidth() - 10) / page.getWidth(), (getHeight() - 10) / page.getHeight());
            double w = page.getWidth() * scale, h = page.getHeight() * scale;
            g.translate((getWidth() - w) / 2, (getHeight() - h) / 2);
            g.setColor(Color.WHITE);
            g.fill(new Rectangle2D.Double(0, 0, w, h));
            g.setColor(Color.GRAY);
            g.draw(new Rectangle2D.Double(0, 0, w, h));
            g.setColor(Color.LIGHT_GRAY);
            g.draw(new Rectangle2D.Double(doc.getMarginLeft() * scale, doc.getMarginTop() * scale,
                    w - (doc.getMarginLeft() + doc.getMarginRight()) * scale, h - (doc.getMarginTop() + doc.getMarginBottom()) * scale));
            g.dispose();
        }
    }
}

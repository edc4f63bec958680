// Stand-in for the report engine's HTML output: each page a box holding its shapes, absolutely positioned.
package com.garvozo.rm.out;

import java.nio.charset.StandardCharsets;

import com.garvozo.rm.base.RMUtils;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMLineShape;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMRectShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTableRow;
import com.garvozo.rm.shape.RMTextShape;

public class RMHtmlFile {
    private final RMDocument doc;

    public RMHtmlFile(RMDocument doc) {
        this.doc = doc;
    }

    public void write(String path) {
        RMUtils.writeBytes(getBytes(), path);
    }

    public byte[] getBytes() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
                .append(escape(doc.getName() != null ? doc.getName() : "Report")).append("</title>\n<style>\n")
                .append(".page{position:relative;margin:10px auto;background:#fff;box-shadow:0 0 4px #888;overflow:hidden}\n")
                .append(".page div{position:absolute;box-sizing:border-box;padding:2px;white-space:pre;font-family:Helvetica,Arial,sans-serif}\n")
                .append(".page .cell{border:0.5px solid #000}\n")
                .append(".page .watermark{color:#bbb;font-weight:bold;text-align:center}\n")
                .append("</style>\n</head>\n<body style=\"background:#ddd\">\n");
        for (RMPage page : doc.getPages()) {
            html.append(String.format("<div class=\"page\" style=\"width:%spx;height:%spx\">\n", px(page.getWidth()), px(page.getHeight())));
            if (page.getWatermark() != null) {
                html.append(String.format("<div class=\"watermark\" style=\"left:0;top:%spx;width:%spx;font-size:20px\">%s</div>\n",
                        px(page.getHeight() / 2 - 20), px(page.getWidth()), escape(page.getWatermark())));
            }
            addChildren(html, page, 0, 0);
            html.append("</div>\n");
        }
        return html.append("</body>\n</html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void addChildren(StringBuilder html, RMParentShape parent, double ox, double oy) {
        for (RMShape child : parent.getChildren()) {
            double x = ox + child.getX(), y = oy + child.getY();
            String box = String.format("left:%spx;top:%spx;width:%spx;height:%spx", px(x), px(y), px(child.getWidth()), px(child.getHeight()));
            if (child.isGraphic()) {
                html.append(String.format("<img style=\"position:absolute;%s\" src=\"data:image/png;base64,%s\">\n", box,
                        java.util.Base64.getEncoder().encodeToString(picture(child))));
            } else if (child instanceof RMTextShape text) {
                html.append(String.format("<div%s style=\"%s;font-size:%spx;text-align:%s%s%s\">%s</div>\n",
                        parent instanceof RMTableRow || parent instanceof com.garvozo.rm.shape.RMCrossTab ? " class=\"cell\"" : "", box, px(text.getFontSize()), text.getAlignment(),
                        text.isBold() ? ";font-weight:bold" : "", text.isItalic() ? ";font-style:italic" : "", escape(text.getText())));
            } else if (child instanceof RMRectShape) {
                html.append(String.format("<div style=\"%s;border:0.5px solid #000\"></div>\n", box));
            } else if (child instanceof RMLineShape) {
                html.append(String.format("<svg style=\"position:absolute;left:0;top:0;overflow:visible\" width=\"1\" height=\"1\">"
                        + "<line x1=\"%s\" y1=\"%s\" x2=\"%s\" y2=\"%s\" stroke=\"#000\" stroke-width=\"0.5\"/></svg>\n",
                        px(x), px(y), px(x + child.getWidth()), px(y + child.getHeight())));
            } else if (child instanceof RMParentShape group) {
                addChildren(html, group, x, y);
            }
        }
    }

    /** The shape painted as PNG at 2x. */
    private static byte[] picture(RMShape shape) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(1, (int) Math.ceil(shape.getWidth() * 2)),
                Math.max(1, (int) Math.ceil(shape.getHeight() * 2)), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(2, 2);
        shape.paintShape(g);
        g.dispose();
        return com.garvozo.rm.base.RMAWTUtils.getBytesPNG(image);
    }

    private static String px(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format("%.2f", d);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

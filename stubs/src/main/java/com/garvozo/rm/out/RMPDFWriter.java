// Stand-in for the report engine's PDF output: draws the pages with PDFBox in the Standard 14 Helvetica fonts.
package com.garvozo.rm.out;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShape;

public class RMPDFWriter extends RMPainter {
    private final PDType1Font[] fonts = {
        new PDType1Font(FontName.HELVETICA), new PDType1Font(FontName.HELVETICA_BOLD),
        new PDType1Font(FontName.HELVETICA_OBLIQUE), new PDType1Font(FontName.HELVETICA_BOLD_OBLIQUE)};
    private PDDocument pdf;
    private PDPageContentStream content;
    private double pageHeight;

    public byte[] getBytes(RMDocument doc) {
        try (PDDocument pdf = new PDDocument()) {
            this.pdf = pdf;
            for (RMPage page : doc.getPages()) {
                PDPage pdfPage = new PDPage(new PDRectangle((float) page.getWidth(), (float) page.getHeight()));
                pdf.addPage(pdfPage);
                pageHeight = page.getHeight();
                try (PDPageContentStream stream = new PDPageContentStream(pdf, pdfPage)) {
                    content = stream;
                    stream.setLineWidth(0.5f);
                    paintPage(page);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write PDF", e);
        }
    }

    private PDType1Font font(RMShape shape) {
        return fonts[(shape.isBold() ? 1 : 0) + (shape.isItalic() ? 2 : 0)];
    }

    /** The text with each character the font cannot encode replaced by '?'. */
    private static String encodable(String text, PDType1Font font) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(c -> {
            String s = Character.isISOControl(c) ? " " : Character.toString(c);
            try {
                font.encode(s);
                sb.append(s);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    @Override
    protected double textWidth(String text, RMShape shape) throws IOException {
        PDType1Font font = font(shape);
        return font.getStringWidth(encodable(text, font)) / 1000 * shape.getFontSize();
    }

    @Override
    protected void drawText(String text, double x, double baseline, RMShape shape, float gray) throws IOException {
        PDType1Font font = font(shape);
        content.beginText();
        content.setFont(font, (float) shape.getFontSize());
        content.setNonStrokingColor(gray);
        content.newLineAtOffset((float) x, (float) (pageHeight - baseline));
        content.showText(encodable(text, font));
        content.endText();
    }

    @Override
    protected void drawRect(double x, double y, double width, double height) throws IOException {
        content.addRect((float) x, (float) (pageHeight - y - height), (float) width, (float) height);
        content.stroke();
    }

    @Override
    protected void drawImage(java.awt.image.BufferedImage image, double x, double y, double width, double height) throws IOException {
        content.drawImage(LosslessFactory.createFromImage(pdf, image), (float) x, (float) (pageHeight - y - height), (float) width, (float) height);
    }

    @Override
    protected void drawLine(double x1, double y1, double x2, double y2) throws IOException {
        content.moveTo((float) x1, (float) (pageHeight - y1));
        content.lineTo((float) x2, (float) (pageHeight - y2));
        content.stroke();
    }
}

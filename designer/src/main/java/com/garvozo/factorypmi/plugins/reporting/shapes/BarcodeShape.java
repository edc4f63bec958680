/*
 * Draws a one-dimensional barcode inside a report shape using ZXing. generate fills the code text
 * from the report data. paintShape encodes the text at the shape's width and draws each dark
 * module as a vertical bar, with the text centered beneath. toXML and fromXML keep the type, the
 * text flag and the code text.
 */
package com.garvozo.factorypmi.plugins.reporting.shapes;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.reportmill.base.RMArchiver;
import com.reportmill.shape.RMShape;
import com.reportmill.shape.RMText;
import com.ribs.RXArchiver;
import com.ribs.RXElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Map;

/**
 * A barcode for the legacy report editor: the code text (it may hold @key@ references, filled from the report
 * data) drawn as a one-dimensional barcode of the chosen type, with the text below it if wanted. Archived as
 * {@code <pmi_barcode barcodeType showText><string>text</string></pmi_barcode>}.
 */
public class BarcodeShape extends RMShape {

    /** Barcode types by their archived number: 0, 1 and 9 Code 39, 4 Code 128, 5 Codabar, 7 ITF, 10 EAN-13, 11 EAN-8. */
    public static final int CODE_39 = 0, CODE_128 = 4, CODABAR = 5, ITF = 7, EAN_13 = 10, EAN_8 = 11;

    private static final int TEXT_SIZE = 10;

    private String codeString = "1234567890";
    private int barcodeType = CODE_128;
    private boolean showText = true;

    public BarcodeShape() {
        setSize(200, 60);
    }

    public String getCodeString() {
        return codeString;
    }

    public void setCodeString(String codeString) {
        // A null code is stored as empty text, so the other methods never see null.
        this.codeString = codeString == null ? "" : codeString;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    private BarcodeFormat format() {
        // Any number without a case of its own, including 0, 1 and 9, falls to Code 39. Numbers 6
        // and 8 share Codabar and ITF with 5 and 7.
        return switch (barcodeType) {
            case 4 -> BarcodeFormat.CODE_128;
            case 5, 6 -> BarcodeFormat.CODABAR;
            case 7, 8 -> BarcodeFormat.ITF;
            case 10 -> BarcodeFormat.EAN_13;
            case 11 -> BarcodeFormat.EAN_8;
            default -> BarcodeFormat.CODE_39;
        };
    }

    @Override
    public void generate(Map<String, ?> data) {
        RMText text = new RMText(codeString);
        // RMText resolves the @key@ references against the data. The filled text replaces
        // codeString, so the references themselves are not kept for a later generate.
        text.generate(data);
        codeString = text.getString();
    }

    @Override
    public void paintShape(Graphics2D g) {
        super.paintShape(g);
        int width = (int) getWidth();
        // Reserves room for the text line under the bars: the font size plus 4 pixels, so a shape
        // 60 pixels high leaves 46 for the bars.
        int textHeight = showText ? TEXT_SIZE + 4 : 0;
        int barHeight = Math.max(1, (int) getHeight() - textHeight);
        g.setColor(Color.BLACK);
        try {
            // A height of 1 asks for a single row, since only the dark columns matter; each is
            // drawn as a bar 1 pixel wide over the full bar height.
            BitMatrix matrix = new MultiFormatWriter().encode(codeString, format(), width, 1);
            // The matrix can come back wider than requested when the code needs more modules, so
            // columns past the shape's width are cut off.
            for (int x = 0; x < matrix.getWidth() && x < width; x++) {
                if (matrix.get(x, 0)) {
                    g.fillRect(x, 0, 1, barHeight);
                }
            }
        } catch (WriterException | IllegalArgumentException e) {
            // Content the format rejects, such as letters in an EAN code, shows a red message
            // instead, and the text line is skipped.
            g.setColor(Color.RED);
            g.drawString("Invalid barcode: " + codeString, 2, Math.min(barHeight, TEXT_SIZE + 2));
            return;
        }
        if (showText) {
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, TEXT_SIZE));
            FontMetrics fm = g.getFontMetrics();
            // The text is centered horizontally, with its baseline 2 pixels below the bars plus
            // the font's ascent.
            g.drawString(codeString, (width - fm.stringWidth(codeString)) / 2, barHeight + 2 + fm.getAscent());
        }
    }

    @Override
    public String getXMLName() {
        return "pmi_barcode";
    }

    @Override
    public RXElement toXML(RXArchiver archiver) {
        RXElement e = super.toXML(archiver);
        e.add("barcodeType", barcodeType);
        e.add("showText", showText);
        e.add(new RXElement("string", codeString));
        return e;
    }

    @Override
    public Object fromXML(RMArchiver archiver, RXElement e) {
        super.fromXML(archiver, e);
        // The type is read as a double and cast to an int; a missing attribute gives Code 128, the
        // same as a new shape.
        barcodeType = (int) e.getAttributeDoubleValue("barcodeType", CODE_128);
        // A missing showText attribute means true.
        showText = e.getAttributeValue("showText") == null || e.getAttributeBoolValue("showText");
        RXElement string = e.getElement("string");
        codeString = string == null || string.getValue() == null ? "" : string.getValue();
        return this;
    }
}

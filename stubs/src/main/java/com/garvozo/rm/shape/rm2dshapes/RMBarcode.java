// Stand-in for the report engine's barcode: the code string (with @key@ references filled from the data) drawn by
// zxing in the chosen format, with the text below it when asked.
package com.garvozo.rm.shape.rm2dshapes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.rm.base.RMKey;
import com.garvozo.rm.shape.RMShape;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

@KeyBase("reporting.Shapes.RMBarcode")
@ShapeMeta(category = "reporting.Category.Components", iconPath = "barcode")
@ConfigFactory("com.garvozo.reporting.designer.workspace.inspector.factories.RMBarcodeShapeConfigFactory")
public class RMBarcode extends AbstractRM2DShape {
    private String codeString = "123456789";
    private BarcodeFormat barcodeFormat = BarcodeFormat.CODE_39;
    private boolean showText = true;
    private Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private String qrCodeVersion = "Auto";
    private ErrorCorrectionLevel qrEcLevel = ErrorCorrectionLevel.L;

    public String getCodeString() { return codeString; }
    public void setCodeString(String code) { codeString = code; firePropertyChange("CodeString", null, code); }
    public BarcodeFormat getBarcodeFormat() { return barcodeFormat; }
    public void setBarcodeFormat(BarcodeFormat format) { barcodeFormat = format; firePropertyChange("BarcodeFormat", null, format); }
    public boolean getShowText() { return showText; }
    public void setShowText(boolean show) { showText = show; firePropertyChange("ShowText", null, show); }
    public Font getLabelFont() { return labelFont; }
    public void setLabelFont(Font font) { labelFont = font; firePropertyChange("LabelFont", null, font); }
    public String getQrCodeVersion() { return qrCodeVersion; }
    public void setQrCodeVersion(String version) { qrCodeVersion = version; firePropertyChange("QrCodeVersion", null, version); }
    public ErrorCorrectionLevel getQrEcLevel() { return qrEcLevel; }
    public void setQrEcLevel(ErrorCorrectionLevel level) { qrEcLevel = level; firePropertyChange("QrEcLevel", null, level); }

    @Override
    public RMShape generate(List<Object> scopes) {
        RMBarcode copy = (RMBarcode) super.generate(scopes);
        copy.codeString = RMKey.fillKeys(codeString, null, scopes);
        return copy;
    }

    @Override
    public void paintShape(Graphics2D g) {
        double textHeight = showText && barcodeFormat != BarcodeFormat.QR_CODE ? labelFont.getSize2D() * 1.3 : 0;
        int w = Math.max(1, (int) getWidth()), h = Math.max(1, (int) (getHeight() - textHeight));
        g.setColor(Color.WHITE);
        g.fill(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        g.setColor(Color.BLACK);
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            if (barcodeFormat == BarcodeFormat.QR_CODE) {
                hints.put(EncodeHintType.ERROR_CORRECTION, qrEcLevel);
                if (qrCodeVersion != null && qrCodeVersion.matches("\\d+")) {
                    hints.put(EncodeHintType.QR_VERSION, Integer.parseInt(qrCodeVersion));
                }
            }
            BitMatrix m = new MultiFormatWriter().encode(codeString == null ? "" : codeString, barcodeFormat, w, h, hints);
            double sx = getWidth() / m.getWidth(), sy = (getHeight() - textHeight) / m.getHeight();
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        g.fill(new Rectangle2D.Double(x * sx, y * sy, sx, sy));
                    }
                }
            }
        } catch (Exception e) {
            g.setFont(labelFont);
            g.drawString("Invalid " + barcodeFormat + " code", 2, (float) labelFont.getSize2D());
            return;
        }
        if (textHeight > 0) {
            g.setFont(labelFont);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(codeString, (float) (getWidth() - fm.stringWidth(codeString)) / 2, (float) (getHeight() - fm.getDescent()));
        }
    }

    @Override
    public String getXMLName() {
        return "barcode";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        e.setAttribute("code", codeString == null ? "" : codeString);
        e.setAttribute("format", barcodeFormat.name());
        e.setAttribute("showText", String.valueOf(showText));
        e.setAttribute("labelFont", labelFont.getName() + "|" + labelFont.getStyle() + "|" + labelFont.getSize2D());
        e.setAttribute("qrVersion", qrCodeVersion);
        e.setAttribute("qrEcLevel", qrEcLevel.name());
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        codeString = e.getAttribute("code");
        barcodeFormat = e.hasAttribute("format") ? BarcodeFormat.valueOf(e.getAttribute("format")) : BarcodeFormat.CODE_39;
        showText = !"false".equals(e.getAttribute("showText"));
        if (e.hasAttribute("labelFont")) {
            String[] f = e.getAttribute("labelFont").split("\\|");
            labelFont = new Font(f[0], Integer.parseInt(f[1]), 1).deriveFont(Float.parseFloat(f[2]));
        }
        qrCodeVersion = e.hasAttribute("qrVersion") ? e.getAttribute("qrVersion") : "Auto";
        qrEcLevel = e.hasAttribute("qrEcLevel") ? ErrorCorrectionLevel.valueOf(e.getAttribute("qrEcLevel")) : ErrorCorrectionLevel.L;
    }
}

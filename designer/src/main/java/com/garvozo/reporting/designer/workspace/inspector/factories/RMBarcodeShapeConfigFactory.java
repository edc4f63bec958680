/*
 * Builds the inspector panel for a barcode shape and keeps it in step with that shape. The panel
 * casts the given shape to RMBarcode and loads its values into Swing controls: code string,
 * format, show-text flag, label font, and QR version and error-correction level. It lays these out
 * in a vertically scrolling MigLayout form. Listeners attached at the end of the constructor write
 * each control change straight to the shape, commitEdit writes every control at once, and
 * updateFromShape pulls the shape's values back into the controls. The QR controls are visible
 * only when the shape's format is QR_CODE, and the font picker only while text is shown.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.util.DataKeyUtils;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.DataKeyPopup;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.rm2dshapes.RMBarcode;
import com.jidesoft.combobox.FontComboBox;

import java.awt.BorderLayout;

import javax.annotation.Nonnull;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class RMBarcodeShapeConfigFactory implements ShapeConfigFactory {

    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        return new RMBarcodeShapeConfigPanel(editor, shape);
    }

    /**
     * Each panel holds one RMBarcode, fixed at construction, so it serves a single shape for its
     * lifetime; a shape of another class makes the cast throw ClassCastException.
     */
    public static class RMBarcodeShapeConfigPanel extends ShapeConfigPanel {

        private final RMBarcode barcode;
        private final JTextField datakey;
        private final JComboBox<BarcodeFormat> barcodeFormatBox = new JComboBox<>();
        private final JCheckBox showTextCheckbox;
        private final JLabel formatInfo;
        private final JComboBox<String> qrCodeVersionComboBox;
        private final JLabel qrVersionLabel;
        private final JComboBox<ErrorCorrectionLevel> qrCodeErrorCorrectionComboBox;
        private final JLabel qrErrorCorrectionLabel;
        private final FontComboBox fontComboBox;
        private final JPanel fontPanel;

        protected RMBarcodeShapeConfigPanel(ReportingResourceEditor editor, RMShape shape) {
            super(new BorderLayout());

            this.barcode = (RMBarcode) shape;
            this.datakey = new JTextField(barcode.getCodeString());
            // After the base handler has run for a dropped data key, the field's resulting text is
            // also copied into the shape.
            this.datakey.setTransferHandler(new KeyDropHandler() {
                @Override
                protected void keyDropped(JComponent comp, String key) {
                    super.keyDropped(comp, key);
                    barcode.setCodeString(datakey.getText());
                }
            });

            JButton dataKeyHelper = new JideToolbarButton(VectorIcons.get("search"),
                    BundleUtil.i18n("reporting.Inspector.Barcode.PickKey"));

            // The popup receives the search button; a picked key is first made relative to the
            // barcode with DataKeyUtils, then shown in the field and stored on the shape.
            new DataKeyPopup(editor, shape, dataKeyHelper) {

                @Override
                protected void onKeySelected(String key) {
                    key = DataKeyUtils.getRelativizedKey(barcode, key);
                    datakey.setText(key);
                    barcode.setCodeString(datakey.getText());
                }
            };


            // Reloads the field from the shape whenever a "barcode-encoded-string" property change
            // is fired on the text field itself.
            datakey.addPropertyChangeListener(evt -> {
                if (evt.getPropertyName().equals("barcode-encoded-string")) {
                    datakey.setText(barcode.getCodeString());
                }
            });


            // Six formats are left out of the list, except the one the shape is already saved
            // with, so that saved format still matches an item and stays selected.
            for (BarcodeFormat format : BarcodeFormat.values()) {
                // The || lets the saved format skip the exclusion test; when the saved format is
                // null, it matches none of the six, so all six stay out.
                if (format == barcode.getBarcodeFormat() ||
                        format != BarcodeFormat.RSS_14 && format != BarcodeFormat.RSS_EXPANDED &&
                        format != BarcodeFormat.MAXICODE && format != BarcodeFormat.CODE_93 &&
                        format != BarcodeFormat.UPC_E && format != BarcodeFormat.UPC_EAN_EXTENSION) {
                    this.barcodeFormatBox.addItem(format);
                }
            }

            this.formatInfo = new JLabel();

            // No action listener is attached yet, so this selection does not reach the shape. A
            // shape without a format shows CODE_39 here but keeps a null format until the user
            // picks one or commitEdit runs.
            if (barcode.getBarcodeFormat() == null) {
                this.barcodeFormatBox.setSelectedItem(BarcodeFormat.CODE_39);
            } else {
                this.barcodeFormatBox.setSelectedItem(barcode.getBarcodeFormat());
            }

            formatInfo.setText(getSelectedFormatInfoText());

            this.showTextCheckbox = new JCheckBox(BundleUtil.i18n("reporting.Shapes.Barcode.EnableText"));
            this.showTextCheckbox.setEnabled(true);
            this.showTextCheckbox.setSelected(barcode.getShowText());

            ScrollablePanel content = new ScrollablePanel(new MigLayout(""));
            content.setScrollableTracksViewportWidth(true);
            content.setScrollableBlockIncrement(20);

            content.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Content.Name"), "wrap 0");
            content.add(datakey, "gapleft 2px, spanx 2, pushx, growx");
            content.add(dataKeyHelper, "wrap");

            content.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Name"), "wrap 0");
            content.add(barcodeFormatBox, "gapleft 2px, spanx 2, pushx, growx, wrap");

            String qrCodeVersion = barcode.getQrCodeVersion();
            qrCodeVersionComboBox = new JComboBox<>();
            qrCodeVersionComboBox.addItem("Auto");

            // Adds the strings "1" to "40", the version range QR Code defines, giving 41 items
            // together with "Auto".
            for (int i = 1; i <= 40; i++) {
                qrCodeVersionComboBox.addItem(String.valueOf(i));
            }

            // "Auto" was added first and so is already selected; a non-null saved version that
            // matches no entry leaves it selected, because the box is not editable.
            qrCodeVersionComboBox.setSelectedItem(qrCodeVersion);
            qrVersionLabel = HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Info.QRVersion");

            qrErrorCorrectionLabel = HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Info.QRErrorCorrection");
            qrCodeErrorCorrectionComboBox = new JComboBox<>(ErrorCorrectionLevel.values());

            ErrorCorrectionLevel qrEcLevel = barcode.getQrEcLevel();
            qrCodeErrorCorrectionComboBox.setSelectedItem(qrEcLevel);

            // Add QR code options to config panel
            content.add(qrVersionLabel, "wrap, hidemode 3");
            // hidemode 3 makes hidden QR controls take no space, so non-QR formats leave no gap in
            // the form.
            content.add(qrCodeVersionComboBox, "gapleft 2px, span, wmin 70px, wmax 70px, wrap, hidemode 3");
            content.add(qrErrorCorrectionLabel, "wrap, hidemode 3");
            content.add(qrCodeErrorCorrectionComboBox, "gapleft 2px, span, wmin 70px, wmax 70px, wrap, hidemode 3");

            // Set QR code option visibility on initial panel load
            setQrCodeVersionVisibility();

            content.add(showTextCheckbox, "wrap 0");

            this.fontPanel = new JPanel(new MigLayout("ins 0"));
            this.fontComboBox = new FontComboBox(barcode.getLabelFont());
            this.fontComboBox.setEditable(false);

            fontPanel.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Font.Label"), "wrap 0");
            fontPanel.add(fontComboBox, "gapleft 2px, spanx2, pushx, growx, wmin 0, wrap");

            fontPanel.setVisible(barcode.getShowText());
            content.add(fontPanel, "gap,spanx 2, pushx, growx, wrap 0, hidemode 3");

            content.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Info.Label"), "wrap 0");
            content.add(formatInfo, "gapleft 2px, spanx2, wmin 0, wrap");

            JScrollPane jsp = new JScrollPane(content);
            jsp.setBorder(null);
            jsp.getViewport().setBackground(UIManager.getColor("Panel.background"));

            add(jsp, BorderLayout.CENTER);


            // Listeners come last so that the initial selections above write nothing back. The
            // text field sends its text only on Enter; text typed without Enter reaches the shape
            // through commitEdit.
            datakey.addActionListener(event -> barcode.setCodeString(datakey.getText()));
            barcodeFormatBox.addActionListener(event -> formatUpdated());
            showTextCheckbox.addItemListener(event -> showTextUpdated());
            fontComboBox.addActionListener(event -> barcode.setLabelFont(fontComboBox.getSelectedFont()));

            qrCodeVersionComboBox.addActionListener(e ->  {
                if (e.getSource() == qrCodeVersionComboBox) {
                    barcode.setQrCodeVersion((String) qrCodeVersionComboBox.getSelectedItem());
                }
            });

            qrCodeErrorCorrectionComboBox.addActionListener(e -> {
                if (e.getSource() == qrCodeErrorCorrectionComboBox) {
                    barcode.setQrEcLevel((ErrorCorrectionLevel) qrCodeErrorCorrectionComboBox.getSelectedItem());
                }
            });
        }

        /**
         * revalidate is needed because hidemode 3 collapses the hidden font panel, so the layout
         * must be recomputed.
         */
        private void showTextUpdated() {
            barcode.setShowText(showTextCheckbox.isSelected());
            fontPanel.setVisible(showTextCheckbox.isSelected());
            this.revalidate();
            this.repaint();
        }

        /**
         * The format is stored first because setQrCodeVersionVisibility reads it back from the
         * shape, not from the combo box.
         */
        private void formatUpdated() {
            barcode.setBarcodeFormat((BarcodeFormat) barcodeFormatBox.getSelectedItem());
            formatInfo.setText(getSelectedFormatInfoText());
            setQrCodeVersionVisibility();
        }

        /**
         * Visibility follows the shape's format. For example, with a null format at construction,
         * all four QR controls stay hidden even though CODE_39 is displayed.
         */
        private void setQrCodeVersionVisibility() {
            qrVersionLabel.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            qrCodeVersionComboBox.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            qrErrorCorrectionLabel.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            qrCodeErrorCorrectionComboBox.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            this.revalidate();
            this.repaint();
        }

        @Nonnull
        private String getSelectedFormatInfoText() {
            // The key ends with the format's enum name, e.g.
            // reporting.Shapes.Barcode.Format.Info.QR_CODE for QR_CODE.
            String formatInfoText = BundleUtil.i18n(
                    "reporting.Shapes.Barcode.Format.Info." + barcodeFormatBox.getSelectedItem());
            StringBuilder sb = new StringBuilder();

            // Wraps the text in html tags so the JLabel renders it as HTML, testing
            // case-insensitively: "Encodes digits" becomes "<html>Encodes digits</html>", while
            // "<HTML>x</HTML>" is returned unchanged.
            if (!formatInfoText.toLowerCase().startsWith("<html>")) {
                sb.append("<html>");
            }

            sb.append(formatInfoText);

            if (!formatInfoText.toLowerCase().endsWith("</html>")) {
                sb.append("</html>");
            }

            return sb.toString();
        }

        /**
         * Writes every control value at once, covering anything the listeners have not sent yet,
         * such as unconfirmed typed text.
         */
        @Override
        public void commitEdit() {
            barcode.setCodeString(datakey.getText());
            barcode.setBarcodeFormat((BarcodeFormat) barcodeFormatBox.getSelectedItem());
            barcode.setShowText(showTextCheckbox.isSelected());
            barcode.setLabelFont(fontComboBox.getSelectedFont());

            barcode.setQrCodeVersion((String) qrCodeVersionComboBox.getSelectedItem());
            barcode.setQrEcLevel((ErrorCorrectionLevel) qrCodeErrorCorrectionComboBox.getSelectedItem());
        }

        @Override
        public String getTitleKey() {
            return "reporting.Inspector.Config.Barcode";
        }

        public JTextField getDatakey() {
            return datakey;
        }

        public void setDatakey(String text) {
            datakey.setText(text);
        }

        /**
         * setSelectedItem on a combo box fires its action listeners even when the value is
         * unchanged. Reselecting the format therefore re-runs formatUpdated, and the two QR boxes
         * write their values back to the shape.
         */
        @Override
        public void updateFromShape() {

            if (datakey != null) {
                datakey.setText(barcode.getCodeString());
            }

            if (showTextCheckbox != null) {
                showTextCheckbox.setSelected(barcode.getShowText());
            }

            barcodeFormatBox.setSelectedItem(barcode.getBarcodeFormat());

            if (fontComboBox != null) {
                fontComboBox.setSelectedFont(barcode.getLabelFont());
            }

            if (qrCodeVersionComboBox != null) {
                qrCodeVersionComboBox.setSelectedItem(barcode.getQrCodeVersion());
            }

            if (qrCodeErrorCorrectionComboBox != null) {
                qrCodeErrorCorrectionComboBox.setSelectedItem(barcode.getQrEcLevel());
            }
        }
    }
}

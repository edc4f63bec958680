/*
 * Supplies the inspector panel that edits a Barcode shape: its encoded content or data key,
 * barcode format, whether text is printed with its font, and, for QR codes only, the version and
 * error correction level. The constructor fills every widget from the shape and only then attaches
 * listeners, each of which writes its value straight back to the shape. commitEdit pushes all
 * widget values to the shape in one pass, and updateFromShape copies the shape's values back into
 * the widgets. Visibility follows the shape: the QR rows appear only when the shape's format is
 * QR_CODE, and the font row only when text is shown.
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
import com.garvozo.rm.shape.j2dshapes.Barcode;
import com.jidesoft.combobox.FontComboBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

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

public class BarcodeShapeConfigFactory implements ShapeConfigFactory {
    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        return new BarcodeShapeConfigPanel(editor, shape);
    }

    public static class BarcodeShapeConfigPanel extends ShapeConfigPanel {
        /**
         * Holds the shape's code string, whether typed, dropped as a data key or chosen from the
         * key popup.
         */
        private final JTextField datakey;
        private final JComboBox barcodeFormatBox = new JComboBox();
        private final JCheckBox showTextCheckbox;
        private final JLabel formatInfo;
        private final JComboBox qrCodeVersionComboBox;
        private final JLabel qrVersionLabel;
        private final JComboBox qrCodeErrorCorrectionComboBox;
        private final JLabel qrErrorCorrectionLabel;
        private final FontComboBox font;
        private final JPanel fontPanel;
        private final ReportingResourceEditor editor;
        private final Barcode barcode;

        protected BarcodeShapeConfigPanel(ReportingResourceEditor editor, RMShape shape) {
            super(new BorderLayout());

            this.editor = editor;
            // The shape passed in must be a Barcode; any other shape makes this cast throw.
            barcode = (Barcode)shape;
            datakey = new JTextField(barcode.getCodeString());
            // After the default handling inserts the dropped key, the field's whole text is
            // written to the shape.
            datakey.setTransferHandler(new KeyDropHandler() {
            @Override
                protected void keyDropped(JComponent comp, String key) {
                    super.keyDropped(comp, key);
                    barcode.setCodeString(datakey.getText());
                }
            });
            JButton dataKeyHelper = new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector" +
                    ".Barcode" + ".PickKey"));

            // A key picked through the helper button is first made relative to the barcode, then
            // replaces the field text and is written to the shape.
            new DataKeyPopup(editor, shape, dataKeyHelper) {
                @Override
                protected void onKeySelected(String key) {

                    key = DataKeyUtils.getRelativizedKey(barcode, key);

                    datakey.setText(key);

                    barcode.setCodeString(datakey.getText());
                }
            };

            // Reloads the field from the shape when a "barcode-encoded-string" property change is
            // fired on the text field.
            datakey.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("barcode-encoded-string")) {
                        datakey.setText(barcode.getCodeString());
                    }
                }
            });

            // Every other format is offered, in enum order, and the one the shape is saved with.
            for (BarcodeFormat format : BarcodeFormat.values()) {
                // Because && binds tighter than ||, the saved format is listed even if it is one
                // of the six excluded ones; a shape saved as UPC_E still shows UPC_E.
                if (format == barcode.getBarcodeFormat() || format != BarcodeFormat.RSS_14
                        && format != BarcodeFormat.RSS_EXPANDED
                        && format != BarcodeFormat.MAXICODE
                        && format != BarcodeFormat.CODE_93
                        && format != BarcodeFormat.UPC_E
                        && format != BarcodeFormat.UPC_EAN_EXTENSION) {
                    barcodeFormatBox.addItem(format);
                }
            }
            formatInfo = new JLabel();
            // No listener is attached yet, so choosing CODE_39 for a shape with no format changes
            // only the combo box; the shape gets a format when the user picks one or commitEdit
            // runs.
            if (barcode.getBarcodeFormat() == null) {
                barcodeFormatBox.setSelectedItem(BarcodeFormat.CODE_39);
            } else {
                barcodeFormatBox.setSelectedItem(barcode.getBarcodeFormat());
            }
            // Runs after the selection is set, because the info text is built from the selected
            // item; CODE_39 and any saved format are always among the listed items.
            formatInfo.setText(getSelectedFormatInfoText());

            showTextCheckbox = new JCheckBox(BundleUtil.i18n("reporting.Shapes.Barcode.EnableText"));
            showTextCheckbox.setEnabled(true);
            showTextCheckbox.setSelected(barcode.getShowText());

            ScrollablePanel scroll = new ScrollablePanel(new MigLayout(""));
            scroll.setScrollableTracksViewportWidth(true);
            scroll.setScrollableBlockIncrement(20);
            scroll.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Content.Name"), "wrap 0");
            scroll.add(datakey, "gapleft 2px, spanx 2, pushx, growx");
            scroll.add(dataKeyHelper, "wrap");
            scroll.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Name"), "wrap 0");
            scroll.add(barcodeFormatBox, "gapleft 2px, spanx 2, pushx, growx, wrap");
            String qrCodeVersion = barcode.getQrCodeVersion();
            qrCodeVersionComboBox = new JComboBox();
            // Versions are stored as strings, "Auto" followed by "1" through "40"; an unrecognised
            // saved value leaves the first item, "Auto", selected.
            qrCodeVersionComboBox.addItem("Auto");
            for (int i = 1; i <= 40; i++) {
                qrCodeVersionComboBox.addItem(String.valueOf(i));
            }
            qrCodeVersionComboBox.setSelectedItem(qrCodeVersion);
            qrVersionLabel = HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Info.QRVersion");
            qrErrorCorrectionLabel = HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Info.QRErrorCorrection");

            qrCodeErrorCorrectionComboBox = new JComboBox(ErrorCorrectionLevel.values());
            ErrorCorrectionLevel qrEcLevel = barcode.getQrEcLevel();
            qrCodeErrorCorrectionComboBox.setSelectedItem(qrEcLevel);

            // hidemode 3 makes the hidden QR rows take no space, so the rows below close up when a
            // non-QR format is chosen.
            scroll.add(qrVersionLabel, "wrap, hidemode 3");
            scroll.add(qrCodeVersionComboBox, "gapleft 2px, span, wmin 70px, wmax 70px, wrap, hidemode 3");
            scroll.add(qrErrorCorrectionLabel, "wrap, hidemode 3");
            scroll.add(qrCodeErrorCorrectionComboBox, "gapleft 2px, span, wmin 70px, wmax 70px, wrap, hidemode 3");

            // Sets the initial QR row visibility from the shape's saved format; a shape with no
            // format yet shows no QR rows, even though CODE_39 is selected.
            setQrCodeVersionVisibility();


            scroll.add(showTextCheckbox, "wrap 0");
            // The label and the font combo share one panel, so showing or hiding the panel toggles
            // both together.
            fontPanel = new JPanel(new MigLayout("ins 0"));
            font = new FontComboBox(barcode.getLabelFont());
            font.setEditable(false);
            fontPanel.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Font.Label"), "wrap 0");
            fontPanel.add(font, "gapleft 2px, spanx2, pushx, growx, wmin 0, wrap");
            fontPanel.setVisible(barcode.getShowText());
            scroll.add(fontPanel, "gap,spanx 2, pushx, growx, wrap 0, hidemode 3");
            scroll.add(HeaderLabel.forKey("reporting.Shapes.Barcode.Format.Info.Label"), "wrap 0");
            scroll.add(formatInfo, "gapleft 2px, spanx2, wmin 0, wrap");
            JScrollPane jsp = new JScrollPane(scroll);
            jsp.setBorder(null);
            jsp.getViewport().setBackground(UIManager.getColor("Panel.background"));
            add(jsp, BorderLayout.CENTER);

            // Setup the listeners after all the widgets have been created to avoid fire NPEs
            datakey.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Pressing Enter in the field writes the text to the shape; typed text is
                    // otherwise only written by commitEdit.
                    barcode.setCodeString(datakey.getText());
                }
            });

            // Setup the listeners after all the widgets have been created to avoid fire NPEs
            barcodeFormatBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    formatUpdated();
                }
            });

            // Setup the listeners after all the widgets have been created to avoid fire NPEs
            showTextCheckbox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    showTextUpdated();
                }
            });

            font.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    barcode.setLabelFont(font.getSelectedFont());
                }
            });

            // The selected string, including "Auto", is passed to the shape unchanged.
            qrCodeVersionComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JComboBox cb = (JComboBox) e.getSource();
                    String newVersion = (String) cb.getSelectedItem();
                    barcode.setQrCodeVersion(newVersion);
                }
            });

            qrCodeErrorCorrectionComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JComboBox cb = (JComboBox) e.getSource();
                    ErrorCorrectionLevel newErrorCorrectionLevel = (ErrorCorrectionLevel) cb.getSelectedItem();
                    barcode.setQrEcLevel(newErrorCorrectionLevel);
                }
            });
        }

        /**
         * Updates the shape, then shows or hides the font row to match, and relayouts so the
         * hidden row's space is reclaimed.
         */
        private void showTextUpdated() {
            barcode.setShowText(showTextCheckbox.isSelected());
            fontPanel.setVisible(showTextCheckbox.isSelected());
            revalidate();
            repaint();
        }

        /**
         * The shape must be updated first, because setQrCodeVersionVisibility reads the format
         * from the shape, not from the combo box.
         */
        private void formatUpdated() {
            barcode.setBarcodeFormat((BarcodeFormat)barcodeFormatBox.getSelectedItem());
            formatInfo.setText(getSelectedFormatInfoText());
            setQrCodeVersionVisibility();
        }

        private void setQrCodeVersionVisibility() {
            // Calling equals on the constant means a shape with no format hides the QR rows
            // instead of failing.
            qrVersionLabel.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            qrCodeVersionComboBox.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            qrErrorCorrectionLabel.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            qrCodeErrorCorrectionComboBox.setVisible(BarcodeFormat.QR_CODE.equals(barcode.getBarcodeFormat()));
            revalidate();
            repaint();
        }

        @Nonnull
        private String getSelectedFormatInfoText() {
            String formatInfoText = BundleUtil.i18n(
                    "reporting.Shapes.Barcode.Format.Info." + barcodeFormatBox.getSelectedItem().toString());
            StringBuilder sb = new StringBuilder();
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
         * Writes every field, even ones the user never touched, so a shape opened with no format
         * is saved with the CODE_39 shown in the combo box.
         */
        @Override
        public void commitEdit() {
            barcode.setCodeString(datakey.getText());
            barcode.setBarcodeFormat((BarcodeFormat)barcodeFormatBox.getSelectedItem());
            barcode.setShowText(showTextCheckbox.isSelected());
            barcode.setLabelFont(font.getSelectedFont());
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
         * Changing a widget here triggers its listener, which writes the value back to the shape
         * and, for the format box and the checkbox, also refreshes the info text and row
         * visibility.
         */
        @Override
        public void updateFromShape() {
            if (datakey != null)
                datakey.setText(barcode.getCodeString());
            if (showTextCheckbox != null)
                showTextCheckbox.setSelected(barcode.getShowText());
            if (barcodeFormatBox != null)
                barcodeFormatBox.setSelectedItem(barcode.getBarcodeFormat());
            if (font != null)
                font.setSelectedFont(barcode.getLabelFont());
            if (qrCodeVersionComboBox != null)
                qrCodeVersionComboBox.setSelectedItem(barcode.getQrCodeVersion());
            if (qrCodeErrorCorrectionComboBox != null)
                qrCodeErrorCorrectionComboBox.setSelectedItem(barcode.getQrEcLevel());
        }
    }
}

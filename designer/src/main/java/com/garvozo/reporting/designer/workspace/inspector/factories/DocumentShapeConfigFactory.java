/*
 * Builds the inspector panel for a report document's page setup: paper preset, width and height,
 * units, orientation, margins and margin display flags, with a page-size preview. The factory
 * casts the given shape and hands it to the panel. The panel reads its values from the main
 * editor's current document in updateFromShape. Each control's listener writes its change back to
 * that same document. For size and unit changes it then calls updateFromShape again, so every
 * field, the preset match and the number formats follow.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.garvozo.ignition.designer.sqltags.editor.editors.DoubleField;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.base.RMSize;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.tool.RMDocumentTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

public class DocumentShapeConfigFactory implements ShapeConfigFactory {
    @Override
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        // The cast requires the shape passed to this factory to be an RMDocument; any other shape
        // fails here with a ClassCastException.
        return new DocumentShapeConfigPanel((RMDocument)shape);
    }

    public static class DocumentShapeConfigPanel extends ShapeConfigPanel {
        /**
         * Holds PaperSize constants plus, when the page matches none of them, the custom label
         * string, so code reading the selection checks the item's type before casting.
         */
        final JComboBox preset;
        final JComboBox units;
        /**
         * Width, height and the four margin fields show values in the document's current unit; the
         * listeners convert them to points before writing to the document.
         */
        final DoubleField width;
        final DoubleField height;
        final JRadioButton landscape;
        final JRadioButton portrait;

        final DoubleField left;
        final DoubleField right;
        final DoubleField bottom;
        final DoubleField top;
        final JCheckBox showMargin;
        final JCheckBox snapMargin;
        final RMDocumentTool.PageSizeView preview;

        /**
         * True only while updateFromShape pushes document values into the controls. Every listener
         * does nothing while it is set; otherwise each programmatic set would write back to the
         * document and recurse through updateFromShape.
         */
        boolean updatingFromShape = false;

        /**
         * Localized label selected in the preset box when the page size matches no PaperSize in
         * either orientation. It is not a PaperSize, so the renderer and the preset listener tell
         * it apart by equality or by type.
         */
        final String custom = BundleUtil.i18n("reporting.Shapes.Document.CustomPaperSize");

        public DocumentShapeConfigPanel(RMDocument aDocument) {
            super(new BorderLayout());

            preset = new JComboBox(PaperSize.values());
            units = new JComboBox(RMDocument.Unit.values());
            width = new DoubleField();
            height = new DoubleField();
            landscape = new JRadioButton(BundleUtil.i18n("reporting.Shapes.Document.Landscape"));
            portrait = new JRadioButton(BundleUtil.i18n("reporting.Shapes.Document.Portrait"));
            // Grouping makes the two orientation radios mutually exclusive, so selecting one
            // deselects the other and only the newly selected one reports SELECTED.
            ButtonGroup orient = new ButtonGroup();
            orient.add(landscape);
            orient.add(portrait);
            preview = new RMDocumentTool.PageSizeView();
            preview.setBorder(new EtchedBorder());

            left = new DoubleField();
            right = new DoubleField();
            top = new DoubleField();
            bottom = new DoubleField();
            showMargin = new JCheckBox(BundleUtil.i18n("reporting.Shapes.Document.MarginShow"));
            snapMargin = new JCheckBox(BundleUtil.i18n("reporting.Shapes.Document.MarginSnap"));

            preset.setRenderer(new ComboListCellRenderer(){
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                              boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Renders the custom label in italics to set it apart from the named presets.
                    if (custom.equals(value))
                        setFont(getFont().deriveFont(Font.ITALIC));
                    return this;
                }
            });

            // Five columns: label, 65px field, label, 65px field, and a growing column. The
            // preview spans the last three columns over eight rows beside the controls.
            ScrollablePanel scroll = new ScrollablePanel(new MigLayout("ins 2px", "[][65px][][65px][grow]"));
            scroll.setScrollableTracksViewportWidth(true);
            scroll.setScrollableBlockIncrement(20);
            scroll.add(HeaderLabel.forKey("reporting.Shapes.Document.PaperSize"), "spanx 2");
            scroll.add(HeaderLabel.forKey("reporting.Shapes.Document.Preview"), "gapleft 10px, wrap 1");
            scroll.add(preset, "gapleft 2px, spanx 2");
            scroll.add(preview, "gapleft 12px, spany 8, spanx 3, grow, push, wrap u");

            scroll.add(HeaderLabel.forKey("reporting.Shapes.Document.Dimensions"), "spanx 2, wrap 1");
            scroll.add(new JLabel(BundleUtil.i18n("words.width")), "gapleft 2");
            scroll.add(width, "growx, wrap 1");
            scroll.add(new JLabel(BundleUtil.i18n("words.height")), "gapleft 2");
            scroll.add(height, "growx, wrap 1");
            scroll.add(new JLabel(BundleUtil.i18n("reporting.Shapes.Document.Units")), "gapleft 2");
            scroll.add(units, "growx, wrap u");

            scroll.add(HeaderLabel.forKey("reporting.Shapes.Document.Orientation"), "spanx 2, wrap 1");
            scroll.add(portrait, "gapleft 2px, spanx 2, wrap -3");
            scroll.add(landscape, "gapleft 2px, spanx 2, wrap u");

            scroll.add(HeaderLabel.forKey("reporting.Shapes.Document.Margins"), "spanx 2, wrap 1");
            scroll.add(new JLabel(BundleUtil.i18n("reporting.Shapes.Document.MarginLeft")), "gapleft 2px");
            scroll.add(left, "growx");
            scroll.add(new JLabel(BundleUtil.i18n("reporting.Shapes.Document.MarginTop")), "gapleft 2px");
            scroll.add(top, "growx, wrap 1");
            scroll.add(new JLabel(BundleUtil.i18n("reporting.Shapes.Document.MarginRight")), "gapleft 2px");
            scroll.add(right, "growx, sg a");
            scroll.add(new JLabel(BundleUtil.i18n("reporting.Shapes.Document.MarginBottom")), "gapleft 2px");
            scroll.add(bottom, "growx, wrap 1");
            // split 2 places both check boxes in one cell that spans four columns.
            scroll.add(showMargin, "spanx 4, split 2");
            scroll.add(snapMargin);

            JScrollPane jsp = new JScrollPane(scroll);
            jsp.setBorder(null);
            jsp.getViewport().setBackground(UIManager.getColor("Panel.background"));
            add(jsp, BorderLayout.CENTER);

            // Fills the controls before any listener is attached, so loading the initial values
            // writes nothing back to the document.
            updateFromShape();

            preset.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Acts only on the newly selected item; the deselect event that accompanies
                    // each change is ignored.
                    if (!updatingFromShape && e.getStateChange() == ItemEvent.SELECTED) {
                        // Skips the custom label, which names no size to apply.
                        if (preset.getSelectedItem() instanceof PaperSize) {
                            RMEditor editor = RMEditor.getMainEditor();
                            RMDocument document = editor.getDocument();
                            PaperSize size = (PaperSize) preset.getSelectedItem();
                            // The preset is applied in the current orientation: portrait keeps the
                            // preset's width and height, and otherwise they are swapped. For
                            // example, Legal 612x1008 with landscape selected gives a 1008x612
                            // page.
                            boolean p = portrait.isSelected();
                            document.setPageSize(p ? size.width() : size.height(),
                                    p ? size.height() : size.width());
                            // The refresh re-matches the preset and updates the width, height and
                            // orientation controls from the new size.
                            updateFromShape();
                        }
                    }
                }
            });

            units.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (!updatingFromShape && e.getStateChange() == ItemEvent.SELECTED) {
                        RMEditor editor = RMEditor.getMainEditor();
                        RMDocument document = editor.getDocument();
                        // The page stays stored in points. The refresh then redisplays every
                        // dimension and margin in the new unit and switches the number format.
                        document.setUnit((RMDocument.Unit) units.getSelectedItem());
                        updateFromShape();
                    }
                }
            });

            // Shared by both radios: whichever one becomes selected, the current page's width and
            // height are swapped, so 612x792 becomes 792x612. It does not check which orientation
            // was chosen; it relies on the group firing SELECTED only for the button that just
            // became selected.
            ItemListener orientationListener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (!updatingFromShape && e.getStateChange() == ItemEvent.SELECTED) {
                        RMEditor editor = RMEditor.getMainEditor();
                        RMDocument document = editor.getDocument();
                        RMSize size = document.getSelectedPage().getSize();
                        document.setPageSize(size.height, size.width);
                        updateFromShape();
                    }
                }
            };
            portrait.addItemListener(orientationListener);
            landscape.addItemListener(orientationListener);

            width.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (!updatingFromShape) {
                        // The field value is in the document's unit. It is converted to points and
                        // paired with the current height, which is already in points.
                        double newWidth = ((Number) evt.getNewValue()).doubleValue();
                        RMEditor editor = RMEditor.getMainEditor();
                        RMDocument document = editor.getDocument();
                        RMSize size = document.getSelectedPage().getSize();
                        document.setPageSize(document.getPointsFromUnits(newWidth), size.height);
                        updateFromShape();
                    }
                }
            });

            height.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (!updatingFromShape) {
                        double newHeight = ((Number) evt.getNewValue()).doubleValue();
                        RMEditor editor = RMEditor.getMainEditor();
                        RMDocument document = editor.getDocument();
                        RMSize size = document.getSelectedPage().getSize();
                        document.setPageSize(size.width, document.getPointsFromUnits(newHeight));
                        updateFromShape();
                    }
                }
            });

            // Shared by all four margin fields: a change in any one rereads all four values,
            // converts each from the document's unit to points and sets them together in left,
            // right, top, bottom order. No refresh follows, since margins change no other control.
            PropertyChangeListener marginListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (!updatingFromShape) {
                        double l = ((Number)left.getValue()).doubleValue();
                        double r = ((Number)right.getValue()).doubleValue();
                        double t = ((Number)top.getValue()).doubleValue();
                        double b = ((Number)bottom.getValue()).doubleValue();
                        RMEditor editor = RMEditor.getMainEditor();
                        RMDocument document = editor.getDocument();
                        document.setMargins(document.getPointsFromUnits(l),
                                            document.getPointsFromUnits(r),
                                            document.getPointsFromUnits(t),
                                            document.getPointsFromUnits(b));
                    }
                }
            };

            left.addPropertyChangeListener("value", marginListener);
            top.addPropertyChangeListener("value", marginListener);
            right.addPropertyChangeListener("value", marginListener);
            bottom.addPropertyChangeListener("value", marginListener);

            showMargin.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (!updatingFromShape) {
                        // The event's state change, rather than a query of the box, gives the new
                        // flag value.
                        boolean b = e.getStateChange() == ItemEvent.SELECTED;
                        RMEditor editor = RMEditor.getMainEditor();
                        RMDocument document = editor.getDocument();
                        document.setShowMargin(b);
                    }
                }
            });

            snapMargin.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (!updatingFromShape) {
                        boolean b = e.getStateChange() == ItemEvent.SELECTED;
                        RMEditor editor = RMEditor.getMainEditor();
                        RMDocument document = editor.getDocument();
                        document.setSnapMargin(b);
                    }
                }
            });
        }

        /**
         * Nothing to commit here, because each listener writes its change to the document as it
         * fires.
         */
        @Override
        public void commitEdit() {
        }

        @Override
        public void updateFromShape() {
            // Set first and cleared last, so the listeners ignore every control update made below.
            updatingFromShape = true;
            RMEditor editor = RMEditor.getMainEditor();
            RMDocument document = editor.getDocument();
            RMPage page = document.getSelectedPage();
            double w = page.getWidth();
            double h = page.getHeight();
            boolean found = false;
            // Scans for a preset whose size equals the page in either orientation, compared as
            // exact doubles; the first match wins. A 792x612 page, for example, selects Letter.
            for (int i = 0; i < preset.getItemCount(); i++) {
                PaperSize ps = (PaperSize) preset.getItemAt(i);
                if ((ps.size.width == w && ps.size.height == h) ||
                    (ps.size.width == h && ps.size.height == w)) {
                    preset.setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A non-editable JComboBox ignores setSelectedItem for an object not in its list.
                // The box is made editable just long enough to show the custom label.
                preset.setEditable(true);
                preset.setSelectedItem(custom);
                preset.setEditable(false);
            }
            units.setSelectedItem(document.getUnit());
            width.setValue(document.getUnitsFromPoints(w));
            height.setValue(document.getUnitsFromPoints(h));
            // A square page makes both conditions false.
            portrait.setSelected(h > w);
            landscape.setSelected(w > h);
            left.setValue(document.getUnitsFromPoints(document.getMarginLeft()));
            top.setValue(document.getUnitsFromPoints(document.getMarginTop()));
            right.setValue(document.getUnitsFromPoints(document.getMarginRight()));
            bottom.setValue(document.getUnitsFromPoints(document.getMarginBottom()));
            showMargin.setSelected(document.getShowMargin());
            snapMargin.setSelected(document.getSnapMargin());

            // Point values are shown as integers, and other units use ScientificNumberFormat. The
            // formatter is rebuilt on every refresh so that a unit change reaches all six fields.
            NumberFormat nf = document.getUnit() == RMDocument.Unit.Point ?
                    FormatUtil.getIntegerInstance(Locale.getDefault()) :
                    new ScientificNumberFormat();
            NumberFormatter formatter = new NumberFormatter(nf);
            // With commit on valid edit turned off, a field's value, and so its value listener,
            // changes only when the edit is committed, not on each keystroke.
            formatter.setCommitsOnValidEdit(false);
            width.setFormatterFactory(new DefaultFormatterFactory(formatter));
            height.setFormatterFactory(new DefaultFormatterFactory(formatter));
            left.setFormatterFactory(new DefaultFormatterFactory(formatter));
            top.setFormatterFactory(new DefaultFormatterFactory(formatter));
            right.setFormatterFactory(new DefaultFormatterFactory(formatter));
            bottom.setFormatterFactory(new DefaultFormatterFactory(formatter));

            preview.repaint();
            updatingFromShape = false;
        }

        /**
         * Preset page sizes in points, the same unit as the page width and height they are
         * compared with. Each is stored as width then height, so most presets are taller than
         * wide, while N10_Envelope, Banner, Small, Medium and Large are wider than tall.
         */
        enum PaperSize {
            Letter(612, 792),
            Legal(612, 1008),
            Tabloid(792, 1224),
            Exec(540, 720),
            N10_Envelope(684, 306),
            Banner(500, 100),
            Small(320, 240),
            Medium(640, 480),
            Large(800, 600),
            A3(842, 1190),
            A4(595, 842),
            A5(420, 595),
            B4(729, 1032),
            B5(516, 729);

            private RMSize size;

            PaperSize(int w, int h) {
                size = new RMSize(w, h);
            }

            public double width() { return size.width; }
            public double height() { return size.height; }
        }

        @Override
        public String getTitleKey() {
            return "reporting.Shapes.Document.Config";
        }
    }
}

/*
 * Builds the inspector panel for a label-sheet shape, where each edit is written straight to the
 * shape and shape changes are pushed back into the panel. The constructor reads the shape's
 * current values into a data-key text field, a sorted combo box of label formats and six integer
 * fields, then wires listeners in both directions. Editing a dimension switches the shape to the
 * "Custom" format filled from its current values, while picking a preset resizes the shape from
 * that format. Shape listeners are detached while the panel makes its own change, so that change
 * does not echo back, and are attached only while the panel is displayed.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.sqltags.editor.editors.IntField;
import com.garvozo.reporting.common.util.DataKeyUtils;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.DataKeyPopup;
import com.garvozo.rm.shape.LabelFormat;
import com.garvozo.rm.shape.RMLabels;
import com.garvozo.rm.shape.RMShape;
import com.jidesoft.swing.ComboBoxSearchable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class LabelShapeConfigFactory implements ShapeConfigFactory {

    /**
     * Casts the shape to RMLabels inside the panel's constructor, so passing any other shape type
     * fails there with a ClassCastException.
     */
    public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
        return new LabelShapeConfigPanel(editor, shape);
    }

    public static class LabelShapeConfigPanel extends ShapeConfigPanel {
        private final RMLabels labels;

        private final ReportingResourceEditor editor;

        private final JTextField datakey;
        private final JComboBox formatComboBox;
        private final IntField rows;
        private final IntField columns;
        private final IntField height;
        private final IntField width;
        private final IntField spacingWidth;
        private final IntField spacingHeight;

        protected LabelShapeConfigPanel(ReportingResourceEditor editor, RMShape shape) {
            super(new BorderLayout());

            this.editor = editor;
            // A null shape casts without error and leaves labels null, which is the only case
            // updateFromShape guards against.
            labels = (RMLabels) shape;

            datakey = new JTextField(labels.getDatasetKey());
            datakey.setTransferHandler(new KeyDropHandler() {
                @Override
                protected void keyDropped(JComponent comp, String key) {
                    // A key dropped on the field is made relative to this shape before it is shown
                    // and saved, the same as a key picked from the popup.
                    LabelShapeConfigPanel.this.datakey.setText(DataKeyUtils.getRelativizedKey(labels, key));
                    datakeyUpdated();
                }
            });

            datakey.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("rmLabel-datakey-event")) {
                        datakey.setText(labels.getDatasetKey());
                    }
                }
            });

            // These are added here and again in addNotify, which removes each one first so that a
            // shown panel never holds two copies of a listener.
            labels.addPropertyChangeListener(datakeyListener);
            labels.addPropertyChangeListener(formatListener);
            labels.addPropertyChangeListener(layoutListener);

            JButton datakeyHelper = new JideToolbarButton(
                    VectorIcons.get("search"),
                    BundleUtil.i18n("reporting.Inspector.Config.RMLabels.Datakey"));
            // The popup is not kept in a field; it is built around the helper button, and its
            // onKeySelected override relativizes, shows and saves the chosen key.
            new DataKeyPopup(editor, shape, datakeyHelper) {
                @Override
                protected void onKeySelected(String key) {
                    key = DataKeyUtils.getRelativizedKey(labels, key);
                    datakey.setText(key);
                    datakeyUpdated();
                }
            };


            // Arrays.sort uses LabelFormat's natural ordering, so the combo box lists every known
            // format in that order rather than the map's iteration order.
            LabelFormat[] formatsArray = LabelFormat.getFormatMap().values().toArray(new LabelFormat[LabelFormat.getFormatMap().size()]);
            Arrays.sort(formatsArray);
            formatComboBox = new JComboBox(formatsArray);
            // Adds JIDE type-to-search to the format combo box; the instance needs no reference
            // once attached.
            new ComboBoxSearchable(formatComboBox);

            LabelFormat currentFormat = labels.getLabelFormat();
            formatComboBox.setSelectedItem(currentFormat);

            JLabel rowsLabel = new JLabel(
                    BundleUtil.i18n("reporting.Shapes.RMLabels.RowLabel"));
            rows = new IntField(TypeUtilities.toInteger(labels.getNumberOfRows()));

            JLabel columnsLabel = new JLabel(
                    BundleUtil.i18n("reporting.Shapes.RMLabels.ColumnsLabel"));
            columns = new IntField(TypeUtilities.toInteger(labels.getNumberOfColumns()));

            JLabel widthLabel = new JLabel(
                    BundleUtil.i18n("reporting.Shapes.RMLabels.WidthLabel"));
            width = new IntField(TypeUtilities.toInteger(labels.getLabelWidth()));

            JLabel heightLabel = new JLabel(
                    BundleUtil.i18n("reporting.Shapes.RMLabels.HeightLabel"));
            height = new IntField(TypeUtilities.toInteger(labels.getLabelHeight()));

            JLabel spacingWidthLabel = new JLabel(
                    BundleUtil.i18n("reporting.Shapes.RMLabels.SpacingWidthLabel"));
            spacingWidth = new IntField(TypeUtilities.toInteger(labels.getSpacingWidth()));

            JLabel spacingHeightLabel = new JLabel(
                    BundleUtil.i18n("reporting.Shapes.RMLabels.SpacingHeightLabel"));
            spacingHeight = new IntField(TypeUtilities.toInteger(labels.getSpacingHeight()));

            // The panel tracks the viewport width so fields stretch horizontally instead of
            // scrolling sideways.
            ScrollablePanel scroll = new ScrollablePanel(new MigLayout());
            scroll.setScrollableTracksViewportWidth(true);
            scroll.setScrollableBlockIncrement(20);

            scroll.add(HeaderLabel.forKey("reporting.Shapes.RMLabels.Datakey"), "wrap");
            // "split" places the helper button in the same cell as the text field, so the button
            // sits right of the growing field.
            scroll.add(datakey, "gapleft 2px, spanx 2, pushx, growx, split");
            scroll.add(datakeyHelper, "wrap");

            scroll.add(HeaderLabel.forKey("reporting.Shapes.RMLabels.LabelFormat"), "wrap");
            scroll.add(formatComboBox, "gapleft 2px, spanx 2, pushx, growx, wrap");

            scroll.add(HeaderLabel.forKey("reporting.Shapes.RMLabels.SizeAttributes"), "wrap");
            // The size groups make all left labels (a), left fields (t), right labels (w) and
            // right fields (x) share one width, so the three rows line up as columns.
            scroll.add(rowsLabel, "gapleft 2px, sg a, split 2");
            scroll.add(rows, "sg t, pushx, wmin 40lp");
            scroll.add(columnsLabel, "sg w, split 2");
            scroll.add(columns, "sg x, pushx, wmin 40lp, wrap");
            scroll.add(widthLabel, "gapleft 2px, sg a, split 2");
            scroll.add(width, "sg t, wmin 40lp, pushx");
            scroll.add(heightLabel, "sg w, split 2");
            scroll.add(height, "sg x, pushx, wmin 40lp, wrap");
            scroll.add(spacingWidthLabel, "gapleft 2px, sg a, split 2");
            scroll.add(spacingWidth, "sg t, wmin 40lp, pushx");
            scroll.add(spacingHeightLabel, "sg w, split 2");
            scroll.add(spacingHeight, "sg x, pushx, wmin 40lp, wrap");

            add(scroll, BorderLayout.CENTER);

            datakey.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    datakeyUpdated();
                }
            });

            // Each dimension field follows one pattern: store the parsed value, switch to the
            // Custom format because a hand-set dimension no longer matches a preset, then let the
            // shape recompute its size; for example entering 3 rows sets three rows and copies 3
            // into Custom's rowCount.
            rows.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    labels.setNumberOfRows(TypeUtilities.toInteger(rows.getText()));
                    setCustomFormat();
                    labels.fixSize();
                }
            });

            columns.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    labels.setNumberOfColumns(TypeUtilities.toInteger(columns.getText()));
                    setCustomFormat();
                    labels.fixSize();
                }
            });

            width.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    labels.setLabelWidth(TypeUtilities.toInteger(width.getText()));
                    setCustomFormat();
                    labels.fixSize();
                }
            });

            height.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    labels.setLabelHeight(TypeUtilities.toInteger(height.getText()));
                    setCustomFormat();
                    labels.fixSize();
                }
            });

            spacingWidth.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    labels.setSpacingWidth(TypeUtilities.toInteger(spacingWidth.getText()));
                    setCustomFormat();
                    labels.fixSize();
                }
            });

            spacingHeight.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    labels.setSpacingHeight(TypeUtilities.toInteger(spacingHeight.getText()));
                    setCustomFormat();
                    labels.fixSize();
                }
            });

            // Changes to the selection go through formatUpdated, which only acts when the choice
            // differs from the shape's format.
            formatComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    formatUpdated();
                }
            });

        }

        /**
         * Fills the shared "Custom" format from the shape's current dimensions and its page's
         * width and height, selects it, assigns it to the shape, then reloads every field from the
         * shape. The combo box is switched before the shape gets the new format, so formatUpdated
         * can still see a difference at that moment.
         */
        private void setCustomFormat() {
            LabelFormat format = LabelFormat.getLabelFormat("Custom");
            format.labelWidth = labels.getLabelWidth();
            format.labelHeight = labels.getLabelHeight();
            format.spacingX = labels.getSpacingWidth();
            format.spacingY = labels.getSpacingHeight();
            format.rowCount = labels.getNumberOfRows();
            format.colCount = labels.getNumberOfColumns();
            format.pageWidth = labels.getPageShape().getWidth();
            format.pageHeight = labels.getPageShape().getHeight();
            formatComboBox.setSelectedItem(LabelFormat.getLabelFormat("Custom"));
            labels.setLabelFormat(format);
            updateConfigPanel();
            formatComboBox.revalidate();
            formatComboBox.repaint();
        }

        /**
         * Picking a preset that differs from the shape's format applies it, lets updateLabelSizes
         * derive the dimensions from it and refreshes the fields; reselecting the current format
         * does nothing. The format listener is off meanwhile so the shape's change does not reset
         * the combo box mid-update.
         */
        private void formatUpdated() {
            if (!formatComboBox.getSelectedItem().equals(labels.getLabelFormat())) {
                labels.removePropertyChangeListener(formatListener);

                labels.setLabelFormat((LabelFormat) formatComboBox.getSelectedItem());
                labels.updateLabelSizes();
                labels.fixSize();
                updateConfigPanel();

                labels.addPropertyChangeListener(formatListener);
            }
        }

        /**
         * Writes the text field to the shape with the key listener detached, so the shape's change
         * does not overwrite the text just entered.
         */
        private void datakeyUpdated() {
            labels.removePropertyChangeListener(datakeyListener);

            labels.setDatasetKey(datakey.getText());

            labels.addPropertyChangeListener(datakeyListener);
        }

        /**
         * Mirrors any property change on the shape into the text field, not only key changes.
         */
        private PropertyChangeListener datakeyListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                datakey.setText(labels.getDatasetKey());
            }
        };

        private PropertyChangeListener formatListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                formatComboBox.setSelectedItem(labels.getLabelFormat());
            }
        };

        /**
         * Reacts only to the layout-changed event, and removes itself during fixSize and the panel
         * refresh so any event those fire cannot re-enter this handler.
         */
        private PropertyChangeListener layoutListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("rmLabel-layout-changed")) {
                    labels.removePropertyChangeListener(this);
                    labels.fixSize();
                    updateConfigPanel();
                    labels.addPropertyChangeListener(this);
                }
            }
        };

        /**
         * Pushes the shape's counts, sizes, spacings and format into the controls, then resizes
         * and repaints the shape so it matches what the panel shows.
         */
        private void updateConfigPanel() {
            rows.setValue(TypeUtilities.toInteger(labels.getNumberOfRows()));
            columns.setValue(TypeUtilities.toInteger(labels.getNumberOfColumns()));

            width.setValue(TypeUtilities.toInteger(labels.getLabelWidth()));
            height.setValue(TypeUtilities.toInteger(labels.getLabelHeight()));
            spacingWidth.setValue(TypeUtilities.toInteger(labels.getSpacingWidth()));
            spacingHeight.setValue(TypeUtilities.toInteger(labels.getSpacingHeight()));

            formatComboBox.setSelectedItem(labels.getLabelFormat());
            labels.fixSize();
            labels.repaint();
        }

        @Override
        public void addNotify() {
            // Removing before adding keeps each listener registered once even though the
            // constructor already attached them, for example when the panel is removed and shown
            // again.
            super.addNotify();
            labels.removePropertyChangeListener(datakeyListener);
            labels.removePropertyChangeListener(formatListener);
            labels.removePropertyChangeListener(layoutListener);
            labels.addPropertyChangeListener(datakeyListener);
            labels.addPropertyChangeListener(formatListener);
            labels.addPropertyChangeListener(layoutListener);
        }

        @Override
        public void removeNotify() {
            // Detaching here stops a hidden panel from reacting to changes on the shape; addNotify
            // reattaches them.
            labels.removePropertyChangeListener(datakeyListener);
            labels.removePropertyChangeListener(formatListener);
            labels.removePropertyChangeListener(layoutListener);
            super.removeNotify();
        }

        public String getTitleKey() {
            return "reporting.Inspector.Config.RMLabels";
        }

        @Override
        public void commitEdit() {
            //Everything is already updated live, so this function is kept empty on purpose.
        }

        public void updateFromShape() {
            if (labels != null) {
                updateConfigPanel();
            }
        }
    }
}

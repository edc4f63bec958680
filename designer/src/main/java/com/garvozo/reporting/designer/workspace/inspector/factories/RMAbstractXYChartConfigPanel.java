/*
 * Builds the designer panel that configures an XY chart shape: a data key and domain key, a pen
 * table and an axes table, and a config script panel, all inside one scrolling form. The pen and
 * axis table models hold the lists returned by chart.getPens() and chart.getAxes(), change them in
 * place and hand them back through setPens and setAxes. Detailed pen or axis editing opens in a
 * panel shown through slide(), with a Runnable callback that copies the edits back. commitEdit
 * pushes every current value to the chart at once, while updateFromShape only reloads the two key
 * fields.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.MigFormPanel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.table.AbstractActionTable;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.chart.AbstractPenStyleRenderer;
import com.garvozo.ignition.common.gui.chart.AbstractShapeRenderer;
import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.ignition.common.gui.chart.RenderOptions;
import com.garvozo.ignition.common.gui.chart.RenderStyle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.gui.chart.AxisEditPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.base.RMStringUtils;
import com.garvozo.rm.shape.j2dshapes.ArchivableAxis;
import com.garvozo.rm.shape.j2dshapes.Pen;
import com.garvozo.rm.shape.rm2dshapes.RMAbstractXYChart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * The constructor is protected, so instances come from subclasses, which share the editor and
 * chart fields below.
 */
public class RMAbstractXYChartConfigPanel extends AbstractSlidingConfigPanel {

    /**
     * Palette for new pens, chosen by insertion index modulo the array length in PenModel.add: a
     * pen inserted at index 10 of this nine-entry array gets COLORS[1].
     */
    private static final Color[] COLORS = new Color[] {
        TypeUtilities.toColor("#F79647"), // really, we're gonna choose one of our hard-coded set of colors
        TypeUtilities.toColor("#436ca0"), // dark blue
        TypeUtilities.toColor("#4a7bb5"),
        TypeUtilities.toColor("#7494c5"),
        TypeUtilities.toColor("#a2b5d5"),
        TypeUtilities.toColor("#B3570B"), // dark orange
        TypeUtilities.toColor("#E9781A"),
        TypeUtilities.toColor("#FFAF6C"),
        TypeUtilities.toColor("#FFC696")
    };

    protected final ReportingResourceEditor editor;
    /**
     * The chart shape that every table edit, editor callback and commitEdit writes into.
     */
    protected final RMAbstractXYChart chart;

    /**
     * dataKey writes each update to the chart through its onKeyUpdated override, while domainKey
     * reaches the chart only in commitEdit.
     */
    private final DataKeyField dataKey;
    private final DataKeyField domainKey;
    /**
     * Each model and its table are built together, and the table reads its rows from that model.
     */
    private final PenModel penModel;
    private final PenTable penTable;
    private final AxesModel axesModel;
    private final AxesTable axesTable;

    /**
     * Used only to report an unknown column in AxesModel.setValueAt.
     */
    private static final LoggerEx log = LoggerEx.newBuilder().build("reporting.charts." + RMAbstractXYChartConfigPanel.class.getSimpleName());

    protected RMAbstractXYChartConfigPanel(ReportingResourceEditor editor, RMAbstractXYChart chart) {
        this.editor = editor;
        this.chart = chart;

        dataKey = new DataKeyField(editor, this.chart, this.chart.getDatasetKey()) {
            @Override
            protected void onKeyUpdated(String key) {
                RMAbstractXYChartConfigPanel.this.chart.setDatasetKey(key);
            }
        };
        domainKey = new DataKeyField(editor, this.chart, this.chart.getDomainKey());
        penModel = new PenModel();
        penTable = new PenTable(penModel);
        axesModel = new AxesModel();
        axesTable = new AxesTable(axesModel);

        dataKey.setToolTipText(BundleUtil.i18n("reporting.Shapes.AbstractXY.DataKey.Description"));
        domainKey.setToolTipText(BundleUtil.i18n("reporting.Shapes.AbstractXY.DomainKey.Description"));

        // The panel tracks the viewport width, so the fields grow with the panel instead of
        // scrolling sideways; 20 is the block scroll step.
        ScrollablePanel scroll = new ScrollablePanel(new MigLayout());
        scroll.setScrollableTracksViewportWidth(true);
        scroll.setScrollableBlockIncrement(20);

        // MigLayout two-column grid: each header pair ends its row with "wrap 0" so the fields sit
        // right under it, and the pen and axes tables span both columns.
        scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.DataKey.Name"));
        scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.DomainKey.Name"), "wrap 0");
        scroll.add(dataKey, "gapleft 2px, pushx, growx");
        scroll.add(domainKey, "gapleft 2px, gapright 1px, pushx, growx, wrap u");
        scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.Pens"), "spanx 2, wrap 0");
        scroll.add(penTable, "gapleft 2px, spanx 2, push, grow, wrap u");
        scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.Axes"), "spanx 2, wrap 0");
        scroll.add(axesTable, "gapleft 2px, spanx 2, push, grow, wrap u");

        // The script panel receives this panel as well as the chart and editor.
        RMConfigScriptPanel configScriptPanel = new RMConfigScriptPanel(editor, this.chart, this);
        scroll.add(configScriptPanel, "spanx 2, wrap 1");

        // The border is removed and the viewport is painted in the panel background colour so the
        // scroll area blends with the rest of the panel.
        JScrollPane jsp = new JScrollPane(scroll);
        jsp.setBorder(null);
        jsp.getViewport().setBackground(UIManager.getColor("Panel.background"));
        add(jsp, BorderLayout.CENTER);
        initSlider(jsp); // install the slider used by the pen and axis editors
    }

    /**
     * Form that edits one Pen. Controls are seeded from the pen's fields, and any change through
     * handler copies all of them back into the pen, pushes the pen list to the chart and redraws
     * the preview.
     */
    private class PenEditor extends MigFormPanel {
        private final Pen pen;
        private DataKeyField key;
        private JTextField display;
        private JComboBox axis;
        private JComboBox style;
        private ColorEditor color;
        private JTextField dash;
        private ValidatedTextField dashValidator;
        private JComboBox shape;
        private JSpinner weight;
        private JCheckBox fill;
        private JCheckBox labels;
        private AbstractPenStyleRenderer preview;

        /**
         * The combo box indexes double as stored values: pen.style and pen.shape are positions in
         * these two arrays, so the arrays' order must stay stable.
         */
        private final RenderStyle[] styles = RenderStyle.getCommonStyles();
        private final Shape[] shapes = DefaultDrawingSupplier.createStandardSeriesShapes();

        private PenEditor(Pen pen) {
            super.defaultLabelMig = "gapleft 2px";
            this.pen = pen;

            setBorder(new EmptyBorder(0, 0, 0, 5));

            // The key field has no listener of its own, so its text enters the pen when another
            // control fires handler or when the edit callback calls commit.
            key = new DataKeyField(editor, chart, pen.key);
            display = new JTextField(pen.display);

            // Offers the axis names that exist when the editor opens; being editable, it also
            // accepts typed names, which commit stores without checking against the axes table.
            axis = new JComboBox(axesModel.getAxisNames());
            axis.setEditable(true);
            axis.setSelectedItem(pen.axis);

            style = new JComboBox(styles);
            style.setSelectedIndex(pen.style);

            color = new ColorEditor();
            color.setSelectedColor(pen.color);

            dash = new JTextField(StringUtils.defaultString(pen.dash));
            // Validation consists of trying to parse the text as a dash pattern: null means valid,
            // and a NumberFormatException yields the message shown to the user.
            dashValidator = new ValidatedTextField(dash) {
                @SuppressWarnings({"ConstantConditions"})
                protected String validate(String textValue) {
                    try {
                        RenderOptions.parseDashPattern(textValue);
                        return null;
                    } catch (NumberFormatException ex) {
                        return String.format("Invalid dash pattern '%s'.", textValue);
                    }
                }
            };

            // Spinner limited to 0 through 100 in steps of 1; the initial 1 is replaced at once by
            // the pen's weight.
            weight = new JSpinner(new SpinnerNumberModel(1d, 0d, 100d, 1d));
            weight.setValue(pen.weight);

            shape = new JComboBox(shapes);
            // Shapes in the list are drawn in the currently selected pen colour, or gray when
            // isEnabled() is false.
            shape.setRenderer(new AbstractShapeRenderer() {
                protected Color getShapeColor() {
                    return isEnabled() ? color.getSelectedColor() : Color.gray;
                }
            });
            shape.setSelectedIndex(pen.shape);

            fill = new SelfDescribingCheckBox(pen.fill);
            labels = new SelfDescribingCheckBox(pen.labels);

            preview = new Preview();
            preview.setPenObject(pen);

            add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.PenGeneral"), "spanx 2, wrap");
            append("Data Key", key);
            append("Pen Name", display);
            append("Axis", axis);
            add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.PenStyle"), "spanx 2, wrap");
            append("Color", color);
            append("Style", style);
            append("Dash Pattern", dashValidator);
            append("Line Weight", weight);
            append("Shape", shape);
            append("Fill Shape?", fill);
            append("Bar Labels", labels);
            append("Preview", preview, "hmin 22px");

            // Listeners are attached only after every control has been seeded, so setting the
            // initial values does not run commit.
            display.addActionListener(handler);
            color.addChangeListener(handler);
            style.addItemListener(handler);
            dash.getDocument().addDocumentListener(handler);
            weight.addChangeListener(handler);
            shape.addItemListener(handler);
            fill.addItemListener(handler);
            labels.addItemListener(handler);

            // Sets the initial enabled state for the pen's stored style.
            updateEnabled();
        }

        /**
         * Field initializers run before the constructor body, so handler is already set when the
         * listeners are registered above. Order matters: commit first so the pen matches the
         * controls, then updateEnabled, and only then redraw the preview from the pen.
         */
        private CatchAllListener handler = new CatchAllListener() {
            protected void onChange() {
                commit();
                updateEnabled();
                preview.setPenObject(pen);
                preview.superRepaint();
            }
        };

        // enables only the controls that apply to the selected render style
        void updateEnabled() {

            RenderStyle style = (RenderStyle)this.style.getSelectedItem();

            // A shape style without fill counts as a line, so dash and weight stay enabled. With
            // fill checked, both are disabled unless the style is a line, and weight is still
            // enabled for a dot style.
            boolean line = style.isLine() || (style.isShape() && !fill.isSelected());

            shape.setEnabled(style.isShape());
            fill.setEnabled(style.isShape());
            labels.setEnabled(style.isBar());
            weight.setEnabled(line || style.isDot());
            dash.setEnabled(line);
        }

        /**
         * Copies every control into the pen and then passes the whole pen list to the chart,
         * because the pen being edited is an element of penModel.pens.
         */
        public void commit() {
            pen.key = key.getText();
            pen.display = display.getText();
            // The selected item may be text typed into the editable combo box, so it is converted
            // to a string rather than cast.
            pen.axis = TypeUtilities.toString(axis.getSelectedItem());
            pen.color = color.getSelectedColor();
            pen.style = style.getSelectedIndex();
            pen.dash = dash.getText();

            // With style index 8, weights below 0.5 are raised to 0.5. For example, a weight of
            // 0.2 stores 0.5 and resets the spinner. That reset fires the change listener, which
            // runs commit again, and this time it takes the else branch because the value is
            // already 0.5.
            float w = ((Number)weight.getValue()).floatValue();
            if (w < 0.5f && 8 == style.getSelectedIndex()) {
                pen.weight = 0.5f;
                weight.setValue(pen.weight);
            } else {
                pen.weight = w;
            }

            pen.shape = shape.getSelectedIndex();
            pen.fill = fill.isSelected();
            pen.labels = labels.isSelected();
            chart.setPens(penModel.pens);
        }

        /**
         * Renders one series whose style comes from pen.style but whose colour, dash, weight,
         * shape, labels and fill are read live from the controls.
         */
        private class Preview extends AbstractPenStyleRenderer {

            protected XYItemRenderer createRenderer(Object penValue) {
                Pen pen = (Pen)penValue;
                return RenderOptions.createRenderer(new RenderOptions(pen.style) {
                    protected int getSeriesCount() {
                        return 1;
                    }

                    protected Color getSeriesColor(int s) {
                        return color.getSelectedColor();
                    }

                    protected String getSeriesDashString(int s) {
                        return dash.getText();
                    }

                    protected float getSeriesLineWeight(int s) {
                        return ((Number)weight.getValue()).floatValue();
                    }

                    protected int getSeriesShape(int s) {
                        return shape.getSelectedIndex();
                    }

                    protected boolean isSeriesBarLabelsVisible(int s) {
                        return labels.isSelected();
                    }

                    protected boolean isSeriesFillShape(int s) {
                        return fill.isSelected();
                    }
                });
            }
        }
    }

    /**
     * Table model whose rows are the chart's axis list, with five columns: name, label, auto-range
     * flag, lower bound and upper bound.
     */
    private class AxesModel extends AbstractTableModel {
        List<ArchivableAxis> axes;

        AxesModel() {
            axes = chart.getAxes();
        }

        // Used in combo-box editor
        public String[] getAxisNames() {
            // Builds a fresh array from the current axes, so a combo box built from it does not
            // see axes added later.
            String[] names = new String[axes.size()];
            for (int i = 0; i < axes.size(); i++) {
                names[i] = axes.get(i).getString(AxisAttribute.NAME);
            }
            return names;
        }

        /**
         * Guava's Objects.equal treats two nulls as equal, so a null name matches an axis with no
         * name.
         */
        public boolean axisExists(String name) {
            for (ArchivableAxis axis : axes) {
                if (Objects.equal(name, axis.getString(AxisAttribute.NAME)))
                    return true;
            }
            return false;
        }

        /**
         * Appends and fires the insert event without calling chart.setAxes; the list reaches the
         * chart through setValueAt, the edit callback or commitEdit.
         */
        public void add(ArchivableAxis axis) {
            int r = axes.size();
            axes.add(axis);
            fireTableRowsInserted(r, r);
        }

        /**
         * Like add, only fires the table event; the chart receives the shortened list later
         * through setAxes.
         */
        public void delete(int index) {
            axes.remove(index);
            fireTableRowsDeleted(index, index);
        }

        /**
         * Called by EditFinishedCallback after it replaces a row's axis.
         */
        private void notifyUpdated(int index) {
            fireTableRowsUpdated(index, index);
        }

        @Override
        public int getRowCount() {
            return axes.size();
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        /**
         * The Boolean and Double column classes make JTable use its default checkbox and numeric
         * editors for the range columns.
         */
        public Class<?> getColumnClass(int col) {
            switch (col) {
                case 0:
                    return String.class;
                case 1:
                    return String.class;
                case 2:
                    return Boolean.class;
                case 3:
                    return Double.class;
                case 4:
                    return Double.class;
                default:
                    return null;
            }
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return BundleUtil.i18n("words.name");
                case 1:
                    return BundleUtil.i18n("reporting.Shapes.AbstractXY.AxisLabel");
                case 2:
                    return BundleUtil.i18n("reporting.Shapes.AbstractXY.AutoRange");
                case 3:
                    return BundleUtil.i18n("reporting.Shapes.AbstractXY.LowerBound");
                case 4:
                    return BundleUtil.i18n("reporting.Shapes.AbstractXY.UpperBound");
                default:
                    return null;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    return axes.get(row).getString(AxisAttribute.NAME);
                case 1:
                    return axes.get(row).getString(AxisAttribute.LABEL);
                case 2:
                    return axes.get(row).getBoolean(AxisAttribute.AUTO_RANGE);
                case 3:
                    return axes.get(row).getDouble(AxisAttribute.LOWER_BOUND);
                case 4:
                    return axes.get(row).getDouble(AxisAttribute.UPPER_BOUND);
                default:
                    return null;
            }
        }

        /**
         * Every cell is editable, including the name that pens use to refer to an axis.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        /**
         * Values are converted with TypeUtilities before being stored. The whole list is then sent
         * to the chart even when the column is unknown and only logged.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            switch (col) {
                case 0:
                    axes.get(row).set(AxisAttribute.NAME, TypeUtilities.toString(value));
                    break;
                case 1:
                    axes.get(row).set(AxisAttribute.LABEL, TypeUtilities.toString(value));
                    break;
                case 2:
                    axes.get(row).set(AxisAttribute.AUTO_RANGE, TypeUtilities.toBool(value));
                    break;
                case 3:
                    axes.get(row).set(AxisAttribute.LOWER_BOUND, TypeUtilities.toDouble(value));
                    break;
                case 4:
                    axes.get(row).set(AxisAttribute.UPPER_BOUND, TypeUtilities.toDouble(value));
                    break;
                default:
                    log.debugf("Unknown column %d received in setValueAt()", col);
                    break;
            }
            chart.setAxes(axes);
            fireTableCellUpdated(row, col);
        }
    }

    private class AxesTable extends AbstractActionTable {
        AxesModel model;

        public AxesTable(AxesModel model) {
            super(model);
            this.model = model;
            // The viewport is sized for 5 rows of 20 px, which gives a height of 100 px. Unlike
            // PenTable, the row height itself is not set here.
            final int rowHeight = 20;
            final int visibleRowCount = 5;
            Dimension dim = table.getPreferredSize();
            dim.setSize(dim.width, visibleRowCount * rowHeight);
            table.setPreferredScrollableViewportSize(dim);
        }

        @Override
        protected Action[] getActions() {
            return new Action[] { add, edit, delete };
        }

        @Override
        protected int getPreferredColumnWidth(int col) {
            switch (col) {
                case 0:
                case 1:
                    return 100;
                default:
                    return 40;
            }
        }

        /**
         * Deleting is disabled while only one axis remains, so the chart keeps at least one axis.
         */
        @Override
        protected boolean isDeleteEnabled(int row) {
            return super.isDeleteEnabled(row) && model.axes.size() > 1;
        }

        @Override
        protected void add() {
            // The index is read before the axis is appended, so it is the new row's index, which
            // Later.select then selects.
            final int index = model.getRowCount();
            ArchivableAxis axis = new ArchivableAxis();
            // NameUtil.nextName receives axisExists as its test, so the new axis gets a name that
            // no existing axis uses.
            axis.set(AxisAttribute.NAME,
                     NameUtil.nextName(BundleUtil.i18n("reporting.Shapes.AbstractXY.NewAxis"),
                                       model::axisExists));

            model.add(axis);
            Later.select(table, index);
        }

        @Override
        protected void edit(int row) {
            // The list's own axis object goes to AxisEditPanel, and the callback stores whatever
            // getAxis() returns in that row.
            ArchivableAxis axis = model.axes.get(row);

            AxisEditPanel editor = new AxisEditPanel(axis);

            slide(new JScrollPane(editor), "reporting.Shapes.AbstractXY.EditAxis",
                  new EditFinishedCallback(row, editor));
        }

        /**
         * Records the row index at the moment editing starts, and writes the edited axis back to
         * that index.
         */
        private class EditFinishedCallback implements Runnable {
            final int index;
            final AxisEditPanel editor;

            private EditFinishedCallback(int index, AxisEditPanel editor) {
                this.index = index;
                this.editor = editor;
            }

            /**
             * The order is: replace the list entry, redraw that row, then push the list to the
             * chart.
             */
            public void run() {
                model.axes.set(index, (ArchivableAxis)editor.getAxis());
                model.notifyUpdated(index);
                chart.setAxes(model.axes);
            }
        }

        @Override
        protected void delete(int row) {
            model.delete(row);
        }
    }

    private class PenTable extends AbstractActionTable {

        public PenTable(PenModel model) {
            super(model);
        }

        /**
         * Rows are 20 px high, and the Pen-typed column is drawn as a style preview built from the
         * chart's RenderOptsImpl over a one-pen list.
         */
        protected JTable newTable(TableModel model) {
            final int rowHeight = 20;
            final int visibleRowCount = 5;
            JTable table = new JTable(model);
            table.setRowHeight(rowHeight);
            table.setDefaultRenderer(Pen.class, new AbstractPenStyleRenderer() {
                @Override
                protected XYItemRenderer createRenderer(Object penValue) {
                    Pen pen = (Pen)penValue;
                    RenderOptions opts = chart.new RenderOptsImpl(pen.style, Arrays.asList(pen));
                    return RenderOptions.createRenderer(opts);
                }
            });

            // Dragging is enabled, but getSourceActions returns NONE, so rows cannot be dragged
            // out. The table only accepts string drops.
            table.setDragEnabled(true);
            table.setDropMode(DropMode.ON_OR_INSERT_ROWS);
            table.setTransferHandler(new TransferHandler() {
                public int getSourceActions(JComponent c) {
                    return NONE; // this will disable drag & drop moving.
                }

                // A drop is accepted between rows, which adds a pen, or onto the key column 0,
                // which rekeys an existing pen.
                public boolean canImport(TransferSupport support) {
                    javax.swing.JTable.DropLocation location = (JTable.DropLocation)support.getDropLocation();
                    return support.isDataFlavorSupported(DataFlavor.stringFlavor)
                        && (location.isInsertRow() || location.getColumn() == 0);
                }

                public boolean importData(TransferSupport support) {
                    try {
                        // The dropped text goes through RMStringUtils.delete with "@" before it is
                        // used as the key.
                        String key = (String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                        key = RMStringUtils.delete(key, "@");

                        javax.swing.JTable.DropLocation location = (JTable.DropLocation)support.getDropLocation();
                        // When inserting, the key also serves as the pen's display name, and
                        // PenModel.add colours the pen by its insert position.
                        if (location.isInsertRow()) {
                            Pen newPen = new Pen();
                            newPen.key = key;
                            newPen.display = key;
                            penModel.add(location.getRow(), newPen);
                        } else {
                            // setKey only fires a row update; the chart gets the changed key
                            // through a later setPens call.
                            penModel.setKey(location.getRow(), key);
                        }
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
            // Filling the viewport height makes the empty space below the rows a valid drop target
            // as well.
            table.setFillsViewportHeight(true);
            Dimension dim = table.getPreferredSize();
            dim.setSize(dim.width, visibleRowCount * rowHeight);
            table.setPreferredScrollableViewportSize(dim);
            return table;
        }

        @Override
        protected Action[] getActions() {
            return new Action[] { add, edit, delete };
        }

        protected void delete(int row) {
            penModel.delete(row);
        }

        /**
         * New pens get the key "key" and a display name that penExists confirms is unused. The row
         * index is read before appending so the new row is the one selected.
         */
        protected void add() {
            int last = penModel.getRowCount();
            Pen newPen = new Pen();
            newPen.key = "key";
            newPen.display = NameUtil.nextName(BundleUtil.i18n("reporting.Shapes.AbstractXY.NewPen"),
                                               value -> penModel.penExists(value));
            penModel.add(newPen);
            Later.select(table, last);
        }

        protected void edit(int row) {
            // The editor works on the pen object held in the list, so its commits change
            // penModel.pens in place. The callback commits once more when editing ends.
            final Pen pen = penModel.pens.get(row);
            final PenEditor editor = new PenEditor(pen);

            slide(new JScrollPane(editor), "reporting.Shapes.AbstractXY.EditPen",
                  new PenEditCallback(editor));
        }

        private class PenEditCallback implements Runnable {
            final PenEditor editor;

            private PenEditCallback(PenEditor editor) {
                this.editor = editor;
            }

            public void run() {
                editor.commit();
                chart.setPens(penModel.pens);
            }
        }
    }

    /**
     * Table model over the chart's pen list, with three columns: key, display name, and the Pen
     * itself, which column 2 hands to the preview renderer.
     */
    private class PenModel extends AbstractTableModel {

        List<Pen> pens;

        PenModel() {
            this.pens = chart.getPens();
        }

        public void add(Pen newPen) {
            int r = pens.size();
            add(r, newPen);
        }

        /**
         * The colour follows the insert index, not the pen count. For example, a pen dropped at
         * index 3 gets COLORS[3], even if later rows already use that colour.
         */
        public void add(int index, Pen newPen) {
            pens.add(index, newPen);
            newPen.color = COLORS[index % COLORS.length];
            fireTableRowsInserted(index, index);
            chart.setPens(pens);
        }

        public void setKey(int index, String key) {
            pens.get(index).key = key;
            fireTableRowsUpdated(index, index);
        }

        /**
         * Uniqueness is checked against display names only, not keys.
         */
        public boolean penExists(String name) {
            for (Pen p : pens) {
                if (Objects.equal(p.display, name))
                    return true;
            }
            return false;
        }

        public void delete(int index) {
            pens.remove(index);
            fireTableRowsDeleted(index, index);
            chart.setPens(pens);
        }

        @Override
        public int getRowCount() {
            return pens.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        public Class<?> getColumnClass(int col) {
            return col == 2 ? Pen.class : String.class;
        }

        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return BundleUtil.i18n("reporting.Shapes.AbstractXY.Pen.Key");
                case 1:
                    return BundleUtil.i18n("reporting.Shapes.AbstractXY.Pen.Display");
                case 2:
                    return BundleUtil.i18n("reporting.Shapes.AbstractXY.Pen.Preview");
                default:
                    return null;
            }
        }

        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    return pens.get(row).key;
                case 1:
                    return pens.get(row).display;
                default:
                    return pens.get(row);
            }
        }

        /**
         * Only the display name can be edited inline; keys change by drag and drop or in the pen
         * editor.
         */
        public boolean isCellEditable(int row, int col) {
            return col == 1;
        }

        /**
         * Blank input is ignored: entering "   " keeps the old name and fires no update.
         */
        public void setValueAt(Object aValue, int row, int col) {
            if (col == 1) {
                String newName = TypeUtilities.toString(aValue);
                if (StringUtils.isNotBlank(newName)) {
                    pens.get(row).display = newName;
                    chart.setPens(pens);
                    fireTableCellUpdated(row, col);
                }
            }
        }
    }

    /**
     * After the base class commit, the panel re-sends both keys and both lists, so any change not
     * yet pushed reaches the chart.
     */
    @Override
    public void commitEdit() {
        super.commitEdit();
        chart.setDatasetKey(dataKey.getText());
        chart.setDomainKey(domainKey.getText());
        chart.setPens(penModel.pens);
        chart.setAxes(axesModel.axes);
    }

    /**
     * Only the key fields are refreshed; the pen and axis tables keep the lists they took from the
     * chart at construction.
     */
    @Override
    public void updateFromShape() {
        dataKey.setText(chart.getDatasetKey());
        domainKey.setText(chart.getDomainKey());
    }

    /**
     * Returns the bundle key for the panel title.
     */
    @Override
    public String getTitleKey() {
        return "reporting.Shapes.AbstractXY.ConfigPanel";
    }
}

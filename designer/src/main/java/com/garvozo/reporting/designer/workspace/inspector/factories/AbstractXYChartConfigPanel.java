/*
 * Builds the designer panel that configures an XY chart shape: a dataset key and a domain key
 * field, a pens table, an axes table and a script toggle, all inside one vertically scrolling
 * MigLayout panel. The pen and axis table models wrap the lists read from the chart, and after
 * most edits the whole list is written back with setPens or setAxes. Detailed editors for a pen,
 * an axis or the configure script are opened through slide, together with a Runnable that writes
 * the edited object back to the chart. commitEdit pushes every field to the chart in one pass,
 * while updateFromShape refreshes only the two key fields. Pen editors read axis names from
 * axesModel when they open, so they list the axes that exist at that moment.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import static com.garvozo.ignition.common.BundleUtil.i18n;
import static org.apache.commons.lang3.StringUtils.defaultString;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.MigFormPanel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.table.AbstractActionTable;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.chart.AbstractPenStyleRenderer;
import com.garvozo.ignition.common.gui.chart.AbstractShapeRenderer;
import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.ignition.common.gui.chart.RenderOptions;
import com.garvozo.ignition.common.gui.chart.RenderStyle;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.gui.chart.AxisEditPanel;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.base.RMStringUtils;
import com.garvozo.rm.shape.j2dshapes.AbstractXYChart;
import com.garvozo.rm.shape.j2dshapes.ArchivableAxis;
import com.garvozo.rm.shape.j2dshapes.Pen;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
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
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.renderer.xy.XYItemRenderer;

@SuppressWarnings("serial")
public class AbstractXYChartConfigPanel extends AbstractSlidingConfigPanel {

	/**
	 * Palette for new pens, picked by insertion index and wrapped with a modulo: with nine
	 * entries, a pen inserted at row 10 gets COLORS[1].
	 */
	private static final Color[] COLORS = {
		TypeUtilities.toColor("#F79647"),
		TypeUtilities.toColor("#436ca0"), TypeUtilities.toColor("#4a7bb5"), TypeUtilities.toColor("#7494c5"), TypeUtilities.toColor("#a2b5d5"),
		TypeUtilities.toColor("#B3570B"), TypeUtilities.toColor("#E9781A"), TypeUtilities.toColor("#FFAF6C"), TypeUtilities.toColor("#FFC696"),
	};

	protected final ReportingResourceEditor editor;
	protected final AbstractXYChart chart;

	/**
	 * dataKey writes to the chart on each key update through its onKeyUpdated override; domainKey
	 * has no override, so its text reaches the chart only in commitEdit.
	 */
	private final DataKeyField dataKey;
	private final DataKeyField domainKey;

	private final PenModel penModel;
	private final PenTable penTable;

	private final AxesModel axesModel;
	private final AxesTable axesTable;

	private final JCheckBox scriptEnabled;

	protected AbstractXYChartConfigPanel(ReportingResourceEditor editor, AbstractXYChart aChart) {
		this.editor = editor;
		chart = aChart;

		dataKey = new DataKeyField(editor, chart, chart.getDatasetKey()) {
			@Override
			protected void onKeyUpdated(String key) {
				chart.setDatasetKey(key);
			}
		};

		domainKey = new DataKeyField(editor, chart, chart.getDomainKey());
		// Each model must exist before the table that wraps it; axesModel must also exist before
		// any PenEditor opens, because the editor's axis combo reads names from it.
		penModel = new PenModel();
		penTable = new PenTable(penModel);

		axesModel = new AxesModel();
		axesTable = new AxesTable(axesModel);

		scriptEnabled = new JCheckBox(i18n("words.enabled"), chart.isScriptEnabled());

		dataKey.setToolTipText(i18n("reporting.Shapes.AbstractXY.DataKey.Description"));
		domainKey.setToolTipText(i18n("reporting.Shapes.AbstractXY.DomainKey.Description"));

		// Tracking the viewport width keeps the content from scrolling sideways, so only vertical
		// scrolling remains; a block scroll moves 20 pixels.
		ScrollablePanel scroll = new ScrollablePanel(new MigLayout());
		scroll.setScrollableTracksViewportWidth(true);
		scroll.setScrollableBlockIncrement(20);

		scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.DataKey.Name"));
		// The two headers share a row and "wrap 0" puts the fields directly beneath them with no
		// gap; "wrap u" ends a row with an unrelated-components gap.
		scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.DomainKey.Name"), "wrap 0");
		scroll.add(dataKey, "gapleft 2px, pushx, growx");
		scroll.add(domainKey, "gapleft 2px, gapright 1px, pushx, growx, wrap u");

		scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.Pens"), "spanx 2, wrap 0");
		scroll.add(penTable, "gapleft 2px, spanx 2, push, grow, wrap u");

		scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.Axes"), "spanx 2, wrap 0");
		scroll.add(axesTable, "gapleft 2px, spanx 2, push, grow, wrap u");

		scroll.add(HeaderLabel.forKey("reporting.Shapes.AbstractXY.Scripting"), "spanx 2, wrap 0");
		// "split" places the checkbox and the Configure button in the same spanned cell.
		scroll.add(scriptEnabled, "spanx 2, split");
		scroll.add(new JideButton(configScriptAction));

		JScrollPane jsp = new JScrollPane(scroll);
		jsp.setBorder(null);
		jsp.getViewport().setBackground(UIManager.getColor("Panel.background"));

		add(jsp, "Center");
		initSlider(jsp);

		// The listener is attached last, so the initial state passed to the constructor is not
		// echoed back; each toggle after that writes straight to the chart.
		scriptEnabled.addItemListener(e -> chart.setScriptEnabled(e.getStateChange() == ItemEvent.SELECTED));
	}

	/**
	 * Instance field initializers run before the constructor body, so this action is already set
	 * when the constructor creates the Configure button, even though it is declared later in the
	 * class.
	 */
	private final BaseAction configScriptAction = new BaseAction("reporting.Shapes.AbstractXY.Configure", JideToolbarButton.EDIT_ICON) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// A new code editor is built on every click; the descriptor tells it the function is
			// configureChart(data, chart) and what each parameter holds.
			ExtensionFunctionPanel codeEditor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
			codeEditor.setUIState(ExtensionFunctionPanel.UIState.COLLAPSED);

			ExtensionFunctionDescriptor descriptor = new ExtensionFunctionDescriptor
					.Builder("configureChart")
					.param("data", "This is a map whose keys are report data keys. Values should be sequences, maps, scalar values, or Datasets.", buildDataDescriptor(editor))
					.param("chart", "A JFreeChart object that will be drawn on the report.", TypeDescriptor.of(JFreeChart.class))
					.description("Provides an opportunity to perform chart configuration right before the report is rendered. " +
							"Report Parameters and Data Sources are accessible via the data['myKey'] command.")
					.build();

			codeEditor.setDescriptor(descriptor);
			// defaultString swaps a null script for the example line; an empty script stays empty.
			codeEditor.setUserScript(defaultString(chart.getScript(), "\t#Example: chart.setTitle(data['myKey'])"));

			JScrollPane editorScrollPane = new JScrollPane(codeEditor);
			editorScrollPane.setBorder(null);
			// The script text is copied back to the chart only when slide runs this callback.
			slide(editorScrollPane, "reporting.Shapes.AbstractXY.Configure.Name", () -> chart.setScript(codeEditor.getUserScript()));
		}
	};

	/**
	 * Form that edits one Pen object in place; every watched widget change goes through handler,
	 * which commits all fields, updates which controls are enabled and redraws the preview.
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
		 * styles and shapes are index-aligned with the int fields pen.style and pen.shape, which
		 * is why the combos use setSelectedIndex and getSelectedIndex instead of item values.
		 */
		private final RenderStyle[] styles = RenderStyle.getCommonStyles();
		private final Shape[] shapes = DefaultDrawingSupplier.createStandardSeriesShapes();

		private PenEditor(final Pen pen) {
			super.defaultLabelMig = "gapleft 2px";

			this.pen = pen;
			setBorder(new EmptyBorder(0, 0, 0, 5));

			key = new DataKeyField(editor, chart, pen.key);
			display = new JTextField(pen.display);
			// The combo is editable, so a name that matches no current axis can be typed; commit
			// stores the selected item converted to a String.
			axis = new JComboBox(axesModel.getAxisNames());
			axis.setEditable(true);
			axis.setSelectedItem(pen.axis);

			style = new JComboBox(styles);
			style.setSelectedIndex(pen.style);
			color = new ColorEditor();
			color.setSelectedColor(pen.color);
			dash = new JTextField(defaultString(pen.dash));
			// validate returns null for an accepted pattern and a message when parsing throws
			// NumberFormatException; commit reads the dash text directly from the field.
			dashValidator = new ValidatedTextField(dash) {
				protected String validate(String textValue) {
					try {
						RenderOptions.parseDashPattern(textValue);
						return null;
					}
					catch (NumberFormatException ex) {
						return String.format("Invalid dash pattern '%s'.", textValue);
					}
				}
			};

			// Range 0 to 100 in steps of 1, starting at 1 before the pen's weight is applied.
			weight = new JSpinner(new SpinnerNumberModel(1d, 0d, 100d, 1d));
			weight.setValue(pen.weight);
			shape = new JComboBox<>(shapes);
			// Shapes in the list are drawn in the currently selected pen color, or gray when
			// isEnabled() is false.
			shape.setRenderer(new AbstractShapeRenderer() {
				@Override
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

			// display has only an action listener, so its text commits on Enter, while dash uses a
			// document listener and commits on every keystroke; the key field has no listener here
			// and is read only when commit runs.
			display.addActionListener(handler);
			color.addChangeListener(handler);
			style.addItemListener(handler);
			dash.getDocument().addDocumentListener(handler);
			weight.addChangeListener(handler);
			shape.addItemListener(handler);
			fill.addItemListener(handler);
			labels.addItemListener(handler);

			// Sets the initial enablement from the pen's stored style before any change event.
			updateEnabled();
		}

		private CatchAllListener handler = new CatchAllListener() {
			@Override
			protected void onChange() {
				commit();
				updateEnabled();
				preview.setPenObject(pen);
				preview.superRepaint();
			}
		};

		/**
		 * A pen counts as a line when its style is a line or an unfilled shape; for a shape style
		 * with fill checked, dash is disabled and weight stays enabled only if the style is also a
		 * dot.
		 */
		void updateEnabled() {
			RenderStyle style = (RenderStyle) this.style.getSelectedItem();
			boolean line = style.isLine() || (style.isShape() && !fill.isSelected());

			shape.setEnabled(style.isShape());
			fill.setEnabled(style.isShape());
			labels.setEnabled(style.isBar());
			weight.setEnabled(line || style.isDot());
			dash.setEnabled(line);
		}

		/**
		 * pen is an element of penModel.pens, so copying the widget values into it edits the list
		 * in place, and the full list is then handed to the chart.
		 */
		public void commit() {
			pen.key = key.getText();
			pen.display = display.getText();
			pen.axis = TypeUtilities.toString(axis.getSelectedItem());
			pen.color = color.getSelectedColor();
			pen.style = style.getSelectedIndex();
			pen.dash = dash.getText();

			// Resetting the spinner fires its change listener, which calls commit again; that
			// second pass reads 0.5, which is not below 0.5, so the re-entry stops after one
			// round.
			float w = ((Number) weight.getValue()).floatValue();
			if (w < 0.5f && 8 == style.getSelectedIndex()) { // style index 8 is held to a minimum weight of 0.5
				pen.weight = 0.5f;
				weight.setValue(pen.weight);
			}
			else {
				pen.weight = w;
			}
			pen.shape = shape.getSelectedIndex();
			pen.fill = fill.isSelected();
			pen.labels = labels.isSelected();

			chart.setPens(penModel.pens);
		}

		/**
		 * The preview uses pen.style for the renderer type but reads color, dash, weight, shape,
		 * labels and fill live from the widgets, as a single series.
		 */
		private class Preview extends AbstractPenStyleRenderer {
			protected XYItemRenderer createRenderer(Object penValue) {
				Pen pen = (Pen) penValue;

				final RenderOptions options = new RenderOptions(pen.style) {
					@Override
					protected int getSeriesCount() {
						return 1;
					}

					@Override
					protected Color getSeriesColor(int s) {
						return color.getSelectedColor();
					}

					@Override
					protected String getSeriesDashString(int s) {
						return dash.getText();
					}

					@Override
					protected float getSeriesLineWeight(int s) {
						return ((Number) weight.getValue()).floatValue();
					}

					@Override
					protected int getSeriesShape(int s) {
						return shape.getSelectedIndex();
					}

					@Override
					protected boolean isSeriesBarLabelsVisible(int s) {
						return labels.isSelected();
					}

					@Override
					protected boolean isSeriesFillShape(int s) {
						return fill.isSelected();
					}
				};

				return RenderOptions.createRenderer(options);
			}
		}
	}

	/**
	 * Table view of the chart's axis list with five columns: name, label, auto range, lower bound
	 * and upper bound.
	 */
	private class AxesModel extends AbstractTableModel {
		List<ArchivableAxis> axes;

		AxesModel() {
			axes = chart.getAxes();
		}

		/**
		 * Names come back in list order, matching the table's row order.
		 */
		public String[] getAxisNames() {
			String[] names = new String[axes.size()];

			for (int i = 0; i < axes.size(); i++) {
				names[i] = axes.get(i).getString(AxisAttribute.NAME);
			}

			return names;
		}

		/**
		 * Objects.equal treats two nulls as equal, so a null name matches an axis with no name.
		 */
		public boolean axisExists(String name) {
			for (ArchivableAxis axis : axes) {
				if (Objects.equal(name, axis.getString(AxisAttribute.NAME))) {
					return true;
				}
			}

			return false;
		}

		public void add(ArchivableAxis axis) {
			int r = axes.size();
			axes.add(axis);
			fireTableRowsInserted(r, r);
		}

		public void delete(int index) {
			axes.remove(index);
			fireTableRowsDeleted(index, index);
		}

		private void notifyUpdated(int index) {
			fireTableRowsUpdated(index, index);
		}

		public int getRowCount() {
			return axes.size();
		}

		public int getColumnCount() {
			return 5;
		}

		public Class<?> getColumnClass(int col) {
			switch (col) {
				case 0:
				case 1:
					return String.class;
				case 2:
					return Boolean.class;
				case 3:
				case 4:
					return Double.class;
				default:
					return null;
			}
		}

		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return i18n("words.name");
				case 1:
					return i18n("reporting.Shapes.AbstractXY.AxisLabel");
				case 2:
					return i18n("reporting.Shapes.AbstractXY.AutoRange");
				case 3:
					return i18n("reporting.Shapes.AbstractXY.LowerBound");
				case 4:
					return i18n("reporting.Shapes.AbstractXY.UpperBound");
				default:
					return null;
			}
		}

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

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		/**
		 * Each value is converted through TypeUtilities for its column; after any write, including
		 * an unknown column that is only logged, the whole list is pushed to the chart and the
		 * cell is refreshed.
		 */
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

			// Preferred viewport height is 5 rows × 20 px = 100 px; the table's own width is kept.
			int rowHeight = 20;
			int visibleRowCount = 5;
			Dimension dim = table.getPreferredSize();
			dim.setSize(dim.width, visibleRowCount * rowHeight);
			table.setPreferredScrollableViewportSize(dim);
		}

		protected Action[] getActions() {
			return new Action[]{add, edit, delete};
		}

		protected int getPreferredColumnWidth(int col) {
			switch (col) {
				case 0:
				case 1:
					return 100;
				default:
					return 40;
			}
		}

		@Override
		protected boolean isDeleteEnabled(int row) {
			// Delete is offered only while more than one axis remains, so this table cannot remove
			// the last axis.
			return super.isDeleteEnabled(row) && model.axes.size() > 1;
		}

		protected void add() {
			int index = model.getRowCount();

			ArchivableAxis axis = new ArchivableAxis();
			// nextName checks each candidate against axisExists so the new axis gets a name no
			// other axis uses.
			axis.set(AxisAttribute.NAME, NameUtil.nextName(i18n("reporting.Shapes.AbstractXY.NewAxis"), value -> model.axisExists(value)));
			model.add(axis);

			// Later.select defers the selection of the new last row.
			Later.select(table, index);
		}

		protected void edit(int row) {
			ArchivableAxis axis = model.axes.get(row);

			AxisEditPanel editor = new AxisEditPanel(axis);

			// The row index is captured when the editor opens, and the callback replaces that
			// index with the axis the editor returns.
			slide(new JScrollPane(editor), "reporting.Shapes.AbstractXY.EditAxis", new EditFinishedCallback(row, editor));
		}

		private class EditFinishedCallback implements Runnable {
			final int index;
			final AxisEditPanel editor;

			private EditFinishedCallback(int index, AxisEditPanel editor) {
				this.index = index;
				this.editor = editor;
			}

			@Override
			public void run() {
				model.axes.set(index, (ArchivableAxis) editor.getAxis());
				model.notifyUpdated(index);

				// The callback writes the replaced axis into the model list, fires a row update
				// and then pushes the list to the chart.
				chart.setAxes(model.axes);
			}
		}

		protected void delete(int row) {
			model.delete(row);
		}

	}

	class PenTable extends AbstractActionTable {

		public PenTable(PenModel model) {
			super(model);
		}

		@Override
		protected JTable newTable(TableModel model) {
			int rowHeight = 20;
			int visibleRowCount = 5;

			JTable table = new JTable(model);
			table.setRowHeight(rowHeight);
			// Column 2 reports Pen.class, so this renderer draws each pen's preview using the
			// chart's own RenderOptsImpl over a one-pen list.
			table.setDefaultRenderer(Pen.class, new AbstractPenStyleRenderer() {
				@SuppressWarnings("unchecked")
				protected XYItemRenderer createRenderer(Object penValue) {
					Pen pen = (Pen) penValue;

					final RenderOptions opts = chart.new RenderOptsImpl(pen.style, Arrays.asList(pen));

					return RenderOptions.createRenderer(opts);
				}
			});

			// The table accepts drops but starts no drags, because getSourceActions returns NONE;
			// only string data dropped between rows or onto the key column is accepted.
			table.setDragEnabled(true);
			table.setDropMode(DropMode.ON_OR_INSERT_ROWS);
			table.setTransferHandler(new TransferHandler() {
				@Override
				public int getSourceActions(JComponent c) {
					return NONE;
				}

				@Override
				public boolean canImport(TransferSupport support) {
					JTable.DropLocation location = (JTable.DropLocation) support.getDropLocation();
					return support.isDataFlavorSupported(DataFlavor.stringFlavor) && (location.isInsertRow() || location.getColumn() == 0);
				}

				@Override
				public boolean importData(TransferSupport support) {
					try {
						String key = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
						// The dropped text passes through RMStringUtils.delete with "@" before it
						// is used as a key.
						key = RMStringUtils.delete(key, "@");

						JTable.DropLocation location = (JTable.DropLocation) support.getDropLocation();

						// A drop between rows inserts a new pen whose key and name are both the
						// dropped text; a drop onto a key cell replaces that pen's key.
						if (location.isInsertRow()) {
							Pen newPen = new Pen();
							newPen.key = key;
							newPen.display = key;

							penModel.add(location.getRow(), newPen);
						}
						else {
							penModel.setKey(location.getRow(), key);
						}

						return true;
					}
					catch (Exception ignored) {
					}

					return false;
				}
			});
			table.setFillsViewportHeight(true);

			Dimension dim = table.getPreferredSize();
			dim.setSize(dim.width, visibleRowCount * rowHeight);
			table.setPreferredScrollableViewportSize(dim);

			return table;
		}

		protected Action[] getActions() {
			return new Action[]{add, edit, delete};
		}

		protected void delete(int row) {
			penModel.delete(row);
		}

		protected void add() {
			int last = penModel.getRowCount();
			Pen newPen = new Pen();
			// New pens start with the key "key" and a display name that no other pen uses.
			newPen.key = "key";
			newPen.display = NameUtil.nextName(i18n("reporting.Shapes.AbstractXY.NewPen"), value -> penModel.penExists(value));
			penModel.add(newPen);

			Later.select(table, last);
		}

		protected void edit(int row) {
			Pen pen = penModel.pens.get(row);

			// The editor works on the actual Pen object from the list, and the callback commits
			// the form once more before pushing the pens.
			PenEditor editor = new PenEditor(pen);
			slide(new JScrollPane(editor), "reporting.Shapes.AbstractXY.EditPen", new PenEditCallback(editor));
		}

		private class PenEditCallback implements Runnable {
			final PenEditor editor;

			private PenEditCallback(PenEditor editor) {
				this.editor = editor;
			}

			@Override
			public void run() {
				editor.commit();
				chart.setPens(penModel.pens);
			}
		}

	}

	/**
	 * Table view of the chart's pen list: key, display name and a Pen-typed preview column.
	 */
	private class PenModel extends AbstractTableModel {
		List<Pen> pens;

		PenModel() {
			pens = chart.getPens();
		}

		public void add(Pen newPen) {
			int r = pens.size();
			add(r, newPen);
		}

		/**
		 * Color is chosen by insertion index: a pen dropped at row 0 gets COLORS[0] whatever the
		 * list already holds, and existing pens keep their colors.
		 */
		public void add(int index, Pen newPen) {
			pens.add(index, newPen);
			newPen.color = COLORS[index % COLORS.length];
			fireTableRowsInserted(index, index);
			chart.setPens(pens);
		}

		/**
		 * Sets the key and refreshes the row.
		 */
		public void setKey(int index, String key) {
			pens.get(index).key = key;
			fireTableRowsUpdated(index, index);
		}

		public boolean penExists(String name) {
			for (Pen p : pens) {
				if (Objects.equal(p.display, name)) {
					return true;
				}
			}

			return false;
		}

		public void delete(int index) {
			pens.remove(index);
			fireTableRowsDeleted(index, index);
			chart.setPens(pens);
		}

		public int getRowCount() {
			return pens.size();
		}

		public int getColumnCount() {
			return 3;
		}

		public Class<?> getColumnClass(int col) {
			// Returning Pen.class for column 2 selects the preview renderer installed in newTable.
			return col == 2 ? Pen.class : String.class;
		}

		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return i18n("reporting.Shapes.AbstractXY.Pen.Key");
				case 1:
					return i18n("reporting.Shapes.AbstractXY.Pen.Display");
				case 2:
					return i18n("reporting.Shapes.AbstractXY.Pen.Preview");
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
		 * Only the display name can be edited in the table; keys change by drag and drop or in the
		 * pen editor.
		 */
		public boolean isCellEditable(final int row, final int col) {
			return col == 1;
		}

		/**
		 * Blank input such as "  " is ignored and the old name stays; a valid name is written to
		 * the pen and pushed to the chart.
		 */
		public void setValueAt(final Object aValue, final int row, final int col) {
			if (col != 1) {
				return;
			}

			String newName = TypeUtilities.toString(aValue);
			if (StringUtils.isNotBlank(newName)) {
				pens.get(row).display = newName;
				chart.setPens(pens);
				fireTableCellUpdated(row, col);
			}
		}
	}

	@Override
	public void commitEdit() {
		super.commitEdit();

		chart.setDatasetKey(dataKey.getText());
		chart.setDomainKey(domainKey.getText());
		chart.setPens(penModel.pens);
		chart.setAxes(axesModel.axes);

		chart.setScriptEnabled(scriptEnabled.isSelected());
	}

	@Override
	public void updateFromShape() {
		dataKey.setText(chart.getDatasetKey());
		domainKey.setText(chart.getDomainKey());
	}

	@Override
	public String getTitleKey() {
		return "reporting.Shapes.AbstractXY.ConfigPanel";
	}

	/**
	 * Logger used by AxesModel.setValueAt for unknown columns.
	 */
	private static final LoggerEx log = LoggerEx.newBuilder().build("reporting.charts." + AbstractXYChartConfigPanel.class.getSimpleName());
}

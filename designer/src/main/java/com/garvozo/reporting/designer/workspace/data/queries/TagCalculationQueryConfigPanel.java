/*
 * Builds the report designer's editor for a tag calculation query: a historical tag browser beside
 * a selected-tags list on top, with aggregation mode check boxes and date range controls below.
 * The browser tree can only export its selected tags as a drag source, through
 * QueryTransferHandler. setConfigObject copies a saved config into the widgets, and
 * getConfigObject builds a new config from whatever the widgets show. FACTORY creates new configs
 * and the panels that edit them. The range mode combo box switches between a start/end date
 * subpanel and a most-recent-duration subpanel.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.HistoricalTagTreeBrowserPanel;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.query.TagCalculationQueryConfig;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractQueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.queries.selectedtags.QualifiedPathTransferable;
import com.garvozo.reporting.designer.workspace.data.queries.selectedtags.SelectedTagsPanel;
import com.garvozo.reporting.designer.workspace.inspector.editors.ParameterKeyPopup;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TagCalculationQueryConfigPanel extends QueryConfigPanel {

    /**
     * Passed to the historical tag browser, so it must be set before initComponents runs.
     */
    DesignerContext context;

    /**
     * Given to each ParameterKeyPopup so the popups can offer this report's parameter keys.
     */
    ReportResource reportResource;

    private HistoricalTagTreeBrowserPanel browserPanel;
    private SelectedTagsPanel selectedPanel;
    private JComboBox rangeMode;
    private JTextField startDateKey;
    private JTextField endDateKey;
    /**
     * Check box list of aggregation modes; its checked items become the config's aggregation list.
     */
    private CheckBoxList aggMode;
    private JComboBox durationUnits;
    private JTextField realtimeDuration;
    private JideSplitPane mainPanel;
    private JideSplitPane topPanel;

    /**
     * Created as a field initializer so it already exists when the constructor's initComponents
     * call installs it on the browser tree.
     */
    private final QueryTransferHandler queryTransferHandler = new QueryTransferHandler();

    /**
     * Registers this query type under its id, label key and short name, and builds matching
     * configs and editor panels.
     */
    public static final AbstractQueryConfigFactory FACTORY = new AbstractQueryConfigFactory(
            "com.ia.reporting.tagcalc-data-type",
            "reporting.Data.TagCalcType", "tag_calcs") {

        @Override
        public QueryConfig newConfigObject() {
            return new TagCalculationQueryConfig();
        }

        @Override
        public QueryConfigPanel createConfigPanel(DesignerContext context, ReportResource report, QueryConfig configObject) {
            return new TagCalculationQueryConfigPanel(context, report, (TagCalculationQueryConfig) configObject);
        }
    };

    public TagCalculationQueryConfigPanel(DesignerContext context, ReportResource report, TagCalculationQueryConfig configObject) {
        super(new BorderLayout());

        // Fields are stored before initComponents because the browser and the key popups read them
        // while being built.
        this.context = context;
        reportResource = report;

        initComponents();
        // Runs after initComponents because it writes into widgets that are null until then.
        setConfigObject(configObject);
    }

    private void initComponents() {
        // Create the main vertical splitter.
        mainPanel = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);

        // The top splitter will be 2 columns: browser panel, and selection panel.
        topPanel = new JideSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        // getBrowserPanel also assigns the browserPanel field, which dispose and the transfer
        // handler rely on.
        topPanel.add(getBrowserPanel());

        selectedPanel = new SelectedTagsPanel();
        topPanel.add(selectedPanel);

        mainPanel.add(topPanel);

        // The bottom half of the splitter is all other settings
        JPanel bottomPanel = new JPanel(new MigLayout("ins 0,filly"));

        // The aggregation list grows to fill the bottom's height, while the range controls stay at
        // their preferred size.
        bottomPanel.add(getAggregationModesPanel(), "growy, pushy");

        bottomPanel.add(getRangePanel(), "aligny top, gapleft 5px");

        mainPanel.add(bottomPanel);

        add(mainPanel);
    }

    @Override
    public void dispose() {
        // Each child is checked for null so dispose does not fail if a field was never assigned.
        if (browserPanel != null) {
            browserPanel.dispose();
        }
        if (topPanel != null) {
            topPanel.removeAll();
        }
        if (mainPanel != null) {
            mainPanel.removeAll();
        }
        if (selectedPanel != null) {
            selectedPanel.dispose();
        }
        super.dispose();
    }

    @Nonnull
    private JPanel getBrowserPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0"));

        JLabel lblAvailableHistoricalTags = HeaderLabel.forKey("reporting.Data.TagHist.AvailableTags");
        panel.add(lblAvailableHistoricalTags, "ax left, wrap");

        browserPanel = new HistoricalTagTreeBrowserPanel(context,
                new MigLayout("insets 0 4 0 0"));
        // Lets the browser tree start drags of its selected tags using the export-only handler.
        browserPanel.getBrowserTree().setTransferHandler(queryTransferHandler);
        browserPanel.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.AvailableTags.Desc"));
        // Loads the tree contents before the panel is shown.
        browserPanel.refresh();

        panel.add(browserPanel, "grow, push,wrap");

        return panel;
    }

    @Nonnull
    private JPanel getAggregationModesPanel() {

        JPanel panel = new JPanel(new MigLayout("ins 0, wrap 1"));

        // Holds every AggregationMode value; none are checked until setConfigObject applies a
        // config.
        aggMode = new CheckBoxList(AggregationMode.values());
        aggMode.setCellRenderer(new LocalizedEnumListCellRenderer("history.enums.AggregationMode"));

        panel.add(HeaderLabel.forKey("reporting.Data.TagCalcType.AggregationMode"));
        panel.add(new JScrollPane(aggMode), "gapleft 2px, grow, pushy");
        return panel;
    }

    @Nonnull
    private JPanel getRangePanel() {
        // The layout on this is a little odd. We need the combo box on the date range to be aligned with the top,
        // so starting off with a panel with what amounts to a 2 row layout. The bottom row being a 'hidden' config
        // panel. We then make that panel visible or not when the combo box changes value.
        // <combo box><hidden panel>
        JPanel panel = new JPanel(new MigLayout("ins 0, hidemode 3, wrap 1"));
        panel.add(HeaderLabel.forKey("reporting.Data.TagHist.DateRange"));

        rangeMode = new JComboBox(TagCalculationQueryConfig.RangeMode.values());
        rangeMode.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.DateRange.Desc"));

        panel.add(rangeMode, "gapleft 2px");

        // The quasi-panel entitled 'Historical Dates' contains several controls
        // so this panel contains those controls, laid out in a single-column MigLayout.
        startDateKey = new JTextField(15);
        startDateKey.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.HistPanel.StartDate.Desc"));
        // The validator wraps the text field, and the wrapper, not the bare field, is what goes
        // into the layout.
        final ValidatedTextField startDateValidator = new NonemptyValidatedTextField(startDateKey);

        endDateKey = new JTextField(15);
        endDateKey.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.HistPanel.EndDate.Desc"));
        final ValidatedTextField endDateValidator = new NonemptyValidatedTextField(endDateKey);

        // reportResource is passed into ParameterKeyPopup so the popoup panel can be populated.
        JideToolbarButton startDateKeyButton = new JideToolbarButton(VectorIcons.get("search"),
                BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        // The popup is not stored; it stays linked to the button it was given. A picked key such
        // as StartDate is written as {StartDate}.
        new ParameterKeyPopup(reportResource, startDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                startDateKey.setText("{" + key + "}");
            }
        };

        JideToolbarButton endDateKeyButton = new JideToolbarButton(VectorIcons.get("search"),
                BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new ParameterKeyPopup(reportResource, endDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                endDateKey.setText("{" + key + "}");
            }
        };

        // Start and end date rows, shown only when the range mode is Historical.
        final JPanel rangePanel = new JPanel(new MigLayout("ins 0, wrap 1"));
        rangePanel.add(HeaderLabel.forKey("reporting.Data.TagHist.HistPanel.StartDate"));
        // split 2 puts the text field and its key picker button on the same row.
        rangePanel.add(startDateValidator, "gapleft 2px,split 2");
        rangePanel.add(startDateKeyButton);

        rangePanel.add(HeaderLabel.forKey("reporting.Data.TagHist.HistPanel.EndDate"));
        rangePanel.add(endDateValidator, "gapleft 2px,split 2");
        rangePanel.add(endDateKeyButton);

        //// That was the first subpanel under the 'range' panel ////

        realtimeDuration = new JTextField(15);
        realtimeDuration.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.MostRecent.Desc"));
        final ValidatedTextField realtimeDurationValidator = new NonemptyValidatedTextField(realtimeDuration);

        // reportResource is passed into ParameterKeyPopup so the popoup panel can be populated.
        JideToolbarButton realtimeDurationKeyButton = new JideToolbarButton(VectorIcons.get("search"),
                BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new ParameterKeyPopup(reportResource, realtimeDurationKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                realtimeDuration.setText("{" + key + "}");
            }
        };

        durationUnits = new JComboBox();
        // Only these seven units are offered for the most-recent duration.
        final TimeUnits[] timeOptions = new TimeUnits[]{TimeUnits.SEC, TimeUnits.MIN, TimeUnits.HOUR, TimeUnits.DAY,
                TimeUnits.WEEK, TimeUnits.MONTH, TimeUnits.YEAR};
        durationUnits.setModel(new DefaultComboBoxModel<TimeUnits>(timeOptions));
        durationUnits.setRenderer(new LocalizedEnumListCellRenderer("enums.TimeUnits"));

        final JPanel durationPanel = new JPanel(new MigLayout("ins 0, wrap 1"));

        durationPanel.add(HeaderLabel.forKey("reporting.Data.TagHist.MostRecent"));
        durationPanel.add(realtimeDurationValidator, "gapleft 2px, split 2");
        durationPanel.add(realtimeDurationKeyButton);
        durationPanel.add(durationUnits, "gapleft 2px");
        // Starts hidden, so the date range subpanel shows until the range mode listener first
        // runs.
        durationPanel.setVisible(false);

        //// listen to changes in the range editor combo box ////

        rangeMode.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                TagCalculationQueryConfig.RangeMode mode = (TagCalculationQueryConfig.RangeMode)e.getItem();
                // The date subpanel shows only when Historical is the item being selected. For
                // example, when Historical is deselected, showRange is false and the duration
                // subpanel appears.
                boolean showRange = mode==  TagCalculationQueryConfig.RangeMode.Historical && e.getStateChange() == ItemEvent.SELECTED;
                rangePanel.setVisible(showRange);
                durationPanel.setVisible(!showRange);
                // Re-lays out the panel so the hidden subpanel gives up its space.
                revalidate();
            }
        });
        rangeMode.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.DateRange.Desc"));

        panel.add(rangePanel);

        panel.add(durationPanel);
        return panel;
    }

    private class NonemptyValidatedTextField extends ValidatedTextField {


        public NonemptyValidatedTextField(JTextField field) {
            super(field);
        }

        /**
         * Returns null when the text is valid; otherwise it returns the localized error message.
         * Text that is empty or only whitespace, such as "  ", is rejected.
         */
        protected String validate(String textValue) {
            if(StringUtils.isNotBlank(textValue)) {
                return null;
            }

            return BundleUtil.i18n("reporting.Data.TagHist.NotBlank");

        }
    }

    /**
     * Only allows data to be moved out through this drag source. It can't accept it.
     */
    private class QueryTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            // Refusing every import means nothing can be dropped onto the browser tree.
            return false;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {

            // With no tree selection, returning null cancels the drag before the browser's
            // qualified paths are read.
            TreePath[] paths = browserPanel.getBrowserTree().getSelectionPaths();
            if(paths == null || paths.length == 0) {
                return null;
            }

            List<QualifiedPath> qpaths = browserPanel.getSelectedPaths();
            // Also cancels when the selection yields no qualified paths.
            if(qpaths == null || qpaths.isEmpty()) {
                return null;
            }

            return new QualifiedPathTransferable(qpaths);
        }
    }

    public void setConfigObject(TagCalculationQueryConfig configObject) {
        // A null config leaves every widget as it is.
        if(configObject != null) {
            selectedPanel.setSelectedTags(configObject.getSelectedTags());
            // Setting the combo box fires the range mode listener when the item changes, which
            // updates which subpanel is visible.
            rangeMode.setSelectedItem(configObject.getRangeMode());
            startDateKey.setText(configObject.getStartDate());
            endDateKey.setText(configObject.getEndDate());
            realtimeDuration.setText(configObject.getMostRecent());
            durationUnits.setSelectedItem(configObject.getDurationUnits());
            // The config's aggregation modes are copied into a Vector, and matching entries in the
            // list are checked.
            aggMode.setSelectedObjects(new Vector(configObject.getAggregationModes()));
        }
    }

    @Override
    @Nonnull
    public QueryConfig getConfigObject() {
        // A new config is built on every call, so editing the returned object does not change the
        // panel.
        TagCalculationQueryConfig config = new TagCalculationQueryConfig();
        config.setSelectedTags(selectedPanel.getSelectedTags());
        config.setRangeMode((TagCalculationQueryConfig.RangeMode) rangeMode.getSelectedItem());
        // The date fields and the duration field are all saved whatever the range mode is, so
        // switching modes keeps the other mode's values.
        config.setStartDate(startDateKey.getText());
        config.setEndDate(endDateKey.getText());
        config.setMostRecent(realtimeDuration.getText());
        config.setDurationUnits((TimeUnits) durationUnits.getSelectedItem());

        // The checked values are copied into a list sized to match. The cast to Aggregate depends
        // on the list holding only AggregationMode values.
        Object[] selectedValues = aggMode.getCheckBoxListSelectedValues();
        List<Aggregate> aggregationModes = new ArrayList<Aggregate>(selectedValues.length);
        for(Object value : selectedValues) {
            aggregationModes.add((Aggregate) value);
        }
        config.setAggregationModes(aggregationModes);

        return config;
    }
}

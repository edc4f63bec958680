/*
 * Builds the report designer's editor for a tag history query and moves settings between a
 * TagHistQueryConfig and its Swing widgets. The constructor builds every component first and then
 * copies the given config into them. getConfigObject later reads the widgets back into a fresh
 * config. The top split holds a historical tag browser that acts as a drag source beside a
 * selected-tags panel. The bottom holds date range, sampling and advanced options. Listeners on
 * the range mode and sample mode combos swap or hide fields as the selection changes. The sample
 * limit checkbox and spinner exist from construction but are laid out only by createSidebarPanel.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ExpandCollapsePanel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.HistoricalTagTreeBrowserPanel;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.query.TagHistQueryConfig;
import com.garvozo.reporting.common.data.query.TagHistQueryConfig.RangeMode;
import com.garvozo.reporting.common.data.query.TagHistQueryConfig.ReturnMode;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractQueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.reporting.designer.workspace.data.queries.selectedtags.QualifiedPathTransferable;
import com.garvozo.reporting.designer.workspace.data.queries.selectedtags.SelectedTagsPanel;
import com.garvozo.reporting.designer.workspace.inspector.editors.ParameterKeyPopup;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances are made through FACTORY, since the constructor is protected.
 */
public class TagHistorianQueryConfigPanel extends QueryConfigPanel {
    
    /**
     * Handed to the historical tag browser when it is built.
     */
    DesignerContext context;
    /**
     * Passed to each ParameterKeyPopup so the key pickers can offer this report's parameter keys.
     */
    ReportResource reportResource;
    
    private HistoricalTagTreeBrowserPanel browserPanel;
    private SelectedTagsPanel selectedPanel;
    
    private JComboBox rangeMode; //Combobox with Historical Dates or most recent... date range
    private JPanel dateRangeOptionHolder; //Panel holding the date range mode option
    private JPanel historicalPanel; //Date range start date and end date components
    private JPanel realtimePanel; //Real time date range component
    /**
     * Kept as a field so updateSamplePanel can revalidate it after toggling visibility.
     */
    private JPanel samplePanel;
    private JTextField startDateKey;
    private JTextField endDateKey;
    private JComboBox durationUnits;
    private JTextField realtimeDuration;
    private JComboBox aggMode; //Aggregation combo
    private JComboBox sampleMode; //Sample size mode combo
    private JComboBox returnFormat; //Mode of returned dataset
    private JCheckBox preventInterpolation; //Checkbox to stop linear interpolation
    private JCheckBox ignoreBadData; //Checkbox to ignore bad quality data check
    private JCheckBox ignoreSce; //Checkbox to avoid validation
    private JTextField fixedSampleSize;//fixed sample size
    
    private JTextField intervalTime; //time amount for interval sampleMode
    private JComboBox intervalUnits; //time unit for interval mode
    
    /**
     * These wrappers, not the raw text fields, sit in the layout, so updateSamplePanel hides and
     * shows the wrappers.
     */
    private ValidatedTextField fixedSampleSizeValidator;
    private ValidatedTextField intervalTimeValidator;
    
    //Advance Options
    
    private final JSpinner limit = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 10));
    
    /**
     * One icon instance shared by every key picker button.
     */
    private final Icon searchIcon = VectorIcons.get("search");
    
    //Sample limit checkbox
    private final JCheckBox sampleLimitEnabled = new JCheckBox(BundleUtil.i18n("reporting.Data.Query.Limit"));
    
    //Add key buttons
    private JideToolbarButton fixedSampleKeyButton;
    /**
     * Held as fields, unlike the date range pickers, because updateSamplePanel hides them with
     * their mode's field.
     */
    private JideToolbarButton intervalTimeKeyButton;



    /**
     * createConfigPanel casts its QueryConfig argument, so passing anything but a
     * TagHistQueryConfig ends in a ClassCastException.
     */
    public static final AbstractQueryConfigFactory FACTORY =
            new AbstractQueryConfigFactory("com.ia.reporting.taghistorian-data-type", "reporting.Data.TagHistType", "tag_history") {
                
                @Override
                public QueryConfig newConfigObject() {
                    return new TagHistQueryConfig();
                }

                @Override
                public QueryConfigPanel createConfigPanel(DesignerContext context, ReportResource report, QueryConfig configObject) {
                    return new TagHistorianQueryConfigPanel(context, report, (TagHistQueryConfig)configObject);
                }
    };
    
    /**
     * initComponents must run before setConfigObject, which writes into the widgets it creates. A
     * null config leaves every widget at its default.
     */
    protected TagHistorianQueryConfigPanel(DesignerContext context, ReportResource reportResource, TagHistQueryConfig tagHistorianObject) {
        super(new BorderLayout());

        this.context = context;
        this.reportResource = reportResource;
        
        initComponents();
        setConfigObject(tagHistorianObject);
        
    }
    
    /**
     * Builds a vertical split: the tag browser and selected tags on top, and the date range,
     * sample and advanced rows stacked below.
     */
    private void initComponents() {
        JideSplitPane topPanel = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        topPanel.add(getBrowserPanel());
        selectedPanel = new SelectedTagsPanel();
        topPanel.add(selectedPanel);
        topPanel.setShowGripper(true);
        
        JPanel bottomPanel = new JPanel(new MigLayout("ins 0"));
        // samplePanel is stored before it is added because updateSamplePanel revalidates that
        // field.
        samplePanel = getSamplePanel();
        bottomPanel.add(getDateRangePanel(), "wrap");
        bottomPanel.add(samplePanel, "wrap");
        bottomPanel.add(getAdvancedPanel());
        
        JideSplitPane panel = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        panel.add(topPanel);
        panel.add(bottomPanel);
        panel.setShowGripper(true);
        
        add(panel);
    }
    
    /**
     * Also sets the browserPanel field, which the drag handler and dispose both read.
     */
    @Nonnull
    private JPanel getBrowserPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0"));
        
        JLabel lblAvailableHistoricalTags = HeaderLabel.forKey("reporting.Data.TagHist.AvailableTags");
        panel.add(lblAvailableHistoricalTags, "ax left, wrap");
        
        browserPanel = new HistoricalTagTreeBrowserPanel(context, new MigLayout("insets 0 4 0 0"));
        
        //Transfer handler so selected tags can be dragged out of the browser tree
        browserPanel.getBrowserTree().setTransferHandler(new TransferHandler() {
            // Returning false means the tree accepts no drops; it serves only as a drag source.
            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                return false;
            }

            @Override
            public int getSourceActions(JComponent c) {
                return DnDConstants.ACTION_COPY_OR_MOVE;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // A null Transferable tells Swing there is nothing to drag, so an empty tree
                // selection cancels the drag here.
                TreePath[] paths = browserPanel.getBrowserTree().getSelectionPaths();
                if (paths == null || paths.length == 0) return null;
                
                // Checked on its own because the qualified path list can be null or empty even
                // when tree rows are selected.
                List<QualifiedPath> qpaths = browserPanel.getSelectedPaths();
                if(qpaths == null || qpaths.isEmpty())
                    return null;
                
                return new QualifiedPathTransferable(qpaths);
                
            }
        });
        
        browserPanel.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.AvailableTags.Desc"));
        // Loads the tree contents before the panel is shown.
        browserPanel.refresh();
        panel.add(browserPanel, "grow, push,wrap");
        
        return panel;
    }
    
    /**
     * Builds the range mode combo and two alternative option panels. Only one of them sits in
     * dateRangeOptionHolder at a time, and the combo's listener swaps them.
     */
    @Nonnull
    private JPanel getDateRangePanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0"));
        
        JPanel dateRangeModeHolder = new JPanel(new MigLayout("ins 0"));
        dateRangeOptionHolder = new JPanel(new MigLayout("ins 0"));
        
        dateRangeModeHolder.add(HeaderLabel.forKey("reporting.Data.TagHist.DateRange"), "wrap");
        
        //Create historical panel
        rangeMode = new JComboBox<TagHistQueryConfig.RangeMode>(TagHistQueryConfig.RangeMode.values());
        rangeMode.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.DateRange.Desc"));
        dateRangeModeHolder.add(this.rangeMode, "gapleft 2px");
        
        startDateKey = new JTextField(15);
        startDateKey.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.HistPanel.StartDate.Desc"));
        // The validator wraps startDateKey and goes into the layout, while the raw field is still
        // what gets read and written.
        ValidatedTextField startDateValidator = new NonemptyValidatedTextField(startDateKey);
        endDateKey = new JTextField(15);
        endDateKey.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.HistPanel.EndDate.Desc"));
        ValidatedTextField endDateValidator = new NonemptyValidatedTextField(endDateKey);
        historicalPanel = new JPanel(new MigLayout("ins 0"));
        historicalPanel.add(HeaderLabel.forKey("reporting.Data.TagHist.HistPanel.StartDate"), "spanx 2");
        historicalPanel.add(HeaderLabel.forKey("reporting.Data.TagHist.HistPanel.EndDate"), "spanx 2, wrap");
        
        historicalPanel.add(startDateValidator, "gapleft 2px");
        JideToolbarButton startDateKeyButton = new JideToolbarButton(searchIcon,
            BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        // Only the button is passed in, and the popup instance is not kept. On selection it writes
        // the key in braces, so picking a key named StartDate sets the field to {StartDate}.
        new ParameterKeyPopup(reportResource, startDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                startDateKey.setText("{" + key + "}");
            }
        };
        JideToolbarButton endDateKeyButton = new JideToolbarButton(searchIcon,
            BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new ParameterKeyPopup(reportResource, endDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                endDateKey.setText("{" + key + "}");
            }
        };
        // MigLayout fills cells in add order, so the start picker button follows the start field
        // and the end field follows on the same row.
        historicalPanel.add(startDateKeyButton);
        
        historicalPanel.add(endDateValidator, "gapleft 2px");
        historicalPanel.add(endDateKeyButton);
        
        
        realtimePanel = new JPanel(new MigLayout("ins 0"));
        
        realtimeDuration = new JTextField(15);
        realtimeDuration.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.MostRecent.Desc"));
        ValidatedTextField realtimeDurationValidator = new NonemptyValidatedTextField(realtimeDuration);
        
        JideToolbarButton realtimeDurationKeyButton = new JideToolbarButton(searchIcon,
            BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new ParameterKeyPopup(reportResource, realtimeDurationKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                realtimeDuration.setText("{" + key + "}");
            }
        };
        
        // Raw JComboBox; getConfigObject casts its selection to TimeUnits, which holds because the
        // model below contains only TimeUnits.
        durationUnits = new JComboBox();
        
        //Combo for time units
        TimeUnits[] timeOptions = {TimeUnits.SEC, TimeUnits.MIN, TimeUnits.HOUR, TimeUnits.DAY, TimeUnits.WEEK, TimeUnits.MONTH, TimeUnits.YEAR};
        // Offers seven units, from seconds up to years.
        durationUnits.setModel(new DefaultComboBoxModel<TimeUnits>(timeOptions));
        durationUnits.setRenderer(new LocalizedEnumListCellRenderer("enums.TimeUnits"));
        
        realtimePanel.add(HeaderLabel.forKey("reporting.Data.TagHist.MostRecent"), "wrap");
        realtimePanel.add(realtimeDurationValidator, "gapleft 2px");
        realtimePanel.add(realtimeDurationKeyButton);
        realtimePanel.add(durationUnits);
        
        
        //Show the historical date range options first
        dateRangeOptionHolder.add(historicalPanel);
        
        // Historical shows historicalPanel, and any other mode shows realtimePanel;
        // historicalPanel is shown first to match the combo's initial item.
        this.rangeMode.addItemListener(
            new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Swing fires DESELECTED for the old item and SELECTED for the new one, so h
                    // is true only for the SELECTED event of Historical. Moving from Historical to
                    // another mode, both events give false and show realtimePanel. Moving back,
                    // the DESELECTED event does nothing and the SELECTED event swaps.
                    RangeMode mode = (RangeMode) e.getItem();
                    boolean h = mode == RangeMode.Historical && e.getStateChange() == ItemEvent.SELECTED;
                    JComponent add = h ? historicalPanel : realtimePanel;
                    JComponent remove = h ? realtimePanel : historicalPanel;
                    // The parent checks make repeated events harmless, so a panel is never added
                    // twice or removed when absent.
                    if (remove.getParent() == dateRangeOptionHolder)
                        dateRangeOptionHolder.remove(remove);
                    if (add.getParent() != dateRangeOptionHolder)
                        dateRangeOptionHolder.add(add);
                    // Children changed after display, so layout and painting must be redone by
                    // hand.
                    dateRangeOptionHolder.revalidate();
                    dateRangeOptionHolder.repaint();
                }
            }
        );        
        
        rangeMode.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.DateRange.Desc"));
        
        panel.add(dateRangeModeHolder);
        panel.add(dateRangeOptionHolder, "gapleft 15px");
        return panel;
    }
    
    /**
     * Builds the aggregation, return format and sample size combos and the fields for fixed and
     * interval sampling. hidemode 3 lets invisible components take no space, so hidden fields
     * collapse out of the row.
     */
    @Nonnull
    private JPanel getSamplePanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0, hidemode 3"));
        
        aggMode = new JComboBox<AggregationMode>(AggregationMode.values());
        aggMode.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.AggregationMode.Desc"));
        // The renderer is created here so the per-mode tooltips built below can be handed to it.
        ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer("history.enums.AggregationMode");
        aggMode.setRenderer(renderer);
        
        //Add Tool tips for the combo box items
        List<String> tooltips = new ArrayList<String>(AggregationMode.values().length);
        // Tooltips are built in AggregationMode.values() order, which is also the combo's model
        // order, so list index i maps to tooltip i. A mode named X uses key
        // reporting.Data.TagHist.X.Desc.
        for (AggregationMode mode: AggregationMode.values())
            tooltips.add(BundleUtil.i18n("reporting.Data.TagHist." + mode + ".Desc"));
        
        // The renderer gets its own copy rather than the local list.
        renderer.setTooltips(new ArrayList<String>(tooltips));
        
        sampleMode = new JComboBox<ReturnMode>(ReturnMode.values());
        sampleMode.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.SampleSize.Desc"));
        
        returnFormat = new JComboBox<ReturnFormat>(ReturnFormat.values()); 
        returnFormat.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.ReturnFormat.Desc"));
        
        //Fixed Sample size Components
        fixedSampleSize = new JTextField(10);
        fixedSampleSizeValidator = new NonemptyValidatedTextField(fixedSampleSize);
        
        intervalTime = new JTextField(10); //Textfield for amount of time
        intervalTimeValidator = new NonemptyValidatedTextField(intervalTime); //Validator for interval time field
        intervalUnits = new JComboBox(); //Combo box for time units
        // Interval sampling allows only seconds, minutes and hours.
        TimeUnits[] timeOptions = {TimeUnits.SEC, TimeUnits.MIN, TimeUnits.HOUR}; //Create time units
        intervalUnits.setModel(new DefaultComboBoxModel<TimeUnits>(timeOptions));
        intervalUnits.setRenderer(new LocalizedEnumListCellRenderer("enums.TimeUnits"));
        
        //Key buttons
        fixedSampleKeyButton = new JideToolbarButton(searchIcon,
            BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new ParameterKeyPopup(reportResource, fixedSampleKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                fixedSampleSize.setText("{" + key + "}");
            }
        };
        
        intervalTimeKeyButton = new JideToolbarButton(searchIcon,
            BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new ParameterKeyPopup(reportResource, intervalTimeKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                intervalTime.setText("{" + key + "}");
            }
        };
        
        panel.add(HeaderLabel.forKey("reporting.Data.TagHist.AggregationMode"));
        panel.add(HeaderLabel.forKey("reporting.Data.TagHist.ReturnFormat"), "gapleft 15px");
        panel.add(HeaderLabel.forKey("reporting.Data.TagHist.SampleSize"), "gapleft 15px, wrap");
        
        panel.add(aggMode, "gapleft 2px");
        panel.add(returnFormat, "gapleft 17px");
        panel.add(sampleMode, "gapleft 17px");
        panel.add(fixedSampleSizeValidator);
        panel.add(fixedSampleKeyButton);
        panel.add(intervalTimeValidator);
        panel.add(intervalTimeKeyButton);
        panel.add(intervalUnits);
        // Runs for both the deselect and the select event, but updateSamplePanel reads the current
        // selection, so both calls give the same result.
        sampleMode.addItemListener(
            new ItemListener() {
                
                @Override
                public void itemStateChanged(ItemEvent e) {
                    updateSamplePanel();
                }
            }
        );
        
        return panel;
    }
    
    /**
     * The returned component is the ExpandCollapsePanel wrapper, not the inner checkbox panel.
     */
    @Nonnull
    private JPanel getAdvancedPanel() {
        JPanel panel = new JPanel(new MigLayout("ins 0"));
        
        ignoreBadData = new JCheckBox(BundleUtil.i18n("reporting.Data.TagHist.IgnoreBad"));
        ignoreBadData.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.IgnoreBad.Desc"));
        preventInterpolation = new JCheckBox(BundleUtil.i18n("reporting.Data.TagHist.PreventInterpolation"));
        preventInterpolation.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.PreventInterpolation.Desc"));
        ignoreSce = new JCheckBox(BundleUtil.i18n("reporting.Data.TagHist.AvoidValidation"));
        ignoreSce.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.AvoidValidation.Desc"));
        
        panel.add(ignoreBadData, "gapleft 2px");
        panel.add(preventInterpolation);
        panel.add(ignoreSce);
        
        ExpandCollapsePanel advancedExpander = new ExpandCollapsePanel(panel, BundleUtil.i18n("reporting.Data.TagHist.Advanced"));
        advancedExpander.setToolTipText(BundleUtil.i18n("reporting.Data.TagHist.Advanced.Desc"));
        return advancedExpander;
    }
    
    //Updates the panel to show the correct sample mode
    private void updateSamplePanel() {
        // Fixed shows the sample size field and its picker, and Interval shows the time field, its
        // picker and its units; any other mode hides all five.
        ReturnMode mode = (ReturnMode) sampleMode.getSelectedItem();
        fixedSampleSizeValidator.setVisible(mode == ReturnMode.Fixed);
        fixedSampleKeyButton.setVisible(mode == ReturnMode.Fixed);
        intervalTimeValidator.setVisible(mode == ReturnMode.Interval);
        intervalUnits.setVisible(mode == ReturnMode.Interval);
        intervalTimeKeyButton.setVisible(mode == ReturnMode.Interval);
        // Only samplePanel is revalidated, because only its children change visibility.
        samplePanel.revalidate();
    }
    
    /**
     * With a null config nothing is copied, and only the revalidate at the end runs.
     */
    private void setConfigObject(TagHistQueryConfig tagHistConfig) {
        if (tagHistConfig != null) {
            
            //Set the states of components
            selectedPanel.setSelectedTags(tagHistConfig.getSelectedTags());
            // If this differs from the current selection, the range mode listener fires and swaps
            // the option panel.
            rangeMode.setSelectedItem(tagHistConfig.getRangeMode());
            startDateKey.setText(tagHistConfig.getStartDate());
            endDateKey.setText(tagHistConfig.getEndDate());
            realtimeDuration.setText(tagHistConfig.getMostRecent());
            durationUnits.setSelectedItem(tagHistConfig.getDurationUnits());
            aggMode.setSelectedItem(tagHistConfig.getAggregationMode());
            // When the stored mode equals the current selection no item event fires, which is why
            // updateSamplePanel is also called explicitly below.
            sampleMode.setSelectedItem(tagHistConfig.getReturnMode());
            returnFormat.setSelectedItem(tagHistConfig.getReturnFormat());
            preventInterpolation.setSelected(tagHistConfig.isPreventInterpolation());
            ignoreBadData.setSelected(tagHistConfig.isIgnoreBadQuality());
            ignoreSce.setSelected(tagHistConfig.isAvoidValidation());
            fixedSampleSize.setText(tagHistConfig.getFixedSampleSize());
            intervalTime.setText(tagHistConfig.getIntervalTime());
            intervalUnits.setSelectedItem(tagHistConfig.getIntervalUnits());
            
            //Advanced options
            sampleLimitEnabled.setSelected(tagHistConfig.isUseSampleLimit());
            // SpinnerNumberModel rejects a null or non-Number value with IllegalArgumentException.
            limit.setValue(tagHistConfig.getSampleLimit());
            
            //Update the sample mode panel
            updateSamplePanel();
            
        }
        
        // Runs even when no config was given.
        revalidate();
    }

    /**
     * Builds a new config on each call and copies every widget whatever the current modes. Text in
     * hidden fields, such as the interval time while Fixed is selected, is still saved.
     */
    @Override
    public QueryConfig getConfigObject() {
        TagHistQueryConfig tagHistConfig = new TagHistQueryConfig();
        
        //Add states to config
        tagHistConfig.setSelectedTags(selectedPanel.getSelectedTags());
        tagHistConfig.setRangeMode((RangeMode)rangeMode.getSelectedItem());
        tagHistConfig.setStartDate(startDateKey.getText());
        tagHistConfig.setEndDate(endDateKey.getText());
        tagHistConfig.setMostRecent(realtimeDuration.getText());
        tagHistConfig.setDurationUnits((TimeUnits)durationUnits.getSelectedItem());
        tagHistConfig.setAggregationMode((AggregationMode)aggMode.getSelectedItem());
        tagHistConfig.setReturnMode((ReturnMode)sampleMode.getSelectedItem());
        tagHistConfig.setReturnFormat((ReturnFormat)returnFormat.getSelectedItem());
        tagHistConfig.setPreventInterpolation(preventInterpolation.isSelected());
        tagHistConfig.setIgnoreBadQuality(ignoreBadData.isSelected());
        tagHistConfig.setAvoidValidation(ignoreSce.isSelected());
        
        // The cast holds because the spinner model was built with int arguments, so its values are
        // Integer.
        tagHistConfig.setSampleLimit((Integer)limit.getValue());
        tagHistConfig.setUseSampleLimit(sampleLimitEnabled.isSelected());
        
        
        tagHistConfig.setFixedSampleSize(fixedSampleSize.getText());
        tagHistConfig.setIntervalTime(intervalTime.getText());
        tagHistConfig.setIntervalUnits((TimeUnits)intervalUnits.getSelectedItem());
        
        return tagHistConfig;
    }

    /**
     * Each call builds a new sidebar around the same checkbox and spinner. AWT's add moves a
     * component out of its previous parent, so only the latest sidebar shows them.
     */
    @Override
    public Optional<JPanel> createSidebarPanel() {
        sampleLimitEnabled.setFont(HeaderLabel.FONT);
        sampleLimitEnabled.setHorizontalTextPosition(SwingConstants.LEFT);
        sampleLimitEnabled.setMargin(new Insets(0, 0, 0, 0));
        
        JPanel sidebar = new JPanel(new MigLayout("ins 0"));
        sidebar.add(sampleLimitEnabled, "pad 0 -2 0 0, wrap 0");
        sidebar.add(limit, "gapleft 2px");
        
        EnablerItemListener.install(sampleLimitEnabled, false, limit);
        return Optional.of(sidebar);
        
    }
  
    
    /**
     * Both panels are set during initComponents, so the null checks matter only if construction
     * failed partway. They are disposed before the superclass.
     */
    @Override
    public void dispose() {
        if(browserPanel != null)
            browserPanel.dispose();
        if(selectedPanel != null)
            selectedPanel.dispose();
        super.dispose();
    }
    
    /**
     * Sets a tooltip on the whole JList as each row is rendered. Hovering a row renders it, so the
     * list then shows that row's tooltip.
     */
    private class ComboboxToolTipRenderer extends LocalizedEnumListCellRenderer {
        List<String> tooltips;
        
        public ComboboxToolTipRenderer(String propPath) {
            super(propPath);
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
            JComponent comp = (JComponent)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            // Index -1 is the combo's closed display cell, which has no entry in tooltips. Rows
            // are looked up by index, so the list must follow the combo model's order.
            if(-1 < index && null != value && null != tooltips){
                list.setToolTipText(tooltips.get(index));
            }
            return comp;
        }
        
        /**
         * Stores the given list as is; it is read on every render.
         */
        public void setTooltips(List<String> tooltips){
            this.tooltips = tooltips;
        }
    }
    
    /**
     * Marks a wrapped text field invalid when it is blank.
     */
    private class NonemptyValidatedTextField extends ValidatedTextField{
        public NonemptyValidatedTextField(JTextField field){
            super(field);
        }
        
        /**
         * Returns null for an accepted value and a localized message otherwise.
         * StringUtils.isNotBlank rejects null, "" and whitespace-only text such as "   ".
         */
        protected String validate(String textValue){
            if(StringUtils.isNotBlank(textValue)){
                return null;
            }else{
                return BundleUtil.i18n("reporting.Data.TagHist.NotBlank");
            }
        }
    }
}

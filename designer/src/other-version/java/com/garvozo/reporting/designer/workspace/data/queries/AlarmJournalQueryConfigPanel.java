/*
 * Builds the designer panel for an alarm-journal query. The main form holds start and end dates,
 * event-type checkboxes, four text filters and a priority range, and a separate sidebar holds the
 * journal-name dropdown. FACTORY creates blank AlarmJournalQueryConfig objects and wraps an
 * existing one in this panel. The constructor builds every widget and then loads the config into
 * them; getConfigObject reads the widgets back into a fresh config on each call, so the panel
 * keeps its state only in its widgets. Each date and filter field gets a search button whose popup
 * inserts a report parameter key in braces.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.query.AlarmJournalQueryConfig;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractQueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.reporting.designer.workspace.inspector.editors.ParameterKeyPopup;

import java.io.Serializable;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AlarmJournalQueryConfigPanel extends QueryConfigPanel {
    DesignerContext context;
    ReportResource reportResource;

    /**
     * Built at field initialization, so it exists before setConfigObject and createSidebarPanel
     * use it. It is shown only in the sidebar, never in the main form.
     */
    AlarmJournalProfileOptionDropdown journalDropdown = new AlarmJournalProfileOptionDropdown(true);

    JTextField startDate;
    JTextField endDate;
    JCheckBox systemEventsCheckBox;
    JCheckBox activeEventsCheckBox;
    JCheckBox clearedEventsCheckBox;
    JCheckBox acknowledgementEventsCheckBox;
    JTextField sourceFilter;
    JTextField providerFilter;
    JTextField displayPathFilter;
    JTextField searchFilter;
    JComboBox minPriorityComboBox;
    JComboBox maxPriorityComboBox;
    JCheckBox useQueryStatus;

    /**
     * Registers this query type. newConfigObject yields an empty config, and createConfigPanel
     * casts the given QueryConfig to AlarmJournalQueryConfig, so passing any other config type
     * throws ClassCastException.
     */
    public static final AbstractQueryConfigFactory FACTORY = new AbstractQueryConfigFactory("com.ia.reporting.alarmjournal-data-type",
                                                                                            "reporting.Data.AlarmJournalType",
                                                                                            "alarm_journal") {
        @Override
        public QueryConfig newConfigObject() {
            return new AlarmJournalQueryConfig();
        }

        @Override
        public QueryConfigPanel createConfigPanel(DesignerContext context, ReportResource report,
                                                  QueryConfig configObject) {

            return new AlarmJournalQueryConfigPanel(context, report, (AlarmJournalQueryConfig) configObject);
        }
    };

    public AlarmJournalQueryConfigPanel(DesignerContext context, ReportResource reportResource,
                                        AlarmJournalQueryConfig configObject) {
        super(new MigLayout());
        this.context = context;
        this.reportResource = reportResource;

        // Order matters: setConfigObject writes into the fields that initComponents creates, so
        // swapping these two calls would reach null fields.
        initComponents();
        setConfigObject(configObject);
    }

    private void initComponents() {

        // The column counts 15 and 20 set preferred widths only; they do not limit the length of
        // the text.
        startDate = new JTextField(15);
        startDate.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.StartDate.Desc"));
        endDate = new JTextField(15);
        endDate.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.EndDate.Desc"));

        sourceFilter = new JTextField(20);
        sourceFilter.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.SourceFilter.Desc"));
        providerFilter = new JTextField(20);
        providerFilter.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.ProviderFilter.Desc"));
        displayPathFilter = new JTextField(20);
        displayPathFilter.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.DisplayPathFilter.Desc"));
        searchFilter = new JTextField(20);
        searchFilter.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.SearchFilter.Desc"));

        systemEventsCheckBox = new JCheckBox(BundleUtil.i18n("reporting.Data.AlarmJournal.SystemEvents"));
        systemEventsCheckBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.SystemEvents.Desc"));
        activeEventsCheckBox = new JCheckBox(BundleUtil.i18n("reporting.Data.AlarmJournal.ActiveEvents"));
        activeEventsCheckBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.ActiveEvents.Desc"));
        clearedEventsCheckBox = new JCheckBox(BundleUtil.i18n("reporting.Data.AlarmJournal.ClearedEvents"));
        clearedEventsCheckBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.ClearedEvents.Desc"));
        acknowledgementEventsCheckBox = new JCheckBox(BundleUtil.i18n("reporting.Data.AlarmJournal.AckEvents"));
        acknowledgementEventsCheckBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.AckEvents.Desc"));

        // Both priority combos list every AlarmPriority value in declaration order. They are raw
        // JComboBox instances, so getConfigObject casts the selection back.
        minPriorityComboBox = new JComboBox(AlarmPriority.values());
        minPriorityComboBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.MinPriority.Desc"));
        maxPriorityComboBox = new JComboBox(AlarmPriority.values());
        maxPriorityComboBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.MaxPriority.Desc"));

        // Created here but laid out in the include-events panel, next to the event checkboxes.
        useQueryStatus = new JCheckBox(BundleUtil.i18n("reporting.Data.AlarmJournal.UseStatus"));
        useQueryStatus.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.UseStatus.Desc"));

        // The wrap constraint gives each sub-panel its own row of the outer MigLayout. The journal
        // dropdown is absent here because createSidebarPanel places it separately.
        add(createJournalPanel(), "wrap");
        add(createIncludeEventsPanel(), "wrap");
        add(createFiltersPanel(), "wrap");
        add(createPriorityPanel(), "wrap");

    }

    private JPanel createJournalPanel() {

        JPanel panel = new JPanel(new MigLayout("ins 0"));

        // The validators wrap the date fields and are what get added to the panel. Blank dates are
        // flagged but are still saved by getConfigObject.
        ValidatedTextField startDateValidator = new NonemptyValidatedTextField(startDate);
        ValidatedTextField endDateValidator = new NonemptyValidatedTextField(endDate);

        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.StartDate"));
        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.EndDate"), "wrap");

        // split 2 puts the validated field and its search button in one cell, so each date column
        // holds a field plus a button.
        panel.add(startDateValidator, "split 2, gapleft 2px");

        JideToolbarButton startDateKeyButton = getJideSearchButton();
        // Picking a key replaces the field's whole text with the key in braces; for example, key
        // StartDate yields {StartDate}. The popup object itself is not stored.
        new ParameterKeyPopup(reportResource, startDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                startDate.setText("{" + key + "}");
            }
        };

        panel.add(startDateKeyButton);

        panel.add(endDateValidator, "split 2, gapleft 2px");

        // Built inline with the same icon and tooltip that getJideSearchButton produces.
        JideToolbarButton endDateKeyButton = new JideToolbarButton(VectorIcons.get("search"),
                                                                    BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));

        new ParameterKeyPopup(reportResource, endDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                endDate.setText("{" + key + "}");
            }
        };

        panel.add(endDateKeyButton, "wrap");

        return panel;
    }

    private JPanel createIncludeEventsPanel() {

        JPanel panel = new JPanel(new MigLayout("ins 0"));

        // The header takes its own row. The checkboxes then form two rows, and the second row also
        // carries the query-status option.
        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.IncludeEvents"), "wrap");
        panel.add(systemEventsCheckBox);
        panel.add(activeEventsCheckBox, "wrap");

        panel.add(clearedEventsCheckBox);
        panel.add(acknowledgementEventsCheckBox);
        panel.add(useQueryStatus, "wrap");

        return panel;
    }

    /**
     * The buttons and popups are built before the panel, and each filter field gets its own
     * button, so a picked key lands only in that field.
     */
    private JPanel createFiltersPanel() {

        JideToolbarButton sourceFilterButton = getJideSearchButton();
        new ParameterKeyPopup(reportResource, sourceFilterButton) {
            @Override
            protected void onKeySelected(String key) {
                sourceFilter.setText("{" + key + "}");
            }
        };

        JideToolbarButton providerFilterButton = getJideSearchButton();
        new ParameterKeyPopup(reportResource, providerFilterButton) {
            @Override
            protected void onKeySelected(String key) {
                providerFilter.setText("{" + key + "}");
            }
        };

        JideToolbarButton displayPathButton = getJideSearchButton();
        new ParameterKeyPopup(reportResource, displayPathButton) {
            @Override
            protected void onKeySelected(String key) {
                displayPathFilter.setText("{" + key + "}");
            }
        };
        JideToolbarButton searchFilterButton = getJideSearchButton();
        new ParameterKeyPopup(reportResource, searchFilterButton) {
            @Override
            protected void onKeySelected(String key) {
                searchFilter.setText("{" + key + "}");
            }
        };

        // gapx 1 keeps each field close to its button. The headers span two columns so each sits
        // over a field and its button.
        JPanel panel = new JPanel(new MigLayout("ins 0, gapx 1"));

        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.SourceFilter"), "spanx 2");
        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.ProviderFilter"), "gapleft 10px, spanx 2, wrap");

        panel.add(sourceFilter, "gapleft 2px");
        panel.add(sourceFilterButton);
        // The 12px gap separates the left field-and-button pair from the right one; the header
        // above uses 10px.
        panel.add(providerFilter, "gapleft 12px");
        panel.add(providerFilterButton, "wrap");

        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.DisplayPathFilter"), "spanx 2");
        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.SearchFilter"), "gapleft 10px, spanx 2, wrap");

        panel.add(displayPathFilter, "gapleft 2px");
        panel.add(displayPathButton);
        panel.add(searchFilter, "gapleft 12px");
        panel.add(searchFilterButton);

        return panel;

    }

    private JPanel createPriorityPanel() {

        JPanel panel = new JPanel(new MigLayout("ins 0"));

        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.MinPriority"));
        panel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.MaxPriority"), "wrap");

        panel.add(minPriorityComboBox);
        panel.add(maxPriorityComboBox);

        return panel;
    }

    /**
     * Loads every stored value into its widget, including the journal name string as the
     * dropdown's selected item. Ends with revalidate so the layout reflects the new contents.
     */
    private void setConfigObject(AlarmJournalQueryConfig config) {
        journalDropdown.setSelectedItem(config.getJournalName());
        startDate.setText(config.getStartDate());
        endDate.setText(config.getEndDate());
        systemEventsCheckBox.setSelected(config.isSystemEvents());
        activeEventsCheckBox.setSelected(config.isActiveEvents());
        clearedEventsCheckBox.setSelected(config.isClearedEvents());
        acknowledgementEventsCheckBox.setSelected(config.isAcknowledgementEvents());
        sourceFilter.setText(config.getSourceFilter());
        providerFilter.setText(config.getProviderFilter());
        displayPathFilter.setText(config.getDisplayPathFilter());
        searchFilter.setText(config.getSearchFilter());
        // The stored AlarmPriority is passed directly, because the combo items are AlarmPriority
        // values.
        minPriorityComboBox.setSelectedItem(config.getMinPriority());
        maxPriorityComboBox.setSelectedItem(config.getMaxPriority());
        useQueryStatus.setSelected(config.isQueryStatus());
        revalidate();
    }

    @Override
    public QueryConfig getConfigObject() {
        // Builds a new config on each call, so later edits do not change configs already returned.
        AlarmJournalQueryConfig config = new AlarmJournalQueryConfig();
        config.setJournalName(journalDropdown.getSelectedItem());
        config.setStartDate(startDate.getText());
        config.setEndDate(endDate.getText());
        config.setSystemEvents(systemEventsCheckBox.isSelected());
        config.setActiveEvents(activeEventsCheckBox.isSelected());
        config.setClearedEvents(clearedEventsCheckBox.isSelected());
        config.setAcknowledgementEvents(acknowledgementEventsCheckBox.isSelected());
        config.setSourceFilter(sourceFilter.getText());
        config.setProviderFilter(providerFilter.getText());
        config.setDisplayPathFilter(displayPathFilter.getText());
        config.setSearchFilter(searchFilter.getText());
        // The casts are needed because the combos are raw; their items are AlarmPriority values.
        config.setMinPriority((AlarmPriority) minPriorityComboBox.getSelectedItem());
        config.setMaxPriority((AlarmPriority) maxPriorityComboBox.getSelectedItem());
        config.setQueryStatus(useQueryStatus.isSelected());

        return config;
    }

    /**
     * Puts the journal dropdown in its own sidebar panel. wrap 0 and wrap u set the gaps after the
     * header and after the dropdown, and pushx with growx let the dropdown fill the sidebar's
     * width.
     */
    @Override
    public Optional<JPanel> createSidebarPanel() {
        JPanel sidebar = new JPanel(new MigLayout("ins 0"));

        sidebar.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.JournalName"), "wrap 0");
        journalDropdown.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.JournalName.Desc"));
        sidebar.add(journalDropdown, "gapleft 2px, pushx, growx, wrap u");

        return Optional.of(sidebar);
    }

    private JideToolbarButton getJideSearchButton() {
        return new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
    }

    /**
     * Rejects null, empty or whitespace-only text with the localized not-blank message. Any other
     * text passes; the date format is not checked.
     */
    private class NonemptyValidatedTextField extends ValidatedTextField {
        /**
         * Create a new {@code ValidatedTextField} wrapping the supplied text field.
         *
         * @param editor a {@code JTextField} subclass.
         */
        public NonemptyValidatedTextField(JTextField editor) {
            super(editor);
        }

        @Override
        protected String validate(String textValue) {
            if (StringUtils.isNotBlank(textValue))
                return null;

            return BundleUtil.i18n("reporting.Data.TagHist.NotBlank");
        }
    }

    private class AlarmJournalProfileOptionDropdown extends AbstractProfileOptionDropdown {

        public AlarmJournalProfileOptionDropdown(boolean initialize) {
            super(initialize);
        }

        @Override
        protected List<String> getOptions() throws Exception {
            // Asks the connected gateway for the alarm journal names, passing no arguments, and
            // casts the result to a string list. Any failure propagates as the declared Exception
            // to AbstractProfileOptionDropdown.
            return (List<String>)GatewayConnectionManager.getInstance()
                                                .getGatewayInterface()
                                                .invoke("Alarming.getAlarmJournals",
                                                        new Serializable[0]);
        }
    }
}

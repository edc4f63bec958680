/*
 * Builds and runs the designer's editor for an alarm journal data query, which maps an
 * AlarmJournalQueryConfig to Swing widgets and back. The constructor creates every widget in
 * initComponents and lays them out as four stacked sub-panels. It then copies the incoming config
 * into them through setConfigObject, and getConfigObject later reads the widgets into a brand-new
 * config. The journal dropdown is not part of the main layout; it only appears in the sidebar
 * built by createSidebarPanel, and it fills its list from the gateway's alarming RPC. Date and
 * filter fields each get a key-picker button whose popup replaces the field's text with the chosen
 * key in braces, so the key StartDate becomes {StartDate}.
 */
package com.garvozo.reporting.designer.workspace.data.queries;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.rpc.impl.AlarmingRpc;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.data.query.AlarmJournalQueryConfig;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.AbstractQueryConfigFactory;
import com.garvozo.reporting.designer.api.QueryConfigPanel;
import com.garvozo.reporting.designer.workspace.inspector.editors.ParameterKeyPopup;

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
     * Read by both setConfigObject and getConfigObject even though only createSidebarPanel places
     * it on screen, so its selection round-trips whether or not the sidebar is shown.
     */
    AlarmJournalProfileOptionDropdown journalDropdown;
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

    public AlarmJournalQueryConfigPanel(DesignerContext context, ReportResource reportResource, AlarmJournalQueryConfig configObject) {
        super(new MigLayout());
        this.context = context;
        this.reportResource = reportResource;
        // Must exist before setConfigObject runs in the next lines, because that method sets its
        // selected journal name.
        this.journalDropdown = new AlarmJournalProfileOptionDropdown(true);

        // Order matters: initComponents assigns every widget field, and setConfigObject would hit
        // null fields if it ran first.
        initComponents();
        setConfigObject(configObject);
    }

    private void initComponents() {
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

        // Both combo boxes hold the AlarmPriority constants, which is what lets getConfigObject
        // cast the selected item back to AlarmPriority; with an array model the first constant
        // starts out selected.
        minPriorityComboBox = new JComboBox<>(AlarmPriority.values());
        minPriorityComboBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.MinPriority.Desc"));

        maxPriorityComboBox = new JComboBox<>(AlarmPriority.values());
        maxPriorityComboBox.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.MaxPriority.Desc"));

        useQueryStatus = new JCheckBox(BundleUtil.i18n("reporting.Data.AlarmJournal.UseStatus"));
        useQueryStatus.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.UseStatus.Desc"));

        // Each sub-panel ends its own row, so the four groups stack top to bottom in this order.
        add(createJournalPanel(), "wrap");
        add(createIncludeEventsPanel(), "wrap");
        add(createFiltersPanel(), "wrap");
        add(createPriorityPanel(), "wrap");
    }

    /**
     * Lays out a header row with the two date labels, then a row where each date field shares a
     * cell with its key-picker button.
     */
    private JPanel createJournalPanel() {
        // start/end date picker
        JPanel journalPanel = new JPanel(new MigLayout("ins 0"));

        // The wrappers, not the raw fields, are added to the layout; text is still read and
        // written through startDate and endDate directly.
        ValidatedTextField startDateValidator = new NonemptyValidatedTextField(startDate);
        ValidatedTextField endDateValidator = new NonemptyValidatedTextField(endDate);

        journalPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.StartDate"));
        journalPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.EndDate"), "wrap");

        // split 2 puts the validated field and the button that follows into one cell under the
        // Start Date header.
        journalPanel.add(startDateValidator, "split 2, gapleft 2px");
        JideToolbarButton startDateKeyButton = getJideSearchButton();

        // The popup is not stored in a field. Picking a key overwrites the whole field, so a date
        // typed by hand is replaced, not appended to.
        new ParameterKeyPopup(reportResource, startDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                startDate.setText("{" + key + "}");
            }
        };

        journalPanel.add(startDateKeyButton);

        journalPanel.add(endDateValidator, "split 2, gapleft 2px");

        // Built inline, but it matches what getJideSearchButton returns.
        JideToolbarButton endDateKeyButton = new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
        new ParameterKeyPopup(reportResource, endDateKeyButton) {
            @Override
            protected void onKeySelected(String key) {
                endDate.setText("{" + key + "}");
            }
        };
        journalPanel.add(endDateKeyButton, "wrap");

        return journalPanel;
    }

    /**
     * Puts system and active events on the first row, and cleared, acknowledgement and the
     * query-status option on the second.
     */
    private JPanel createIncludeEventsPanel() {
        JPanel eventsPanel = new JPanel(new MigLayout("ins 0"));

        eventsPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.IncludeEvents"), "wrap");

        eventsPanel.add(systemEventsCheckBox);
        eventsPanel.add(activeEventsCheckBox, "wrap");
        eventsPanel.add(clearedEventsCheckBox);
        eventsPanel.add(acknowledgementEventsCheckBox);
        eventsPanel.add(useQueryStatus, "wrap");

        return eventsPanel;
    }

    /**
     * Gives each of the four filter fields its own button and popup, then lays them out on a
     * four-column grid where each header spans the field column and the button column.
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

        JPanel filterPanel = new JPanel(new MigLayout("ins 0, gapx 1"));

        // Row 1: Source Filter and Provider Filter
        filterPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.SourceFilter"), "spanx 2");
        // The 10px header gap together with the 12px field gap keeps the right-hand pair lined up
        // with its header.
        filterPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.ProviderFilter"), "gapleft 10px, spanx 2, wrap");
        filterPanel.add(sourceFilter, "gapleft 2px");
        filterPanel.add(sourceFilterButton);
        filterPanel.add(providerFilter, "gapleft 12px");
        filterPanel.add(providerFilterButton, "wrap");

        // Row 2: Display Path Filter and Search Filter
        filterPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.DisplayPathFilter"), "spanx 2");
        filterPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.SearchFilter"), "gapleft 10px, spanx 2, wrap");
        filterPanel.add(displayPathFilter, "gapleft 2px");
        filterPanel.add(displayPathButton);
        filterPanel.add(searchFilter, "gapleft 12px");
        filterPanel.add(searchFilterButton);

        return filterPanel;
    }

    /**
     * Priority labels go on the first row and the two combo boxes on the second; this panel does
     * not enforce any order between the minimum and maximum.
     */
    private JPanel createPriorityPanel() {
        JPanel priorityPanel = new JPanel(new MigLayout("ins 0"));

        priorityPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.MinPriority"));
        priorityPanel.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.MaxPriority"), "wrap");

        priorityPanel.add(minPriorityComboBox);
        priorityPanel.add(maxPriorityComboBox);

        return priorityPanel;
    }

    /**
     * Copies each config property into its widget one to one; revalidate runs afterwards so the
     * layout picks up the new field contents.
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
        minPriorityComboBox.setSelectedItem(config.getMinPriority());
        maxPriorityComboBox.setSelectedItem(config.getMaxPriority());
        useQueryStatus.setSelected(config.isQueryStatus());

        revalidate();
    }

    @Override
    public QueryConfig getConfigObject() {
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
        config.setMinPriority((AlarmPriority) minPriorityComboBox.getSelectedItem());
        config.setMaxPriority((AlarmPriority) maxPriorityComboBox.getSelectedItem());
        config.setQueryStatus(useQueryStatus.isSelected());

        return config;
    }

    @Override
    public Optional<JPanel> createSidebarPanel() {
        JPanel sidebar = new JPanel(new MigLayout("ins 0"));

        sidebar.add(HeaderLabel.forKey("reporting.Data.AlarmJournal.JournalName"), "wrap 0");

        journalDropdown.setToolTipText(BundleUtil.i18n("reporting.Data.AlarmJournal.JournalName.Desc"));
        sidebar.add(journalDropdown, "gapleft 2px, pushx, growx, wrap u");

        return Optional.of(sidebar);
    }

    /**
     * Returns a new button on each call so every field gets its own popup target.
     */
    private JideToolbarButton getJideSearchButton() {
        return new JideToolbarButton(VectorIcons.get("search"), BundleUtil.i18n("reporting.Inspector.KepMapEditor.PickKey"));
    }

    /**
     * Wraps a text field with a check that reports a message for blank input and null for valid
     * input.
     */
    private class NonemptyValidatedTextField extends ValidatedTextField {
        public NonemptyValidatedTextField(JTextField field) {
            super(field);
        }

        @Override
        protected String validate(String textValue) {
            // isNotBlank rejects null, empty and whitespace-only text, so "  " yields the
            // not-blank message while "{Start}" passes.
            if (StringUtils.isNotBlank(textValue)) {
                return null;
            } else {
                return BundleUtil.i18n("reporting.Data.TagHist.NotBlank");
            }
        }
    }

    /**
     * A profile dropdown whose option list is the set of alarm journal names reported by the
     * gateway, with background loading turned on.
     */
    private class AlarmJournalProfileOptionDropdown extends AbstractProfileOptionDropdown {

        public AlarmJournalProfileOptionDropdown(boolean initialize) {
            super(initialize);
            setLoadInBackground(true);
        }

        @Override
        protected List<String> getOptions() throws Exception {
            // Looks up the gateway's AlarmingRpc interface under the "ignition" module id and asks
            // it for the available journals.
            AlarmingRpc alarmingRpc = GatewayConnection.getRpcInterface(AlarmingRpc.SERIALIZER, "ignition", AlarmingRpc.class);

            return alarmingRpc.getAlarmJournals();
        }
    }

    /**
     * Registers this query type under its id string and display-name bundle key. createConfigPanel
     * casts the given config, so it must be an AlarmJournalQueryConfig or a ClassCastException
     * results.
     */
    public static final AbstractQueryConfigFactory FACTORY = new AbstractQueryConfigFactory(
        "com.ia.reporting.alarmjournal-data-type", "reporting.Data.AlarmJournalType",
        "alarm_journal") {

        @Override
        public QueryConfig newConfigObject() {
            return new AlarmJournalQueryConfig();
        }

        @Override
        public QueryConfigPanel createConfigPanel(DesignerContext context,
            ReportResource resource,
            QueryConfig configObject) {
            return new AlarmJournalQueryConfigPanel(context, resource, (AlarmJournalQueryConfig) configObject);
        }
    };
}

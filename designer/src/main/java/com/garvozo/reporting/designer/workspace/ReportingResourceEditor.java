/*
 * Designer editor for one report resource. It builds five sub-editor panels (overview, data,
 * design, preview and schedule) that share one ReportResource and one SampleData, and a custom tab
 * strip that shows one of them at a time in a holder panel. Switching tabs commits the outgoing
 * panel's edits into the resource and fires selectedTab. Saving commits every panel. Workspace
 * activation is forwarded to the visible panel and published as active, and serialization moves
 * the report description into the resource documentation.
 */
package com.garvozo.reporting.designer.workspace;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.location.Locatable;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.data.DataPanel;
import com.garvozo.reporting.designer.workspace.design.DesignerPanel;
import com.garvozo.reporting.designer.workspace.design.PreviewPanel;
import com.garvozo.reporting.designer.workspace.design.SampleData;
import com.garvozo.reporting.designer.workspace.overview.OverviewPanel;
import com.garvozo.reporting.designer.workspace.schedule.SchedulePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ReportingResourceEditor extends ResourceEditor<ReportResource> implements Locatable {

    public static final String SELECTED_TAB_PROPERTY = "selectedTab";
    public static final String ACTIVE_PROPERTY = "active";

    public static final String SNAPSHOT_PROPERTY = "snapshot";

    /**
     * These fields stay null until initInternal runs with a non-null report, which is why several
     * accessors below check them for null first.
     */
    ReportResource reportResource;
    SampleData sampleData;
    OverviewPanel overviewPanel;
    DataPanel dataPanel;
    DesignerPanel designPanel;
    PreviewPanel previewPanel;
    SchedulePanel schedulePanel;
    /**
     * The list order matches the tab order, so indices 0 to 4 used by the show methods line up
     * with these panels.
     */
    List<ReportSubEditor> editors;

    private FancyReportingTabs tabs;
    String folderPath;
    JPanel holder;

    private boolean active = false;

    public ReportingResourceEditor(ReportingResourceWorkspace workspace, ResourcePath resourceId) {
        super(workspace, resourceId);
        folderPath = resourceId.getFolderPath();
    }

    @Override
    protected void init(ReportResource report) {
        // A freshly opened resource always starts on the Overview tab, index 0.
        initInternal(report, 0);
    }

    /**
     * Each call discards the old UI and rebuilds every panel from scratch. With a null report the
     * editor is left empty and reportResource is null, so commit then does nothing.
     */
    protected void initInternal(ReportResource report, int selectedIndex) {
        removeAll();

        setLayout(new BorderLayout());

        this.reportResource = report;

        if (report == null) {
            return;
        }

        sampleData = new SampleData(workspace(), resourcePath, report);

        overviewPanel = new OverviewPanel(workspace(), resourcePath, report);
        dataPanel = new DataPanel(workspace(), report);
        designPanel = new DesignerPanel(workspace(), sampleData, report);
        previewPanel = new PreviewPanel(workspace(), sampleData, report);
        schedulePanel = new SchedulePanel(workspace(), resourcePath, report);
        // Property changes from the design panel are fired again from this editor as
        // "EditorSelection", keeping the old and new values.
        designPanel.addPropertyChangeListener(evt -> firePropertyChange("EditorSelection", evt.getOldValue(), evt.getNewValue()));

        editors = Arrays.asList(overviewPanel, dataPanel, designPanel, previewPanel, schedulePanel);

        holder = new JPanel(new BorderLayout());
        // The tabs must be created after the panels, because each Tab keeps the panel reference it
        // is given in its constructor.
        tabs = new FancyReportingTabs();

        add(tabs, BorderLayout.NORTH);
        add(holder, BorderLayout.CENTER);
        // Selecting a tab fires the tab strip's selection listener, which calls showPanel. That is
        // why holder must already exist; for example, index 2 puts the design panel into holder.
        tabs.setSelected(selectedIndex);
    }

    @SuppressWarnings("unchecked")
    private ReportingResourceWorkspace workspace() {
        return (ReportingResourceWorkspace) workspace;
    }

    public DesignerContext getDesignerContext() {
        return super.context;
    }

    /**
     * Re-selecting the panel that is already shown only re-activates it. Otherwise the outgoing
     * panel commits its edits and is deactivated before the swap. The selectedTab event carries
     * null as the old value the first time a panel is shown.
     */
    private void showPanel(JPanel panel) {
        ReportSubEditor oldTab = null;
        ReportSubEditor newTab = null;
        if (holder.getComponentCount() > 0) {
            ReportSubEditor component = (ReportSubEditor) holder.getComponent(0);
            oldTab = component;
            if (component == panel) {
                component.onActivate();
                return;
            }

            // Edits must be committed before the panel leaves holder; otherwise changes in the
            // panel that is losing its tab would be lost from reportResource.
            component.commitChanges(reportResource);
            component.onDeactivate();
        }

        holder.removeAll();

        if (panel != null) {
            holder.add(panel, BorderLayout.CENTER);
            // Revalidate and repaint are needed after changing holder's children at runtime, or
            // the new panel may not be laid out or drawn.
            holder.revalidate();
            holder.repaint();

            ((ReportSubEditor) panel).onActivate();

            newTab = (ReportSubEditor) panel;
        }


        firePropertyChange(SELECTED_TAB_PROPERTY, oldTab, newTab);
    }

    /**
     * Edits are committed only while the workspace still has this resource open. The event fires
     * only if the editor was active, because firePropertyChange skips equal old and new values.
     */
    void notifyDeactivated() {
        if (((ReportingResourceWorkspace)workspace).isOpen(resourcePath))
            commit();

        boolean old = active;
        active = false;
        if (holder != null && holder.getComponentCount() > 0) {
            ReportSubEditor component = (ReportSubEditor) holder.getComponent(0);
            component.onDeactivate();
        }
        firePropertyChange(ACTIVE_PROPERTY, old, false);
    }

    /**
     * Mirrors notifyDeactivated without a commit: the visible panel is re-activated and active
     * becomes true.
     */
    void notifyActivated() {
        boolean old = active;
        active = true;

        if (holder != null && holder.getComponentCount() > 0) {
            ReportSubEditor component = (ReportSubEditor) holder.getComponent(0);
            component.onActivate();
        }
        firePropertyChange(ACTIVE_PROPERTY, old, true);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected ReportResource getObjectForSave() {
        for (ReportSubEditor editor : editors) {
            editor.commitChanges(reportResource);
        }
        return reportResource;
    }

    @Override
    public void commit() {
        // Skips saving an editor that was initialised with no report.
        if (reportResource != null) {
            super.commit();
        }
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, ReportResource object) throws Exception {
        super.serializeResource(builder, object);
        // Move a non-blank resource 'description' into the documentation
        String description = object.getDescription();
        if (description != null && !description.isBlank()) {
            builder.setDocumentation(description);
        }

        // Clear the object's description, it is no longer stored as an informational field in the resource config.
        object.setDescription(null);
    }

    /**
     * Tolerates an editor whose panels were never built, because tabs and editors are null until a
     * report is loaded.
     */
    public void dispose() {
        if (tabs != null) tabs.removeAll();
        if (editors == null) return;
        for (ReportSubEditor editor : editors) {
            editor.dispose();
        }
    }

    public ReportSubEditor getSelectedPanel() {
        // Before initialisation holder is null, and with no panel shown it has no children; both
        // cases return null.
        if (holder == null) return null;
        return holder.getComponentCount() > 0 ? (ReportSubEditor) holder.getComponent(0) : null;
    }

    /**
     * Indices follow the tab order added in FancyReportingTabs. The tabs must already exist, so a
     * report has to have been loaded.
     */
    public void showDataPanel() {
        tabs.setSelected(1);
    }

    public void showDesignPanel() {
        tabs.setSelected(2);
    }

    public void showPreviewPanel() {
        tabs.setSelected(3);
    }

    public void showSchedulePanel() {
        tabs.setSelected(4);
    }

    /**
     * The null check covers an editor with no report loaded, where getSelectedPanel would also
     * return null and the comparison would otherwise succeed.
     */
    public boolean isDataVisible() {
        return dataPanel != null && getSelectedPanel() == dataPanel;
    }

    public boolean isDesignVisible() {
        return designPanel != null && getSelectedPanel() == designPanel;
    }

    public boolean isScheduleVisible() {
        return schedulePanel != null && getSelectedPanel() == schedulePanel;
    }

    public boolean isPreviewVisible() {
        return previewPanel != null && getSelectedPanel() == previewPanel;
    }

    public boolean isDesignOrPreviewVisible() {
        return isDesignVisible() || isPreviewVisible();
    }

    public ReportResource getReportResource() {
        return reportResource;
    }

    public SampleData getSampleData() {
        return sampleData;
    }

    public void updateLastRun(Date lastRunDate) {
        if (overviewPanel != null)
            overviewPanel.updateLastRun(lastRunDate);
    }

    /**
     * Contract every panel given to a Tab must meet, because showPanel, dispose and
     * getObjectForSave cast or call panels through this interface.
     */
    public interface ReportSubEditor {
        public void commitChanges(ReportResource resource);
        public void onActivate();
        public void onDeactivate();
        public void dispose();
    }

    /**
     * Tab strip in which only one tab can be selected at a time. Selecting one tab deselects the
     * others through selectionListener and shows that tab's panel.
     */
    private class FancyReportingTabs extends JPanel {
        final Color fgSelColor = IgnitionLookAndFeel.Colors.Base900;
        final Color fgUnselColor = IgnitionLookAndFeel.Colors.Base900;
        final Color hoverColor = IgnitionLookAndFeel.Colors.Active;
        final Color bgSelColor = IgnitionLookAndFeel.Colors.Base000;
        final Color bgUnselColor = IgnitionLookAndFeel.Colors.Base100;
        final Color lineColor = IgnitionLookAndFeel.Colors.Base500;

        /**
         * Unselected tabs and fillers draw only a bottom line. The selected tab draws its top and
         * sides but no bottom, so it looks joined to the content below it.
         */
        final Border borderUnsel = IgnitionSwingUtilities.compoundBorder(
            new MatteBorder(0, 0, 1, 0, lineColor),
            new EmptyBorder(0, 15, 0,15));

        final Border borderSel = IgnitionSwingUtilities.compoundBorder(
            new MatteBorder(1, 1, 0, 1, lineColor),
            new EmptyBorder(0, 15, 0,15));

        FancyReportingTabs() {
            super(new MigLayout("ins 2 0 0 0, gap 0 0"));

            // Left side spacer of the tabs
            add(new Filler(), "width 2px, growy");

            // Only the first tab sets an explicit 32px height; the others use growy to fill the
            // same row.
            add(new Tab("reporting.Workspace.Overview", "report-tab-overview", overviewPanel), "height 32px, growy");
            add(new Tab("reporting.Workspace.Data", "report-tab-data", dataPanel), "growy");
            add(new Tab("reporting.Workspace.Design", "report-tab-design", designPanel), "growy");
            add(new Tab("reporting.Workspace.Preview", "report-tab-preview", previewPanel), "growy");
            add(new Tab("reporting.Workspace.Schedule", "report-tab-schedule", schedulePanel), "growy");

            // Right side final spacer
            add(new Filler(), "pushx, grow");

            setOpaque(true);
            setBackground(bgUnselColor);
            setBorder(new MatteBorder( 0, 0, 10, 0, bgSelColor));
        }

        /**
         * The hard-coded 5 must equal the number of Tab components added in the constructor.
         * getTabAt throws if it is larger.
         */
        private int getTabCount() {
            return 5;
        }

        /**
         * Fillers are skipped and only Tab children are counted, so index 0 is the component at
         * position 1, just after the left filler. An index with no matching tab throws
         * IllegalArgumentException.
         */
        private Tab getTabAt(int index) {
            int t = 0;
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i) instanceof Tab) {
                    if (t == index) {
                        return (Tab)getComponent(i);
                    } else {
                        t++;
                    }
                }
            }
            throw new IllegalArgumentException("No tab: " + index);
        }

        public void setSelected(int index) {
            getTabAt(index).setSelected(true);
        }

        /**
         * Field initialisers run before the constructor body, so this listener already exists when
         * the constructor creates the Tabs that register it.
         */
        private PropertyChangeListener selectionListener = evt -> {
            // Only a change to selected is acted on. Deselecting the other tabs fires false
            // events, which return here without doing anything, so there is no recursion.
            if (Boolean.TRUE.equals(evt.getNewValue())) {
                for (int i = 0; i < getTabCount(); i++) {
                    if (evt.getSource() != getTabAt(i)) {
                        getTabAt(i).setSelected(false);
                    }
                }
                repaint();

                showPanel(((Tab)evt.getSource()).getEditor());
            }
        };

        /**
         * Spacer that draws the same bottom line as an unselected tab, so the line runs across the
         * whole strip.
         */
        private class Filler extends JComponent {
            Filler() {
                setBorder(borderUnsel);
            }
        }

        private class Tab extends AntialiasLabel {
            private final JPanel editor;
            boolean selected = false;
            boolean hover = false;

            Tab(String key, String iconName, JPanel editor) {
                super(BundleUtil.i18n(key));
                this.editor = editor;
                setHorizontalAlignment(JLabel.CENTER);
                setFont(new Font(Font.DIALOG, Font.BOLD, 13));
                setIconTextGap(8);
                setOpaque(true);
                setBackground(bgUnselColor);
                setForeground(fgUnselColor);
                setBorder(borderUnsel);
                Icon icon = VectorIcons.get(iconName).scaleToSize(24);
                setIcon(icon);
                addMouseListener(new CommonMouseAdapter() {
                    @Override
                    protected void onPress(MouseEvent event, Point point, int modifiers) {
                        setSelected(true);
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                        setHover(true);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        setHover(false);
                    }
                });

                addPropertyChangeListener("selected", selectionListener);
            }

            public JPanel getEditor() {
                return editor;
            }

            /**
             * A selected tab always uses the selected background, even under hover. Hover changes
             * only unselected tabs, which switch to the hover colour.
             */
            private void updateStyle() {
                if (hover) {
                    setBackground(selected ? bgSelColor : hoverColor);
                } else {
                    setBackground(selected ? bgSelColor : bgUnselColor);
                }
                setForeground(selected || hover ? fgSelColor : fgUnselColor);
                setBorder(selected ? borderSel : borderUnsel);
            }

            public void setHover(boolean hover) {
                this.hover = hover;
                updateStyle();
            }

            /**
             * The early return stops duplicate events. The old value passed is simply the opposite
             * of the new state.
             */
            public void setSelected(boolean selected) {
                if (this.selected == selected) {
                    return;
                }
                this.selected = selected;
                updateStyle();
                firePropertyChange("selected", !selected, selected);
            }

            public boolean isSelected() {
                return selected;
            }
        }
    }

    /**
     * Keeps the user on the same tab across the rebuild, falling back to Overview (0) when no tabs
     * exist or none is selected.
     */
    public void setReportResource(ReportResource reportResource) {
        int selectedIndex = getSelectedIndex();
        selectedIndex = selectedIndex == -1 ? 0 : selectedIndex;

        initInternal(reportResource, selectedIndex);
    }

    public ReportResource getCurrentReportResource() {
        return getObjectForSave();
    }

    private int getSelectedIndex() {
        if (tabs == null) return -1;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).isSelected()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void locate(Location location) {
        showDataPanel();
    }

}

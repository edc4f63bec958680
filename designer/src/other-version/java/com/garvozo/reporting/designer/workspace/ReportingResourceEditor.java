/*
 * Hosts the editor for one report resource as a row of five custom tabs over a content holder that
 * shows one sub-editor at a time. init builds the overview, data, design, preview and schedule
 * panels around the same ReportResource, then the tabs, and finally selects the first tab, which
 * reaches showPanel through the tabs' selection listener. On each tab switch and at save,
 * sub-editors write their edits into the shared resource through ReportSubEditor.commitChanges.
 * notifyActivated and notifyDeactivated forward activation to the visible panel and fire
 * ACTIVE_PROPERTY.
 */
package com.garvozo.reporting.designer.workspace;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class ReportingResourceEditor extends ResourceEditor<ReportResource> {
    public static final String SELECTED_TAB_PROPERTY = "selectedTab";
    public static final String ACTIVE_PROPERTY = "active";
    public static final String SNAPSHOT_PROPERTY = "snapshot";

    /**
     * The resource being edited; every sub-editor receives this same instance and writes into it
     * through commitChanges.
     */
    ReportResource reportResource;
    SampleData sampleData;

    OverviewPanel overviewPanel;
    DataPanel dataPanel;
    DesignerPanel designPanel;
    PreviewPanel previewPanel;
    SchedulePanel schedulePanel;
    /**
     * Kept in the same order as the tabs; stays null until init receives non-null data.
     */
    List<ReportSubEditor> editors;
    private FancyReportingTabs tabs;

    String folderPath;

    /**
     * Holds at most one sub-editor, always at index 0, and the other methods read the current
     * panel from there.
     */
    JPanel holder;

    private boolean active = false;

    public ReportingResourceEditor(ReportingResourceWorkspace workspace, ResourcePath resourceId) {
        super(workspace, resourceId);
        folderPath = resourceId.getFolderPath();
    }

    @Override
    protected void init(ReportResource data) {

        // Clears any earlier contents so init can run again on the same editor.
        removeAll();
        setLayout(new BorderLayout());

        reportResource = data;

        // With null data the editor stays empty: no panels, tabs or holder are created, which is
        // why later methods check for null.
        if (reportResource == null) {
            return;
        } else {
            sampleData = new SampleData(workspace(), resourcePath, data);
            overviewPanel = new OverviewPanel(workspace(), resourcePath, data);
            dataPanel = new DataPanel(workspace(), data);
            // Design and preview share one SampleData instance, so both work from the same sample
            // data.
            designPanel = new DesignerPanel(workspace(), sampleData, data);
            previewPanel = new PreviewPanel(workspace(), sampleData, data);
            schedulePanel = new SchedulePanel(workspace(), resourcePath, data);

            // Re-fires every property change from the design panel under the name EditorSelection,
            // passing the old and new values through.
            designPanel.addPropertyChangeListener((PropertyChangeEvent evt) -> {
                firePropertyChange("EditorSelection", evt.getOldValue(), evt.getNewValue());
            });
        }

        editors = Arrays.asList(
            overviewPanel,
            dataPanel,
            designPanel,
            previewPanel,
            schedulePanel
        );

        holder = new JPanel(new BorderLayout());

        // Must be created after the panels, because the tab constructor reads the panel fields. It
        // must also exist, together with holder, before the selection below, because showPanel
        // uses both.
        tabs = new FancyReportingTabs();

        add(tabs, BorderLayout.NORTH);
        add(holder, BorderLayout.CENTER);

        // Selecting tab 0 fires its selected property, which the tab listener turns into
        // showPanel(overviewPanel).
        tabs.setSelected(0);
    }

    private ReportingResourceWorkspace workspace() {
        return (ReportingResourceWorkspace) workspace;
    }

    public DesignerContext getDesignerContext() {
        return workspace.getContext();
    }

    /**
     * Panels passed here must implement ReportSubEditor, since the holder's child and the new
     * panel are cast to it.
     */
    private void showPanel(JPanel panel) {
        ReportSubEditor oldTab = null;
        ReportSubEditor newTab = null;

        if (holder.getComponentCount() > 0) {
            ReportSubEditor component = (ReportSubEditor) holder.getComponent(0);

            oldTab = component;

            // Re-showing the current panel only re-runs onActivate; no commit, tab update or event
            // happens.
            if (component == panel) {
                component.onActivate();
                return;
            }

            // Commits the outgoing panel's edits into the shared resource before the panel is
            // removed, so switching tabs does not drop them.
            component.commitChanges(reportResource);
            component.onDeactivate();
        }

        holder.removeAll();

        if (panel != null) {
            holder.add(panel, BorderLayout.CENTER);
            holder.revalidate();
            holder.repaint();
            ((ReportSubEditor) panel).onActivate();

            newTab = (ReportSubEditor) panel;
        }

        // Syncs the tab styles without firing selection events, so this does not re-enter
        // showPanel. With a null panel, every tab ends up unselected.
        tabs.markSelected(panel);

        // oldTab is null when the holder was empty, and newTab is null when the panel was null.
        firePropertyChange(SELECTED_TAB_PROPERTY, oldTab, newTab);
    }

    void notifyDeactivated() {
        // Commits only while the workspace still has this resource open.
        if (workspace.isOpen(resourcePath))
            commit();

        boolean old = active;
        active = false;

        if (holder == null || holder.getComponentCount() <= 0) {
            // don't need to do inner deactivation.

        } else {
            ReportSubEditor component = (ReportSubEditor) holder.getComponent(0);
            component.onDeactivate();
        }

        // The boolean firePropertyChange sends nothing when old equals new, so a repeated
        // deactivation stays silent.
        firePropertyChange(ACTIVE_PROPERTY, old, active);
    }

    void notifyActivated() {
        boolean old = active;
        active = true;

        if (holder == null || holder.getComponentCount() <= 0) {
            // no inner panel to activate
        } else {
            ReportSubEditor component = (ReportSubEditor) holder.getComponent(0);
            component.onActivate();
        }

        firePropertyChange(ACTIVE_PROPERTY, old, active);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected ReportResource getObjectForSave() {
        // Each sub-editor, in tab order, writes its pending edits into the resource before the
        // resource is handed to the save.
        for (ReportSubEditor editor : editors) {
            editor.commitChanges(reportResource);
        }

        return reportResource;
    }

    @Override
    public void commit() {
        // Skips the save when init received null, since no sub-editors exist in that case.
        if (reportResource != null) {
            super.commit();
        }
    }

    @Override
    protected void serializeResource(ProjectResourceBuilder builder, ReportResource bean) throws Exception {
        super.serializeResource(builder, bean);
        String description = bean.getDescription();
        // A non-blank description becomes the resource documentation. The bean's description is
        // then cleared whether or not it was copied.
        if (description != null && !description.isBlank()) {
            builder.setDocumentation(description);
        }
        bean.setDescription(null);
    }

    void dispose() {
        // Removes the tab components first, then disposes each sub-editor.
        if (tabs != null)
            tabs.removeAll();
        if (editors != null) {
            for (ReportSubEditor editor : editors) {
                editor.dispose();
            }
        }
    }

    public ReportSubEditor getSelectedPanel() {
        if (holder == null) {
            return null;
        }

        // Returns null before init, after init with null data, or when no panel is shown.
        return holder.getComponentCount() > 0 ? (ReportSubEditor) holder.getComponent(0) : null;
    }

    public void showDataPanel() {
        showPanel(dataPanel);
    }

    public void showDesignPanel() {
        showPanel(designPanel);
    }

    public void showPreviewPanel() {
        showPanel(previewPanel);
    }

    public void showSchedulePanel() {
        showPanel(schedulePanel);
    }

    public boolean isDataVisible() {
        // The null check keeps this false when the panel was never built and nothing is shown,
        // where null == null would otherwise be true.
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

    /**
     * Ignored when the overview panel was never built.
     */
    public void updateLastRun(Date lastRunDate) {
        if (overviewPanel != null) {
            overviewPanel.updateLastRun(lastRunDate);
        }
    }

    /**
     * Contract for the five panels: commitChanges writes edits into the given resource, the
     * activate pair follows tab switching and workspace activation, and dispose releases the
     * panel.
     */
    public interface ReportSubEditor {
        void commitChanges(ReportResource report);

        void onActivate();

        void onDeactivate();

        void dispose();
    }

    private class FancyReportingTabs extends JPanel {

        final Color fgSelColor = IgnitionLookAndFeel.Colors.Base900;
        final Color fgUnselColor = IgnitionLookAndFeel.Colors.Base900;
        final Color hoverColor = IgnitionLookAndFeel.Colors.Active;
        final Color bgSelColor = IgnitionLookAndFeel.Colors.Base000;
        final Color bgUnselColor = IgnitionLookAndFeel.Colors.Base100;
        final Color lineColor = IgnitionLookAndFeel.Colors.Base500;
        /**
         * Unselected tabs and both fillers draw only a one-pixel bottom line, forming a continuous
         * rule under the row.
         */
        final Border borderUnsel = IgnitionSwingUtilities.compoundBorder(
            new MatteBorder(0, 0, 1, 0, lineColor),
            new EmptyBorder(0, 15, 0, 15)
        );
        /**
         * The selected tab draws top and side lines but no bottom line, leaving a gap in the rule
         * under it.
         */
        final Border borderSel = IgnitionSwingUtilities.compoundBorder(
            new MatteBorder(1, 1, 0, 1, lineColor),
            new EmptyBorder(0, 15, 0, 15)
        );

        FancyReportingTabs() {
            // Uses a two-pixel top inset and no gaps, so tabs and fillers touch and their borders
            // meet.
            super(new MigLayout("ins 2 0 0 0, gap 0 0"));

            // The fixed two-pixel filler on the left and the pushx filler on the right carry the
            // bottom line across the full width.
            add(new Filler(), "width 2px, growy");

            // The 32px height on the first tab sets the row height, and the other tabs grow
            // vertically to fill it.
            add(new Tab("reporting.Workspace.Overview", "report-tab-overview", overviewPanel), "height 32px, growy");
            add(new Tab("reporting.Workspace.Data", "report-tab-data", dataPanel), "growy");
            add(new Tab("reporting.Workspace.Design", "report-tab-design", designPanel), "growy");
            add(new Tab("reporting.Workspace.Preview", "report-tab-preview", previewPanel), "growy");
            add(new Tab("reporting.Workspace.Schedule", "report-tab-schedule", schedulePanel), "growy");

            add(new Filler(), "pushx, grow");

            setOpaque(true);
            setBackground(bgUnselColor);
            // The ten-pixel bottom band, in the selected-tab colour, sits between the tabs and the
            // content.
            setBorder(new MatteBorder(0, 0, 10, 0, bgSelColor));
        }

        private int getTabCount() {
            // Fixed to the five tabs added in the constructor, so adding or removing a tab needs
            // this count changed too.
            return 5;
        }

        /**
         * Counts only Tab children and skips fillers, so index 0 is the first tab, which is the
         * second component. An index outside 0 to 4 throws IllegalArgumentException.
         */
        private Tab getTabAt(int index) {
            int t = 0;
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i) instanceof Tab) {
                    if (t == index) return (Tab) getComponent(i);
                    t++;
                }
            }
            throw new IllegalArgumentException("No tab: " + index);
        }

        public void setSelected(int index) {
            getTabAt(index).setSelected(true);
        }

        /**
         * Updates the tab states to match the shown panel without firing selection events.
         */
        private void markSelected(JPanel panel) {
            for (int i = 0; i < getTabCount(); i++) {
                Tab tab = getTabAt(i);
                // Sets the field directly instead of calling setSelected, which would fire the
                // selected event.
                tab.selected = tab.getEditor() == panel;
                tab.updateStyle();
            }
            repaint();
        }

        /**
         * Runs when a tab becomes selected: it deselects every other tab, whose own false events
         * are ignored here, and then shows the chosen tab's panel. Field initializers run before
         * the constructor body, so this listener exists when the tabs register it.
         */
        private PropertyChangeListener selectionListener = (evt) -> {
            if (Boolean.TRUE.equals(evt.getNewValue())) {
                for (int i = 0; i < getTabCount(); i++) {
                    if (evt.getSource() != getTabAt(i)) {
                        getTabAt(i).setSelected(false);
                    }
                }
                repaint();
                showPanel(((Tab) evt.getSource()).getEditor());
            }
        };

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
                setHorizontalAlignment(SwingConstants.CENTER);
                setFont(new Font("Dialog", Font.BOLD, 13));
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
                        // Pressing an already selected tab changes nothing, because setSelected
                        // returns early.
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

            private void updateStyle() {
                // Selection wins over hover, so a hovered selected tab keeps the selected
                // background.
                if (hover)
                    setBackground(selected ? bgSelColor : hoverColor);
                else
                    setBackground(selected ? bgSelColor : bgUnselColor);
                setForeground(selected || hover ? fgSelColor : fgUnselColor);
                setBorder(selected ? borderSel : borderUnsel);
            }

            public void setHover(boolean hover) {
                this.hover = hover;
                updateStyle();
            }

            public void setSelected(boolean selected) {
                // Returns early when nothing changes, so events fire only on real transitions, and
                // a click on the current tab never calls showPanel.
                if ((this.selected) == selected) return;
                this.selected = selected;
                updateStyle();
                firePropertyChange("selected", !selected, selected);
            }

            public boolean isSelected() {
                return selected;
            }
        }
    }
}

/*
 * Builds a Swing panel for choosing, per report parameter, whether a schedule uses the parameter's
 * default or its own expression. updateDetailPane takes the parameter map from the given schedule
 * and adds one row for each named report parameter. Each row has a default checkbox and an
 * expression editor. With no schedule, config or parameters, it shows a disabled placeholder label
 * instead. When a row changes, it writes its state into the shared map and fires
 * PARAMETERS_CHANGE_PROPERTY on the outer panel. Listeners can then read the result through
 * getScheduleParameters.
 */
package com.garvozo.reporting.designer.workspace.schedule;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.ScheduleParameter;
import com.garvozo.reporting.designer.workspace.ReportExpressionEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ScheduledParametersPanel extends JPanel {
    /**
     * Fired with a null old value, so PropertyChangeSupport delivers every event rather than
     * dropping it as an unchanged value.
     */
    final static String PARAMETERS_CHANGE_PROPERTY =  "param_change_prop";
    ReportingResourceWorkspace workspace;
    ReportResource reportResource;
    /**
     * Keyed by parameter name and shared with every row, which reads it when built and writes to
     * it on each change.
     */
    Map<String, ScheduleParameter> scheduleParameterMap = new HashMap<>();

    public ScheduledParametersPanel(ReportingResourceWorkspace workspace, ReportResource reportResource) {
        // The constraints align children to the top and remove the panel's insets.
        super(new MigLayout("ay 0%, ins 0"));

        this.workspace = workspace;
        this.reportResource = reportResource;
    }

    public void updateDetailPane(ReportSchedule reportSchedule) {
        // Clears the old rows first, so repeated calls rebuild the panel instead of stacking rows.
        removeAll();

        boolean showDisabledLabel = true;

        if (reportSchedule != null) {
            // Assigned before any row is built, because each row's constructor looks up its value
            // in this map.
            scheduleParameterMap = reportSchedule.getScheduleParameterMap();

            ReportDataConfiguration dataConfig = reportResource.getDataConfig();

            if (dataConfig != null) {
                List<ReportParameter> reportParameters = dataConfig.getParameters();

                if (reportParameters != null && ! reportParameters.isEmpty()) {
                    showDisabledLabel = false;

                    for (ReportParameter reportParameter : reportParameters) {
                        // Parameters with blank names get no row. If every name is blank, the
                        // panel stays empty and shows no placeholder either.
                        if (StringUtils.isNotBlank(reportParameter.getName())) {
                            add(new ParameterDetailPanel(new MigLayout(), reportParameter), "pushx, growx, wrap 0");
                        }
                    }
                }
            }
        }

        // Reached when the schedule is null, the data config is null, or the parameter list is
        // null or empty.
        if (showDisabledLabel) {
            JLabel disabledLabel = new JLabel(BundleUtil.i18n("reporting.Parameters.Panel.NotConfigured"));
            disabledLabel.setEnabled(false);
            disabledLabel.setHorizontalAlignment(SwingUtilities.CENTER);
            add(disabledLabel, "push, grow");
        }

        // Needed after swapping children so the layout is recomputed and the panel redrawn.
        revalidate();
        repaint();
    }

    public void showDetails(boolean doShow) {
        // Only hiding has an effect here; rows come back only through updateDetailPane. The map is
        // left as it was.
        if (!doShow) {
            removeAll();
            revalidate();
            repaint();
        }
    }

    /**
     * Returns the map itself, not a copy, so it reflects every row edit made so far.
     */
    public Map<String, ScheduleParameter> getScheduleParameters() {
        return scheduleParameterMap;
    }

    class ParameterDetailPanel extends JPanel {

        private JCheckBox defaultCheckbox;
        private String name = "";
        private ReportExpressionEditor editor;

        public ParameterDetailPanel(LayoutManager layout, ReportParameter reportParameter) {
            super(layout);
            name = reportParameter.getName();

            defaultCheckbox = new JCheckBox(BundleUtil.i18n("reporting.Parameters.Panel.Default"));
            editor = new ReportExpressionEditor(workspace.getContext(), reportResource, false);

            ScheduleParameter scheduleParameter = scheduleParameterMap.get(name);

            // Boolean.TRUE.equals treats a null flag the same as false, so missing or unset
            // entries fall back to the default.
            boolean useScheduleParameter = scheduleParameter != null && Boolean.TRUE.equals(scheduleParameter.isUseValue());

            defaultCheckbox.setSelected(!useScheduleParameter);
            editor.setEnabled(useScheduleParameter);

            // The stored expression is loaded even when the override is off, so it is still there
            // if the user unchecks default.
            if (scheduleParameter != null) {
                editor.setExpression(scheduleParameter.getValue());
            }

            defaultCheckbox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // A checked box means "use default", so the override is on only when the box
                    // is unchecked.
                    boolean useScheduleParameter = !((JCheckBox) e.getSource()).isSelected();
                    editor.setEnabled(useScheduleParameter);
                    updateScheduleParameters();
                    ScheduledParametersPanel.this.firePropertyChange(PARAMETERS_CHANGE_PROPERTY, null, ScheduledParametersPanel.this);
                }
            });

            // Reacts to any property change on the editor, not only expression edits, and writes
            // the row back each time.
            editor.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updateScheduleParameters();
                    ScheduledParametersPanel.this.firePropertyChange(PARAMETERS_CHANGE_PROPERTY, null, ScheduledParametersPanel.this);
                }
            });

            add(new HeaderLabel(name));
            add(defaultCheckbox, "pushx, ax 0%, wrap");
            add(editor, "gapleft 2px, spanx 2, grow, pushy");
        }

        public void updateScheduleParameters() {
            String expression = editor.getExpression();
            boolean useDefault = defaultCheckbox.isSelected();

            // Always replaces the entry with a new object. For example, a checked box with
            // expression "x" stores ("x", false), which keeps the text but turns the override off.
            ScheduleParameter scheduleParameter = new ScheduleParameter(expression, !useDefault);
            scheduleParameterMap.put(name, scheduleParameter);
        }
    }
}

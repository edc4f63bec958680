/*
 * Shows one row per named report parameter for a schedule, and each row lets the user keep the
 * parameter's default or enter an expression instead. The panel is empty until updateDetailPane
 * takes the schedule's parameter map and builds the rows from the report's data config. Each row
 * reads its starting state from that map. Every checkbox toggle or editor change writes a new
 * entry back into the same map, which getScheduleParameters returns, then fires
 * PARAMETERS_CHANGE_PROPERTY on this panel.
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ScheduledParametersPanel extends JPanel {
    static final String PARAMETERS_CHANGE_PROPERTY = "param_change_prop";
  ReportingResourceWorkspace workspace;
  ReportResource reportResource;
  /**
   * Starts empty, so rows built before any schedule is loaded find no saved values;
   * updateDetailPane replaces it.
   */
  Map<String, ScheduleParameter> scheduleParameterMap = new HashMap<>();

  public ScheduledParametersPanel(ReportingResourceWorkspace workspace, ReportResource reportResource)
  {
    // MigLayout "ay 0%" keeps the rows at the top, and "ins 0" removes the border insets.
    super(new MigLayout("ay 0%, ins 0"));
    this.workspace = workspace;
    this.reportResource = reportResource;

  }

  /**
   * Rebuilds everything from scratch. A null schedule, a missing data config, or a null or empty
   * parameter list shows the not-configured label instead.
   */
  public void updateDetailPane(ReportSchedule reportSchedule)
  {
    removeAll();
    boolean showDisabledLabel = true;
    if (reportSchedule != null) {
      // Must come before the rows are built, because each row's constructor looks up its saved
      // value in this map.
      scheduleParameterMap = reportSchedule.getScheduleParameterMap();
        ReportDataConfiguration dataConfig = reportResource.getDataConfig();
        if (dataConfig != null) {
            List<ReportParameter> reportParameters = dataConfig.getParameters();
            if (reportParameters != null && reportParameters.size() > 0) {
                // Cleared once the list is non-empty, even if every name turns out blank; in that
                // case the panel stays empty with no label.
                showDisabledLabel = false;
              for(ReportParameter reportParameter:reportParameters){
                  if(StringUtils.isNotBlank(reportParameter.getName())) {
                    // Parameters with blank names are skipped. For example, names "a" and "" give
                    // one row, for "a".
                    add(new ParameterDetailPanel(new MigLayout(), reportParameter), "pushx, growx, wrap 0");
                  }
              }
            }
        }
    }
    if (showDisabledLabel) {
      JLabel disabledLabel = new JLabel(BundleUtil.i18n("reporting.Parameters.Panel.NotConfigured"));
      disabledLabel.setEnabled(false);
      disabledLabel.setHorizontalAlignment(SwingConstants.CENTER);
      add(disabledLabel, "push, grow");
    }
    // Needed after removeAll and add so the layout is recomputed and the old rows vanish.
    revalidate();
    repaint();
  }
  public void showDetails(boolean doShow)
  {
    // Only clears on false; true just lays out the current contents again without rebuilding.
    if(!doShow)
    removeAll();
    revalidate();
    repaint();
  }

  /**
   * Returns the field itself, so the caller sees later row edits.
   */
  public Map<String, ScheduleParameter> getScheduleParameters(){
    return scheduleParameterMap;
  }
  class ParameterDetailPanel extends JPanel{

    private JCheckBox defaultCheckbox;
    private String name = "";
    private ReportExpressionEditor editor;

    public ParameterDetailPanel(LayoutManager layout, ReportParameter reportParameter)
    {
      super(layout);
      name = reportParameter.getName();

      defaultCheckbox = new JCheckBox(BundleUtil.i18n("reporting.Parameters.Panel.Default"));

      editor = new ReportExpressionEditor(workspace.getContext(), reportResource, false);

      //Get the current value, if any:
      ScheduleParameter scheduleParameter = scheduleParameterMap.get(name);

      // A null or false use-value, like a missing entry, falls back to the default.
      boolean useScheduleParameter = scheduleParameter != null && Boolean.TRUE.equals(scheduleParameter.isUseValue());

      // Checked means use the default, so the editor is enabled only when unchecked.
      defaultCheckbox.setSelected(!useScheduleParameter);
      editor.setEnabled(useScheduleParameter);

      // The saved expression is loaded even when the default is selected, so it stays visible and
      // is kept if the user unchecks.
      if(scheduleParameter != null)
        editor.setExpression(scheduleParameter.getValue());


      defaultCheckbox.addItemListener(new ItemListener(){
        public void itemStateChanged(ItemEvent e){
          boolean useScheduleParameter = !((JCheckBox)e.getSource()).isSelected();
          editor.setEnabled(useScheduleParameter);
          // Done before firing so that listeners reading getScheduleParameters see the new value.
          updateScheduleParameters();
          // This fires on the outer panel, not this row panel. The null old value means the event is
          // never dropped as unchanged.
          ScheduledParametersPanel.this.firePropertyChange(PARAMETERS_CHANGE_PROPERTY, null, ScheduledParametersPanel.this);
        }
      });

      // Any property change from the editor, whatever its name, is treated as an edit.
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

    /**
     * Replaces the entry under this row's name with a new object each time. For example, checked
     * with expression "x" gives ScheduleParameter("x", false). Rows with the same name share one
     * entry, so the last write wins.
     */
    public void updateScheduleParameters(){
      String expression = editor.getExpression();
      boolean useDefault = defaultCheckbox.isSelected();
      ScheduleParameter scheduleParameter = new ScheduleParameter(expression, !useDefault);
      scheduleParameterMap.put(name, scheduleParameter);
    }
  }
}

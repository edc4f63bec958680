/*
 * Edits the schedules of one report in a vertical split: a table of schedules on top, and below it
 * tabs for the cron expression and enabled flag, the scheduled parameters, and the distribution
 * actions. Selecting a row in the schedule table loads that ReportSchedule into the tabs. Each
 * edit in a tab writes back into the same schedule inside report's schedule list and refreshes its
 * table row, so the report is changed as the user edits. The actions tab has its own table, swaps
 * in a cached editor panel for each action type, and can run the selected action at once through
 * an RPC on a background worker. Copy, cut and paste carry copies of schedules through the system
 * clipboard in a custom flavor; a clipboard flavor listener keeps paste enabled or disabled, and
 * dispose must be called to detach it.
 */
package com.garvozo.reporting.designer.workspace.schedule;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.CronScheduleEditor;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.ScheduleParameter;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.EmailActionConfig;
import com.garvozo.reporting.common.resource.distribution.FtpActionConfig;
import com.garvozo.reporting.common.resource.distribution.PrintActionConfig;
import com.garvozo.reporting.common.resource.distribution.RunScriptActionConfig;
import com.garvozo.reporting.common.resource.distribution.SaveFileActionConfig;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.reporting.designer.workspace.schedule.action.panels.AbstractActionPanel;
import com.garvozo.reporting.designer.workspace.schedule.action.panels.EmailActionPanel;
import com.garvozo.reporting.designer.workspace.schedule.action.panels.FtpActionPanel;
import com.garvozo.reporting.designer.workspace.schedule.action.panels.PrintActionPanel;
import com.garvozo.reporting.designer.workspace.schedule.action.panels.RunScriptActionPanel;
import com.garvozo.reporting.designer.workspace.schedule.action.panels.SaveFileActionPanel;
import com.jidesoft.grid.JideTable;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;
import net.redhogs.cronparser.CronExpressionDescriptor;

import org.apache.commons.lang3.StringUtils;

public class SchedulePanel extends JideSplitPane implements ReportingResourceEditor.ReportSubEditor {
    /**
     * Icons shared by the add and delete buttons of both the schedule table and the actions table.
     */
    static final Icon DELETE_ICON = VectorIcons.get("delete");
    static final Icon ADD_ICON = VectorIcons.get("add");

    /**
     * Maps each action type key to its config class. New configs are made by reflection through
     * the no-arg constructor, so every class listed here needs a public one. The keys must match
     * actionNameMap and the panel cache loader below.
     */
    static final Map<String, Class<? extends AbstractReportActionConfig>> actionClassMap = new HashMap<>();

    /**
     * Maps each action type key to its localized display name. Its key set decides which entries
     * the "New" popup offers, and since it is a HashMap the menu order is not the insertion order.
     */
    static final Map<String, String> actionNameMap = new HashMap<>();

    static {
        actionClassMap.put("email", EmailActionConfig.class);
        actionClassMap.put("save", SaveFileActionConfig.class);
        actionClassMap.put("print", PrintActionConfig.class);
        actionClassMap.put("ftp", FtpActionConfig.class);
        actionClassMap.put("script", RunScriptActionConfig.class);

        actionNameMap.put("email", BundleUtil.i18n("reporting.Config.Email.noun"));
        actionNameMap.put("save", BundleUtil.i18n("reporting.Config.SaveAs.noun"));
        actionNameMap.put("print", BundleUtil.i18n("reporting.Config.Print.noun"));
        actionNameMap.put("ftp", BundleUtil.i18n("reporting.Config.FTP.noun"));
        actionNameMap.put("script", BundleUtil.i18n("reporting.Config.RunScript.noun"));
    }

    /**
     * Lazily builds one editor panel per action type key and then reuses it for every action of
     * that type. Lookups use config.getDistributionTypeId(), so that id must be one of the five
     * keys; any other id makes load throw IllegalArgumentException, which getUnchecked wraps in
     * Guava's UncheckedExecutionException. Because a panel is reused, applyConfig has to overwrite
     * everything the previous config showed. The loader reads workspace and report only when a
     * lookup first happens, which is after the constructor has set them.
     */
    final LoadingCache<String, AbstractActionPanel> actionPanelMap = CacheBuilder.newBuilder().build(
            new CacheLoader<String, AbstractActionPanel>() {
                @Override
                public AbstractActionPanel load(String key) throws Exception {
                    if ("email".equals(key)) {
                        return new EmailActionPanel(workspace, report);
                    } else if ("save".equals(key)) {
                        return new SaveFileActionPanel(workspace, report);
                    } else if ("print".equals(key)) {
                        return new PrintActionPanel(workspace, report);
                    } else if ("ftp".equals(key)) {
                        return new FtpActionPanel(workspace, report);
                    } else if ("script".equals(key)) {
                        return new RunScriptActionPanel(workspace, report);
                    } else {
                        throw new IllegalArgumentException("Unknown action: " + key);
                    }
                }
            });

    /**
     * Holds a back-reference to this panel. It is registered on the system clipboard in initUI and
     * removed again in dispose.
     */
    private final ScheduleFlavorListener scheduleFlavorListener = new ScheduleFlavorListener(this);
    private final ScheduleTransferHandler scheduleTransferHandler = new ScheduleTransferHandler();
    private final ReportResource report;
    private final ReportingResourceWorkspace workspace;
    private final ResourcePath resourceId;

    /**
     * The components below are created in initUI, so they are null until the constructor has run
     * it.
     */
    private JideTable scheduleTable;
    private ScheduleTableModel scheduleTableModel;
    private JTabbedPane detailPane;
    private JPanel scheduleEditorPanel;
    private JCheckBox enabledCheckbox;
    private CronScheduleEditor cronScheduleEditor;
    private ActionsPanel actionsPanel;
    private ScheduledParametersPanel parametersPanel;
    private JPopupMenu popupMenu;

    /**
     * Copy, cut and paste are shared by the popup menu and the keyboard bindings, so enabling or
     * disabling one of them affects both places.
     */
    private final Action copyAction = new BaseAction("Actions.Copy") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doCopySchedules();
        }
    };

    private final Action cutAction = new BaseAction("Actions.Cut") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doCutSchedules();
        }
    };

    private final Action pasteAction = new BaseAction("Actions.Paste") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doPasteSchedules();
        }
    };

    /**
     * Add and delete are shared by the toolbar buttons and the popup menu. Their labels are built
     * from the schedule noun.
     */
    private final Action addAction = new AbstractAction(BundleUtil.i18n("CRUDTable.Add", getNoun()), ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            onAddSchedule();
        }
    };

    private final Action deleteAction = new AbstractAction(BundleUtil.i18n("CRUDTable.Delete", getNoun()), DELETE_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            onDeleteSchedule();
        }
    };

    /**
     * Stores the collaborators before calling initUI, because initUI and the listeners it installs
     * read report, workspace and resourceId.
     */
    public SchedulePanel(ReportingResourceWorkspace workspace, ResourcePath resourceId, ReportResource report) {
        super(JideSplitPane.VERTICAL_SPLIT);
        this.report = report;
        this.workspace = workspace;
        this.resourceId = resourceId;

        initUI();
    }

    /**
     * Builds the schedule table, its popup menu, clipboard hooks and key bindings, an optional
     * license warning, and then the detail tabs. It ends with the details disabled, because no row
     * is selected yet.
     */
    private void initUI(){
        // add scheduleTablePanel
        JPanel scheduleTablePanel = new JPanel(new MigLayout("ins 0"));

        scheduleTableModel = new ScheduleTableModel();
        scheduleTable = new JideTable(scheduleTableModel);
        // Single selection: all the editing code works on the one index returned by
        // getSelectedRow.
        scheduleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        ListSelectionModel listSelectionModel = scheduleTable.getSelectionModel();
        // This listener drives the whole detail area. Every change in selection reloads the tabs
        // and switches editing on or off.
        listSelectionModel.addListSelectionListener(new ScheduleSelectionListener());
        scheduleTable.setSelectionModel(listSelectionModel);

        // The copy and cut actions call this handler's exportToClipboard directly, and paste calls
        // its importData overload.
        scheduleTable.setTransferHandler(scheduleTransferHandler);
        scheduleTable.setFillsViewportHeight(true);

        // Popup Menu
        popupMenu = new JPopupMenu();
        popupMenu.add(cutAction);
        popupMenu.add(copyAction);
        popupMenu.add(pasteAction);

        JMenuItem addMenuItem = new JMenuItem(addAction);
        addMenuItem.setIcon(null);
        popupMenu.add(addMenuItem);

        JMenuItem deleteMenuItem = new JMenuItem(deleteAction);
        deleteMenuItem.setIcon(null);
        popupMenu.add(deleteMenuItem);

        scheduleTable.addMouseListener(new SchedulePopupListener());

        // Copy, cut and delete start disabled until a row is selected. Paste starts from whatever
        // the clipboard holds right now.
        enablePopupItems(false);
        maybeEnablePaste();

        // Clipboard Monitoring
        getClipboard().addFlavorListener(scheduleFlavorListener);

        // key bindings
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // Binds the platform menu shortcut (Ctrl or Cmd) with C, X and V to named actions. The
        // no-arg getInputMap is the WHEN_FOCUSED map, so these keys work only while the table has
        // focus.
        scheduleTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask), "copy");
        scheduleTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask), "cut");
        scheduleTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask), "paste");

        // Putting the actions under "copy", "cut" and "paste" in the action map makes the
        // keystrokes above run this panel's actions.
        scheduleTable.getActionMap().put("copy", copyAction);
        scheduleTable.getActionMap().put("cut", cutAction);
        scheduleTable.getActionMap().put("paste", pasteAction);

        JButton addScheduleButton = new JideToolbarButton(addAction);
        JButton deleteScheduleButton = new JideToolbarButton(deleteAction);

        // A warning label appears above the table only when the module license reports the edition
        // "embedded". When there is no license object, no label is shown.
        LicenseDetails license = workspace.getContext().getLicenseState("com.garvozo.reporting").getModuleLicense();
        if (license != null) {
            String edition = license.getLicenseDetail("edition");
            if ("embedded".equals(edition)) {
                JLabel warningLabel = new JLabel(BundleUtil.i18n("reporting.Schedule.Panel.License.Warn"),
                        VectorIcons.get("warning"), SwingConstants.CENTER);

                scheduleTablePanel.add(warningLabel, "wrap, alignx center");
            }
        }

        // The scroll pane spans two layout rows so that the add and delete buttons stack to its
        // right. "pushy, ay 0%" keeps the delete button at the top of the leftover space.
        scheduleTablePanel.add(new JScrollPane(scheduleTable), "grow, pushx, spany2");
        scheduleTablePanel.add(addScheduleButton, "wrap");
        scheduleTablePanel.add(deleteScheduleButton, "skip, pushy, ay 0%");

        // add detail panels
        scheduleEditorPanel = new JPanel(new MigLayout());

        enabledCheckbox = new JCheckBox(BundleUtil.i18n("reporting.Schedule.Panel.Enabled"));

        cronScheduleEditor = new CronScheduleEditor();
        cronScheduleEditor.addPropertyChangeListener(
                new ScheduleChangeListener());

        // Writes the checkbox state into the selected schedule and refreshes its row so the gray
        // "(disabled)" look follows. When updateDetailPane calls setSelected and the state
        // changes, this also fires, and it writes back the schedule's own value.
        enabledCheckbox.addItemListener(event -> {
            Object source = event.getSource();
            if (source.equals(enabledCheckbox)) {
                List<ReportSchedule> reportSchedules = report.getSchedules();
                int index = scheduleTable.getSelectedRow();

                ReportSchedule schedule = getSelectedSchedule();
                schedule.setEnabled(enabledCheckbox.isSelected());

                // Puts the schedule back at its row index and then hands the whole list to
                // setSchedules.
                reportSchedules.set(index, schedule);
                report.setSchedules(reportSchedules);
                scheduleTableModel.fireTableRowsUpdated(index, index);
            }
        });

        scheduleEditorPanel.add(new HeaderLabel(
                        BundleUtil.i18n("reporting.ScheduleTable.ScheduleColumn")),
                "wrap");

        scheduleEditorPanel.add(cronScheduleEditor, "wrap");
        scheduleEditorPanel.add(new HeaderLabel(
                        BundleUtil.i18n("reporting.Schedule.Panel.Options")),
                "wrap");
        scheduleEditorPanel.add(enabledCheckbox);

        actionsPanel = new ActionsPanel();
        parametersPanel = new ScheduledParametersPanel(workspace, report);

        // The parameters panel reports edits under the property "param_change_prop". These are
        // copied into the selected schedule's parameter map, and they are ignored while no
        // schedule is selected.
        parametersPanel.addPropertyChangeListener(evt -> {
            if (getSelectedSchedule() != null) {
                if (evt.getPropertyName().equals("param_change_prop")) {
                    getSelectedSchedule().setScheduleParameterMap(parametersPanel.getScheduleParameters());
                }
            }
        });

        // Tabbed panes
        JScrollPane editorScrollPane = new JScrollPane(scheduleEditorPanel);
        editorScrollPane.setBorder(BorderFactory.createEmptyBorder());

        JScrollPane parameterScrollPane = new JScrollPane(parametersPanel);
        parameterScrollPane.setBorder(BorderFactory.createEmptyBorder());

        // The tab order is Schedule, Parameters, Actions.
        detailPane = new JTabbedPane(JTabbedPane.TOP);

        detailPane.addTab(BundleUtil.i18n("reporting.ScheduleTable.ScheduleTab"),
                editorScrollPane);

        detailPane.addTab(BundleUtil.i18n("reporting.ScheduleTable.ParametersTab"),
                parameterScrollPane);

        detailPane.addTab(BundleUtil.i18n("reporting.ScheduleTable.ActionsTab"),
                actionsPanel);

        addPane(scheduleTablePanel);
        addPane(detailPane);
        // Editing starts disabled and stays so until ScheduleSelectionListener sees a selected
        // row.
        enableDetails(false);
    }

    /**
     * Localized noun for the schedule add and delete labels. ActionsPanel has its own getNoun that
     * hides this one inside that class.
     */
    private String getNoun() {
        return BundleUtil.i18n("reporting.Schedule.Panel.Noun");
    }

    /**
     * Appends a default ReportSchedule at the end of the list, creating the list when the report
     * has none. It then selects the new row, which loads it into the tabs through
     * ScheduleSelectionListener. For example, with 3 schedules the new one goes in at index 3 and
     * row 3 is selected.
     */
    private void onAddSchedule() {
        ReportSchedule reportSchedule = new ReportSchedule();

        List<ReportSchedule> reportSchedules = report.getSchedules();
        if (reportSchedules == null) {
            reportSchedules = new LinkedList<>();
        }

        int index = reportSchedules.size();
        reportSchedules.add(reportSchedule);
        report.setSchedules(reportSchedules);
        scheduleTableModel.fireTableRowsInserted(index, index);
        scheduleTable.setRowSelectionInterval(index, index);
    }

    /**
     * Removes the selected schedule, then selects the row at the same index or else the last row.
     * For example, deleting index 2 of 3 leaves 2 schedules, so index 1 is selected. When none
     * remain, the index becomes -1 and nothing is selected. The delete action is enabled only
     * while a row is selected.
     */
    private void onDeleteSchedule() {
        int oldIndex = scheduleTable.getSelectedRow();
        List<ReportSchedule> reportSchedules = report.getSchedules();
        reportSchedules.remove(oldIndex);
        report.setSchedules(reportSchedules);
        // fireTableDataChanged clears the table selection, so the selection call below is what
        // selects a row again.
        scheduleTableModel.fireTableDataChanged();

        // select different row
        if (oldIndex >= reportSchedules.size()) {
            oldIndex = reportSchedules.size() - 1;
        }

        if (oldIndex >= 0) {
            scheduleTable.setRowSelectionInterval(oldIndex, oldIndex);
        }
    }


    /**
     * Has nothing to do here, because every edit in this panel already writes straight into the
     * report as it happens.
     */
    @Override
    public void commitChanges(ReportResource report) {
    }

    /**
     * Refreshes the parameters tab for the current selection. When rows exist but none is
     * selected, it selects the first row, which loads that row into the tabs.
     */
    @Override
    public void onActivate() {
        if (parametersPanel != null) {
            parametersPanel.updateDetailPane(getSelectedSchedule());
        }

        if (scheduleTableModel.getRowCount() > 0) {
            int index = scheduleTable.getSelectedRow();
            if (index < 0) {
                scheduleTable.setRowSelectionInterval(0, 0);
            }
        }
    }

    @Override
    public void onDeactivate() {
    }

    /**
     * Detaches the listener from the system clipboard and clears its panel reference, so any
     * flavor event that still arrives does nothing.
     */
    @Override
    public void dispose(){
        getClipboard().removeFlavorListener(scheduleFlavorListener);
        scheduleFlavorListener.dispose();
    }

    /**
     * Loads a schedule into the editors. A null schedule, or one with an empty cron, shows the
     * standard five-field cron "0 0 * * *", which means minute 0 of hour 0 every day. The enabled
     * checkbox keeps its last state when there is no schedule.
     */
    private void updateDetailPane(ReportSchedule selectedSchedule) {
        String cronString = "";

        if (selectedSchedule != null) {
            cronString = selectedSchedule.getCron();
        }

        if (StringUtils.isEmpty(cronString)) {
            cronString = "0 0 * * *";
        }

        cronScheduleEditor.setCronString(cronString);

        if (selectedSchedule != null) {
            enabledCheckbox.setSelected(selectedSchedule.isEnabled());
        }

        parametersPanel.updateDetailPane(selectedSchedule);
        actionsPanel.updateDetailPane();
    }

    /**
     * Switches editing of the detail tabs on or off. How the parameters and actions panels react
     * to showDetails is up to each of them.
     */
    private void enableDetails( boolean doShow ) {
        enabledCheckbox.setEnabled(doShow);
        cronScheduleEditor.setEnabled(doShow);
        parametersPanel.showDetails(doShow);
        actionsPanel.showDetails(doShow);
        revalidate();
    }

    /**
     * Switches the selection-dependent actions on or off. Paste is left out; its state follows the
     * clipboard.
     */
    private void enablePopupItems(boolean doShow) {
        deleteAction.setEnabled(doShow);
        copyAction.setEnabled(doShow);
        cutAction.setEnabled(doShow);
    }

    /**
     * @return Selected {@link ReportSchedule}.
     */
    public ReportSchedule getSelectedSchedule() {
        // Uses the table's view row directly as the index into report.getSchedules(), with no
        // conversion, so the table rows must stay in list order. It returns null when no row is
        // selected.
        int index = scheduleTable.getSelectedRow();
        if (index >= 0) {
            return report.getSchedules().get(index);
        }
        return null;
    }

    /**
     * Copies the cron editor's "cronString" value into the selected schedule and refreshes its row
     * so the description column shows the new value.
     */
    class ScheduleChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("cronString")) {
                List<ReportSchedule> reportSchedules = report.getSchedules();
                int index = scheduleTable.getSelectedRow();

                ReportSchedule schedule = getSelectedSchedule();
                if (schedule != null) {
                    schedule.setCron(cronScheduleEditor.getCronString());

                    reportSchedules.set(index, schedule);
                    report.setSchedules(reportSchedules);
                }

                scheduleTableModel.fireTableRowsUpdated(index, index);
            }
        }
    }

    /**
     * Reads straight from report.getSchedules() on every call. Column 0 shows a readable
     * description of the cron expression and column 1 a comma-separated list of action names.
     * Disabled schedules are wrapped in HTML gray.
     */
    class ScheduleTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            if (report == null || report.getSchedules() == null) {
                return 0;
            }
            return report.getSchedules().size();
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return BundleUtil.i18n("reporting.ScheduleTable.ScheduleColumn");
                case 1:
                    return BundleUtil.i18n("reporting.ScheduleTable.ActionsColumn");
            }

            return null;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Swing labels render text that starts with "<html>" as HTML, which is how the gray
            // styling reaches the table cells.
            String htmlGrayStart = "<html><font color=\"gray\">";
            String htmlGrayEnd = "</font>";
            List<ReportSchedule> schedules = report.getSchedules();

            if (rowIndex >= 0 && rowIndex < schedules.size()) {

                ReportSchedule schedule = schedules.get(rowIndex);
                String scheduleDescription;
                StringBuilder actionList;

                switch (columnIndex) {
                    case 0:
                        try {
                            if ( schedule.isEnabled() ) {
                                // CronExpressionDescriptor turns the cron string into a sentence.
                                // If parsing fails with a ParseException or NumberFormatException,
                                // the cell shows "Invalid schedule pattern: " plus the raw string,
                                // and a warning is logged.
                                scheduleDescription = CronExpressionDescriptor.getDescription(
                                        schedule.getCron());
                            }
                            else {
                                scheduleDescription = htmlGrayStart +
                                        CronExpressionDescriptor.getDescription(schedule.getCron()) +
                                        " (disabled)" + htmlGrayEnd;
                            }

                            return scheduleDescription;
                        } catch (ParseException | NumberFormatException e) {
                            scheduleDescription = "Invalid schedule pattern: " + schedule.getCron();
                            LogUtil.getLogger("report.Designer").warn(scheduleDescription);
                            return scheduleDescription;
                        }

                    case 1:
                        actionList = new StringBuilder();
                        // Joins the action names with ", ". The separator is added only once the
                        // builder is non-blank, so the names "Email" and "Print" give "Email,
                        // Print".
                        for (AbstractReportActionConfig distributionConfig : schedule.getReportActionConfigs()) {
                            if( !StringUtils.isBlank(actionList.toString()) ) {
                                actionList.append(", ");
                            }

                            actionList.append(distributionConfig.getName());
                        }

                        // The gray wrapper is added after the loop so that the blank check inside
                        // the loop only ever sees action names.
                        if (!schedule.isEnabled() ) {
                            actionList.insert(0, htmlGrayStart);
                            actionList.append(htmlGrayEnd);
                        }

                        return actionList.toString();
                }
            }

            // Returns null for a row outside the list or a column other than 0 and 1.
            return null;
        }
    }

    /**
     * Runs on every selection event, including the adjusting ones. It reloads the tabs and turns
     * editing and the copy, cut and delete actions on exactly when a row is selected.
     */
    class ScheduleSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            updateDetailPane(getSelectedSchedule());
            enableDetails(scheduleTable.getSelectedRow() >= 0);
            enablePopupItems(scheduleTable.getSelectedRow() >= 0);
        }
    }

    /**
     * The Actions tab is a horizontal split. On the left is a table of the selected schedule's
     * actions with add, run and delete buttons; on the right is the editor panel for the selected
     * action, swapped on each selection.
     */
    class ActionsPanel extends JideSplitPane {
        /**
         * Placeholder shown on the right while no action is selected.
         */
        final JPanel blankPanel = new JPanel(new MigLayout());
        JideTable actionsTable;
        ActionTableModel actionTableModel;
        JPanel actionDetailPanel;
        JScrollPane actionDetailPane;
        JButton addActionButton;
        JButton runActionButton;
        JButton deleteActionButton;
        /**
         * A single listener that is moved from one detail panel to the next, so only the panel on
         * screen can write configs back.
         */
        ActionPanelChangeListener detailChangeListener = new ActionPanelChangeListener();
        /**
         * Divider position in pixels, kept across panel swaps. It starts at 175 and is updated
         * from the split each time the selection changes.
         */
        int dividerLocation = 175;
        /**
         * True while a run-now worker is in flight. It keeps the run button disabled even when the
         * action selection changes.
         */
        boolean runNowIsRunning = false;

        public ActionsPanel() {
            super(JideSplitPane.HORIZONTAL_SPLIT);

            actionTableModel = new ActionTableModel();
            actionsTable = new JideTable(actionTableModel);
            actionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // There is no header, because the table has one unnamed column.
            actionsTable.setTableHeader(null);

            ListSelectionModel listSelectionModel = actionsTable.getSelectionModel();
            listSelectionModel.addListSelectionListener(new ActionSelectionListener());
            actionsTable.setSelectionModel(listSelectionModel);

            // Opens the popup of action types below this button. The label uses
            // ActionsPanel.getNoun.
            addActionButton = new JideToolbarButton(new AbstractAction(
                    BundleUtil.i18n("CRUDTable.Add", getNoun()),
                    ADD_ICON
            ) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    onAddAction(event);
                }
            });

            // Serializes the whole report and the selected schedule with fresh serializers, then
            // hands them, the project and report identifiers, and the selected config object
            // itself to ExecuteNowWorker. Any failure while building the request is shown in an
            // error dialog, and in that case no worker is started.
            runActionButton = new JideToolbarButton(new AbstractAction(
                    BundleUtil.i18n("reporting.Actions.Panel.Play", getNoun()),
                    VectorIcons.get("controls-forward")
            ) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    AbstractReportActionConfig selectedAction = getSelectedAction();
                    if( selectedAction != null ) {
                        String projectName = workspace.getContext().getProject().getName();
                        Resource resource = workspace.getContext().getProject()
                                .getResource(resourceId).orElse(null);
                        String reportPath = ResourceUtil.subPath(resource);

                        try {
                            XMLSerializer serializer = workspace.getContext().createSerializer();
                            byte[] reportResourceBytes = serializer.serializeBinary(report, true);

                            serializer = workspace.getContext().createSerializer();
                            byte[] reportScheduleBytes = serializer.serializeBinary(getSelectedSchedule(), true);

                            new ExecuteNowWorker(
                                    projectName,
                                    resourceId.getName(),
                                    reportPath,
                                    reportResourceBytes,
                                    reportScheduleBytes,
                                    selectedAction
                            ).execute();
                        } catch (Exception ex) {
                            ErrorUtil.showError(ex);
                        }
                    }
                }
            });

            deleteActionButton = new JideToolbarButton(new AbstractAction(
                    BundleUtil.i18n("CRUDTable.Delete", getNoun()),
                    DELETE_ICON
            ) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    onDeleteAction();
                }
            });

            JPanel panel = new JPanel(new MigLayout());
            panel.add(new JScrollPane(actionsTable), "grow, pushx, spany3");
            panel.add(addActionButton, "wrap");
            panel.add(runActionButton, "wrap");
            panel.add(deleteActionButton, "skip, pushy, ay 0%");

            // Run and delete stay disabled until an action row is selected.
            runActionButton.setEnabled(false);
            deleteActionButton.setEnabled(false);

            addPane(panel);
            // The change listener is registered on the blank panel from the start, so the first
            // remove in ActionSelectionListener has a matching registration.
            actionDetailPanel = blankPanel;
            actionDetailPanel.addPropertyChangeListener("distChange", detailChangeListener);
            actionDetailPane = new JScrollPane(actionDetailPanel);
            actionDetailPane.setBorder(BorderFactory.createEmptyBorder());
            addPane(actionDetailPane);
            setShowGripper(true);
            // Applies the initial divider position through EDTUtil once this panel has been
            // displayed.
            EDTUtil.invokeAfterFirstDisplayed(this, () -> setDividerLocation(0, dividerLocation));
        }

        /**
         * Calls the RPC on a background thread. Its done method shows any errors on the event
         * thread and re-enables the run button.
         */
        private class ExecuteNowWorker extends SwingWorker<List<String>, Void> {

            private final String projectName;
            private final String reportName;
            private final String reportPath;
            private final byte[] reportResource;
            private final byte[] reportSchedule;
            private final AbstractReportActionConfig distributionConfig;

            private ExecuteNowWorker(String projectName,
                                     String reportName,
                                     String reportPath,
                                     byte[] reportResource,
                                     byte[] reportSchedule,
                                     AbstractReportActionConfig distributionConfig) {
                this.projectName = projectName;
                this.reportName = reportName;
                this.reportPath = reportPath;
                this.reportResource = reportResource;
                this.reportSchedule = reportSchedule;
                this.distributionConfig = distributionConfig;
                // The worker is created on the event thread from the run button's action, so the
                // busy flag is set and the button disabled before execute starts the background
                // work.
                runNowIsRunning = true;
                runActionButton.setEnabled(false);
            }

            @Override
            protected List<String> doInBackground() throws Exception {
                ReportRpc rpc = workspace.getRpc();

                // The RPC returns a list of error strings. A null or empty list counts as success
                // and shows no dialog.
                return rpc.execute(
                        projectName,
                        reportResource,
                        reportSchedule,
                        distributionConfig,
                        reportName,
                        reportPath
                );
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure from doInBackground wrapped in ExecutionException;
                    // that wrapper is unwrapped below so the dialog shows the real cause.
                    List<String> errors = get();
                    if (errors != null && !errors.isEmpty()) {
                        // Builds an HTML message: a localized header, a blank line, then one error
                        // per line.
                        StringBuilder errorBuilder = new StringBuilder(200);
                        errorBuilder.append("<html>");
                        errorBuilder.append(BundleUtil.i18n("reporting.ActionsPanel.RunNow.Error.Message"));
                        errorBuilder.append("<br><br>");

                        for (String error : errors) {
                            errorBuilder.append(error).append("<br>");
                        }

                        ErrorUtil.showError(
                                errorBuilder.toString(),
                                BundleUtil.i18n("reporting.ActionsPanel.RunNow.Error.Title")
                        );
                    }
                } catch (Exception ex) {
                    if (ex instanceof ExecutionException) {
                        ErrorUtil.showError(ex.getCause());
                    } else {
                        ErrorUtil.showError(ex);
                    }
                }

                // Runs after both success and failure. The run button comes back only if an action
                // is still selected.
                runNowIsRunning = false;
                runActionButton.setEnabled(actionsTable.getSelectedRow() >= 0);
            }
        }

        /**
         * Shows the action type popup anchored at the bottom-left corner of the button that was
         * clicked.
         */
        private void onAddAction(ActionEvent event) {
            JComponent component = (JComponent) event.getSource();
            getActionPopup().show(component, 0, component.getHeight());
        }

        /**
         * Removes the selected action and writes the list back with both tables refreshed.
         * getSelectedScheduleActions never returns null, so the branch is always taken.
         */
        private void onDeleteAction() {
            List<AbstractReportActionConfig> actions = getSelectedScheduleActions();
            if (actions != null) {
                int index = actionsTable.getSelectedRow();
                actions.remove(index);
                setSelectedScheduleActions(actions, true);
            }
        }

        /**
         * Builds a new popup on each call with one "New ..." item per entry in actionNameMap; the
         * localized pattern is filled in by String.format. Choosing an item creates the config by
         * reflection, appends it, writes the list back and selects the new last row. For example,
         * with 2 actions the new one is at index 2. Reflection failures are only printed to
         * stderr, and then nothing is added.
         */
        private JPopupMenu getActionPopup() {
            JPopupMenu popup = new JPopupMenu();

            for (String key : actionNameMap.keySet()) {
                popup.add(new AbstractAction(String.format(BundleUtil.i18n("reporting.ActionsPanel.New"), actionNameMap.get(key))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        List<AbstractReportActionConfig> actions = getSelectedScheduleActions();
                        if (actions == null) {
                            actions = new LinkedList<>();
                        }

                        Class<? extends AbstractReportActionConfig> clazz = actionClassMap.get(key);
                        try {
                            Constructor<? extends AbstractReportActionConfig> ctor = clazz.getConstructor();

                            AbstractReportActionConfig config = ctor.newInstance();
                            actions.add(config);
                            setSelectedScheduleActions(actions, true);

                            int index = actions.size() - 1;
                            actionsTable.setRowSelectionInterval(index, index);
                        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException |
                                 IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }

            return popup;
        }

        /**
         * Returns whatever list the selected schedule holds, so changes to it go straight into
         * that schedule. With no schedule selected it returns a new empty list, so callers never
         * get null.
         */
        private List<AbstractReportActionConfig> getSelectedScheduleActions() {
            ReportSchedule selectedSchedule = getSelectedSchedule();
            if (selectedSchedule != null) {
                return selectedSchedule.getReportActionConfigs();
            }
            return new LinkedList<>();
        }

        /**
         * Stores the list on the selected schedule and puts the schedule back at its row. With
         * tableDataChanged set, it refreshes the action table, which clears its selection, and
         * refreshes the schedule row's Actions column. The detail change listener passes false so
         * that editing a field leaves the current selection and panel in place.
         */
        private void setSelectedScheduleActions(List<AbstractReportActionConfig> configList, boolean tableDataChanged) {
            ReportSchedule reportSchedule = getSelectedSchedule();
            reportSchedule.setReportActionConfigs(configList);
            report.getSchedules().set(scheduleTable.getSelectedRow(), reportSchedule);
            if (tableDataChanged) {
                actionTableModel.fireTableDataChanged();
                scheduleTableModel.fireTableRowsUpdated(scheduleTable.getSelectedRow(), scheduleTable.getSelectedRow());
            }
        }

        /**
         * Maps the selected action row to the same index in the selected schedule's list. It
         * returns null when no row is selected.
         */
        private AbstractReportActionConfig getSelectedAction() {
            AbstractReportActionConfig config = null;
            List<AbstractReportActionConfig> configs = getSelectedScheduleActions();
            int index = actionsTable.getSelectedRow();
            if (index > -1) {
                config = configs.get(index);
            }
            return config;
        }


        /**
         * Hides SchedulePanel.getNoun inside this class, so the add, run and delete labels here
         * use the action noun.
         */
        public String getNoun() {
            return BundleUtil.i18n("reporting.ActionsPanel.noun");
        }

        /**
         * Only the table and the add button are toggled here. Run and delete follow the action
         * selection instead.
         */
        public void showDetails(boolean doShow) {
            actionsTable.setEnabled(doShow);
            addActionButton.setEnabled(doShow);
        }

        /**
         * Reloads the action table for a newly selected schedule. The data-changed event clears
         * the action selection, which puts the blank panel back on the right.
         */
        public void updateDetailPane() {
            actionTableModel.fireTableDataChanged();
        }

        class ActionSelectionListener implements ListSelectionListener {

            @Override
            public void valueChanged(ListSelectionEvent e) {

                // Saves the divider before the right pane is replaced and sets it again
                // afterwards, so the user's position survives the swap.
                dividerLocation = getDividerLocation(0);

                // The listener is detached before applyConfig and attached only after it, so any
                // "distChange" fired while loading a config is not written back.
                actionDetailPanel.removePropertyChangeListener("distChange", detailChangeListener);

                if (actionsTable.getSelectedRow() >= 0) {
                    AbstractReportActionConfig config = getSelectedAction();
                    String id = config.getDistributionTypeId();
                    AbstractActionPanel detailPanel = actionPanelMap.getUnchecked(id);
                    detailPanel.applyConfig(config);
                    actionDetailPanel = detailPanel;

                    // While a run is in flight the run button stays disabled even though an action
                    // is now selected.
                    runActionButton.setEnabled(!runNowIsRunning);
                    deleteActionButton.setEnabled(true);
                } else {
                    actionDetailPanel = blankPanel;
                    runActionButton.setEnabled(false);
                    deleteActionButton.setEnabled(false);
                }

                setPaneAt(actionDetailPanel, 1);
                revalidate();

                actionDetailPanel.addPropertyChangeListener("distChange", detailChangeListener);
                setDividerLocation(0, dividerLocation);
            }
        }

        /**
         * When the panel on screen fires "distChange", reads its config and stores it at the
         * selected action index without refreshing the tables. If the index is out of range, the
         * list is written back unchanged.
         */
        class ActionPanelChangeListener implements PropertyChangeListener {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("distChange")) {
                    if (actionDetailPanel instanceof AbstractActionPanel) {
                        AbstractActionPanel distributionPanel = (AbstractActionPanel) actionDetailPanel;
                        List<AbstractReportActionConfig> configs = getSelectedScheduleActions();
                        AbstractReportActionConfig config = distributionPanel.getConfig();
                        int index = actionsTable.getSelectedRow();
                        if (index >= 0 && index < getSelectedScheduleActions().size()) {
                            configs.set(index, config);
                        }
                        setSelectedScheduleActions(configs, false);
                    }
                }
            }
        }

        /**
         * A single-column model that reads the selected schedule's action list on each call and
         * shows each config's name.
         */
        class ActionTableModel extends AbstractTableModel {
            @Override
            public int getRowCount() {
                List<AbstractReportActionConfig> actions = getSelectedScheduleActions();
                if (actions != null) {
                    return actions.size();
                }
                return 0;
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                List<AbstractReportActionConfig> actions = getSelectedScheduleActions();

                if (rowIndex >= 0 && rowIndex < actions.size()) {
                    return actions.get(rowIndex).getName();
                }
                return null;
            }

            @Override
            public String getColumnName(int columnIndex) {
                return null;
            }
        }
    }

    /**
     * The system clipboard is shared with other applications, so its contents may hold none of
     * this panel's data.
     */
    Clipboard getClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Puts copies of the selected schedules on the clipboard and enables paste at once, without
     * waiting for a flavor event.
     */
    void doCopySchedules() {
        scheduleTransferHandler.exportToClipboard(scheduleTable, getClipboard(), TransferHandler.COPY);
        pasteAction.setEnabled(true);
    }

    /**
     * Like copy, but MOVE makes the handler's exportDone remove the cut schedules from the report.
     */
    void doCutSchedules() {
        scheduleTransferHandler.exportToClipboard(scheduleTable, getClipboard(), TransferHandler.MOVE);
        pasteAction.setEnabled(true);
    }

    /**
     * Appends whatever schedules the clipboard holds. Unsupported contents are skipped inside
     * importData.
     */
    void doPasteSchedules() {
        Transferable t = getClipboard().getContents(null);
        if (t != null) {
            scheduleTransferHandler.importData(t);
        }
    }

    /**
     * Enables paste only when the clipboard offers FLAVOR_SCHEDULE_LIST. getContents throws
     * IllegalStateException when the clipboard is unavailable, and then the current paste state is
     * kept.
     */
    void maybeEnablePaste() {
        try {
            Transferable trans = getClipboard().getContents(null);
            pasteAction.setEnabled(trans != null && trans.isDataFlavorSupported(FLAVOR_SCHEDULE_LIST));
        } catch (IllegalArgumentException | IllegalStateException e) {
            // clipboard not accessible; leave the paste state unchanged
        }
    }

    /**
     * Flavor for a Java List of schedules. ScheduleTransferable compares flavors against this
     * constant by reference.
     */
    public final static DataFlavor FLAVOR_SCHEDULE_LIST = new DataFlavor(List.class, null);


    /**
     * A static nested class, so it reaches the panel only through its field. dispose clears that
     * field, and with it the last tie from the clipboard's listener to this panel.
     */
    static class ScheduleFlavorListener implements FlavorListener {
        private SchedulePanel panel;

        private ScheduleFlavorListener(SchedulePanel panel) {
            this.panel = panel;
        }

        @Override
        public void flavorsChanged(FlavorEvent e) {
            if (panel != null) {
                panel.maybeEnablePaste();
            }
        }

        private void dispose() {
            panel = null;
        }
    }

    /**
     * Carries schedules as a List. canImport and importData here are new overloads that take a
     * bare Transferable, and doPasteSchedules calls them directly.
     */
    class ScheduleTransferHandler extends TransferHandler {


        @Override
        public int getSourceActions(JComponent c) {
            return COPY_OR_MOVE;
        }


        @Override
        protected Transferable createTransferable(JComponent component) {
            // Wraps each selected schedule in a new ReportSchedule built by the copy constructor,
            // so the clipboard holds separate objects rather than the report's own.
            List<ReportSchedule> selectedSchedules = new LinkedList<>();
            if (component instanceof JideTable) {
                JideTable table = (JideTable) component;

                List<ReportSchedule> reportSchedules = report.getSchedules();
                int[] selectedRows = table.getSelectedRows();
                for (int selectedRow : selectedRows) {
                    selectedSchedules.add(new ReportSchedule(reportSchedules.get(selectedRow)));
                }
            }
            return new ScheduleTransferable(selectedSchedules);
        }


        @Override
        protected void exportDone(JComponent component, Transferable t, int action) {
            // After a cut, removes each transferred schedule with List.remove(Object). That finds
            // the originals only if ReportSchedule.equals treats a copy as equal. The data-changed
            // event then clears the selection.
            if (action == TransferHandler.MOVE && component instanceof JideTable) {
                try {
                    @SuppressWarnings("unchecked") List<ReportSchedule> movedSchedules =
                            (List<ReportSchedule>) t.getTransferData(FLAVOR_SCHEDULE_LIST);
                    List<ReportSchedule> reportSchedules = report.getSchedules();
                    for (ReportSchedule schedule : movedSchedules) {
                        reportSchedules.remove(schedule);
                    }
                    report.setSchedules(reportSchedules);
                    scheduleTableModel.fireTableDataChanged();
                } catch (UnsupportedFlavorException | IOException e) {
                    ErrorUtil.showError("Unable to complete move: ", e);
                }
            }
        }

        public boolean canImport(Transferable transferable) {
            return transferable.isDataFlavorSupported(FLAVOR_SCHEDULE_LIST);
        }

        /**
         * Appends a fresh copy of each imported schedule after dropping unknown parameters, so
         * pasting the same clipboard twice adds two independent sets. It returns true only when
         * the flavor is supported and the data was read.
         */
        public boolean importData(Transferable transferable) {
            boolean success = canImport(transferable);
            if (success) {
                success = false;
                try {
                    @SuppressWarnings("unchecked") List<ReportSchedule> importedSchedules =
                            (List<ReportSchedule>) transferable.getTransferData(FLAVOR_SCHEDULE_LIST);
                    List<ReportSchedule> reportSchedules = report.getSchedules();
                    if (reportSchedules == null) {
                        reportSchedules = new LinkedList<>();
                    }
                    // Removes the parameter map entries on the transferred objects themselves
                    // before they are copied into the report.
                    importedSchedules = getSanitizedSchedules(importedSchedules);

                    for (ReportSchedule schedule : importedSchedules) {
                        reportSchedules.add(new ReportSchedule(schedule));
                    }
                    report.setSchedules(reportSchedules);
                    scheduleTableModel.fireTableDataChanged();
                    success = true;
                } catch (UnsupportedFlavorException | IOException e) {
                    ErrorUtil.showError("Unable to import schedule(s): ", e);
                }
            }
            return success;
        }

        /**
         * Keeps only the parameter entries whose key names a non-blank parameter in the report's
         * data configuration. With no data config, or no parameters, every entry is removed. For
         * example, report parameters {start, end} and a schedule map {start, shift} leave {start}.
         */
        private List<ReportSchedule> getSanitizedSchedules(List<ReportSchedule> transferredSchedules) {
            // clean up transferred parameters to only have sql parameters / data parameters
            List<ReportParameter> parameters = null;
            ReportDataConfiguration dataConfig = report.getDataConfig();
            if (dataConfig != null) {
                parameters = report.getDataConfig().getParameters();
            }
            if (parameters == null) {
                parameters = new LinkedList<>();
            }
            Set<String> parameterNames = new HashSet<>();
            for (ReportParameter parameter : parameters) {
                if (StringUtils.isNotBlank(parameter.getName())) {
                    parameterNames.add(parameter.getName());
                }
            }

            for (ReportSchedule schedule : transferredSchedules) {
                Map<String, ScheduleParameter> sanitizedParameterMap = schedule.getScheduleParameterMap();
                Iterator<Map.Entry<String, ScheduleParameter>> iterator = sanitizedParameterMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ScheduleParameter> entry = iterator.next();
                    if (!parameterNames.contains(entry.getKey())) {
                        iterator.remove();
                    }
                }
                schedule.setScheduleParameterMap(sanitizedParameterMap);
            }

            return transferredSchedules;
        }
    }

    /**
     * Holds the list it is given and offers the single flavor FLAVOR_SCHEDULE_LIST, matched by
     * reference.
     */
    static class ScheduleTransferable implements Transferable {

        List<ReportSchedule> schedules;
        protected DataFlavor[] supportedFlavors;

        public ScheduleTransferable(List<ReportSchedule> schedules) {
            this.schedules = schedules;
            supportedFlavors = new DataFlavor[]{FLAVOR_SCHEDULE_LIST};
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return supportedFlavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return (FLAVOR_SCHEDULE_LIST == flavor);
        }


        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (FLAVOR_SCHEDULE_LIST == flavor) {
                return schedules;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }

    /**
     * Checks both press and release, because which of the two is the popup trigger differs between
     * platforms.
     */
    class SchedulePopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}

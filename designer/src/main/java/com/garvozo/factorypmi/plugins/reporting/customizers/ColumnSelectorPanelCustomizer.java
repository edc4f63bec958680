/*
 * Edits the list of dataset configurations of a ColumnSelectorPanel on working copies: a list of
 * datasets on the left and, on the right, the grouping title and column settings of the selected
 * one. setObject or setObjects either calls init or shows an error label. init copies the panel's
 * datasets into a DscListModel. Selecting a row first commits the previously shown dataset, then
 * loads the new one into ColumnSettingsTableModel. Nothing reaches the panel until tryCommit,
 * which flushes pending edits, removes the "_in"/"_out" property adapters of every name in
 * deletedProps, and hands the working list to the panel.
 */
package com.garvozo.factorypmi.plugins.reporting.customizers;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.plugins.reporting.components.ColumnSelectorPanel;
import com.garvozo.factorypmi.plugins.reporting.components.columnselector.DataSetConfig;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ColumnSelectorPanelCustomizer extends JPanel implements VisionCustomizer, ListSelectionListener
{
    JDialog owner;
    ColumnSelectorPanel csp;
    DscListModel listModel;
    ColumnSettingsTableModel tableModel;
    /**
     * Dataset whose settings are on screen; valueChanged and tryCommit write the field and table
     * contents back into it before it changes or the list is handed over.
     */
    DataSetConfig currentDataset = null;
    JTextField groupTitle;
    JTable table;
    TitledBorder settingsBorder;
    JList list;
    JPanel rightPanel;

    /** A set of all property names (ie dataset names) that have been deleted. Use to clean up bindings. */
    Set<String> deletedProps = new HashSet<String>();


    /**
     * Builds the whole UI for a valid panel. groupTitle and table must be created before
     * buildRightPanel runs, because that method places them. Both start disabled until a dataset
     * is selected.
     */
    private void init(final ColumnSelectorPanel panel) {
        csp = panel;
        // The list model works on copies of the panel's DataSetConfig objects, so edits stay local
        // until tryCommit, and closing without commit leaves the panel unchanged.
        listModel = new DscListModel(panel.getDatasets());

        JPanel leftSide = new JPanel(new BorderLayout());
        leftSide.setBorder(BorderFactory.createTitledBorder("DataSets"));
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(this);
        leftSide.add(new JScrollPane(list), BorderLayout.CENTER);
        leftSide.add(buildButtonStack(), BorderLayout.EAST);

        groupTitle = new JTextField();
        groupTitle.setEnabled(false);
        groupTitle.setToolTipText("The title of this dataset if grouping is turned on.");
        tableModel = new ColumnSettingsTableModel();
        table = new JTable(tableModel);
        table.setEnabled(false);
        table.getTableHeader().setReorderingAllowed(false);

        setLayout(new BorderLayout());
        // rightPanel is assigned inline here because valueChanged repaints it after retitling its
        // border.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSide, rightPanel = buildRightPanel());
        splitPane.setDividerLocation(200);
        add(splitPane, BorderLayout.CENTER);
    }

    private Container buildButtonStack() {
        JToolBar tbar = new DefaultToolBar(JToolBar.VERTICAL);
        Action add = new AbstractAction("Add", VectorIcons.get("add")) {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                // A null result (dialog cancelled) or an empty name is silently ignored.
                String name = JOptionPane.showInputDialog(owner, "Name of new DataSet:", "");
                if (name != null && !name.isEmpty()) {
                    // [\w]* allows letters, digits and underscore, so "Line_2" passes and "my
                    // data" is rejected.
                    if (!Pattern.matches("[\\w]*", name))
                        ErrorUtil.showError("This name is invalid. Please use only letters and numbers.");
                    else {
                        // Returns -1 when the name clashes case-insensitively with an existing
                        // dataset; addDataset has already shown the error.
                        int idx = listModel.addDataset(name);
                        // Re-adding a name that was deleted in this session takes it out of
                        // deletedProps, so tryCommit no longer removes the "_in"/"_out" adapters
                        // for that name.
                        deletedProps.remove(name);
                        if (idx != -1)
                            list.setSelectedIndex(idx);
                    }
                }
            }
        };
        Action del = new AbstractAction("Delete", IconUtil.getIcon("delete2")) {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                int idx = list.getSelectedIndex();
                if (idx != -1) {
                    String name = listModel.getDatasets().get(idx).getName();
                    try {
                        // If either check throws IllegalArgumentException, the catch shows its
                        // message and the dataset is kept.
                        DynamicPropertyUtil.checkRemovalLegality(csp, name + "_in", null);
                        DynamicPropertyUtil.checkRemovalLegality(csp, name + "_out", null);

                        // Clearing the selection first makes valueChanged commit the dataset while
                        // its index is still valid and set currentDataset to null before the row
                        // disappears.
                        list.clearSelection();
                        listModel.deleteDataset(idx);
                        deletedProps.add(name);
                        // Selects the row that slid into the freed slot: deleting index 1 of three
                        // selects the former index 2. After deleting the last row, nothing is
                        // selected.
                        if (idx < listModel.getSize())
                            list.setSelectedIndex(idx);
                    } catch (IllegalArgumentException ex) {
                        ErrorUtil.showError(ex.getMessage());
                    }
                }
            }
        };

        Action up = new AbstractAction("Move Up", IconUtil.getIcon("arrow_up_green")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int idx = list.getSelectedIndex();
                if (idx != -1) {
                    // Returns false at the top row. Otherwise the selection follows the moved item
                    // to idx-1, which commits and reloads the same dataset.
                    boolean success = listModel.moveUp(idx);
                    if (success)
                        list.setSelectedIndex(idx-1);
                }
            }
        };
        Action down = new AbstractAction("Move Down", IconUtil.getIcon("arrow_down_green")) {
            public void actionPerformed(ActionEvent actionEvent) {
                int idx = list.getSelectedIndex();
                if (idx != -1) {
                    // Returns false at the bottom row. Otherwise the selection follows the item to
                    // idx+1.
                    boolean success = listModel.moveDown(idx);
                    if (success)
                        list.setSelectedIndex(idx+1);
                }
            }
        };

        tbar.add(add);
        tbar.add(del);
        tbar.add(up);
        tbar.add(down);

        return tbar;
    }

    private JPanel buildRightPanel() {
        // Columns are label, 3dlu gap and a growing field. Rows are title, gap, separator, gap and
        // a growing table.
        FormLayout layout = new FormLayout(
                "left:pref, 3dlu, fill:pref:grow(1)",
                "pref, 10dlu, pref, 3dlu, pref:grow(1)"
        );
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        builder.addLabel("Grouping Title", cc.xy(1, 1));
        builder.add(groupTitle, cc.xy(3, 1));
        builder.addSeparator("Column Settings", cc.xyw(1, 3, 3));
        builder.add(new JScrollPane(table), cc.xyw(1, 5, 3));

        // valueChanged retitles this border to name the dataset being configured.
        settingsBorder = BorderFactory.createTitledBorder("Please select a dataset.");
        builder.setBorder(settingsBorder);
        return builder.getPanel();
    }

    /**
     * Runs on every selection event and always commits the outgoing dataset before loading the new
     * one or clearing the editors. Because of that order, edits survive switching rows.
     */
    public void valueChanged(ListSelectionEvent e) {
        commitDatasetSettings();

        if (list.getSelectedIndex() != -1) {
            currentDataset = listModel.getDatasets().get(list.getSelectedIndex());
            groupTitle.setText(currentDataset.getGroupingTitle());
            groupTitle.setEnabled(true);
            table.setEnabled(true);
            tableModel.loadDatasetConfig(currentDataset);
            settingsBorder.setTitle("Configuring Dataset: " + currentDataset.getName());
        } else {
            currentDataset = null;
            groupTitle.setText("");
            groupTitle.setEnabled(false);
            table.setEnabled(false);
            tableModel.loadDatasetConfig(null);
            settingsBorder.setTitle("Please select a dataset.");
        }

        // Changing a TitledBorder's title does not repaint the panel, so the repaint is requested
        // here.
        rightPanel.repaint();
    }

    /** Make sure that changes made to the current dataset are committed to the dataset config. */
    private void commitDatasetSettings() {
        // Only acts while a dataset is shown. An active cell edit is stopped so its value reaches
        // setValueAt; if the editor rejects the value, the edit is cancelled instead. Only then
        // does saveDataset rebuild the translation and exclusion lists.
        if (currentDataset != null) {
            if (table.isEditing()) {
                if (!table.getCellEditor().stopCellEditing())
                    table.getCellEditor().cancelCellEditing();
            }
            currentDataset.setGroupingTitle(groupTitle.getText());
            tableModel.saveDataset();
        }
    }

    private void initError(String msg) {
        setLayout(new BorderLayout());
        add(new JLabel(msg), BorderLayout.CENTER);
    }

    /**
     * Only a single selected bean can be configured; any other count shows an error label instead
     * of the editor.
     */
    public void setObjects(List beans) {
        if (beans.size() != 1)
            initError("Cannot configure more than one column selector panel at a time.");
        else
            setObject(beans.get(0));
    }

    public boolean externalScroll() { return false; }

    /**
     * Always returns true. It commits the on-screen dataset first so the last edits are included.
     * When csp has no BindingRoot ancestor, adapter removal is skipped but the datasets are still
     * written.
     */
    public boolean tryCommit() {
        if (csp != null) {
            commitDatasetSettings();

            // Remove old bindings corresponding to deleted datasets.
            BindingRoot root = IgnitionSwingUtilities.
                    getAncestorOfClass(BindingRoot.class, csp);
            if (root != null) {
                InteractionController ic = root.getInteractionController();

                for (String name : deletedProps) {
                    ic.removePropertyAdapter(csp, name+"_in");
                    ic.removePropertyAdapter(csp, name+"_out");
                }
            }

            // The working list itself is passed to the panel.
            csp.setDatasets(listModel.getDatasets());
        }
        return true;
    }

    public void cancel() { }

    public void setContext(DesignerContext context) { }

    /**
     * Keeps the dialog as the parent of the Add name prompt.
     */
    public void setOwner(JDialog dlg) {
        owner = dlg;
        dlg.setTitle("Column Selector Panel Customizer");
    }    

    /**
     * Null and non-ColumnSelectorPanel beans get an explanatory label instead of the editor.
     */
    public void setObject(Object bean) {
        if (bean == null)
            initError("<HTML>Cannot configure <i>null</i>");
        else if (bean instanceof ColumnSelectorPanel)
            init((ColumnSelectorPanel)bean);
        else
            initError("Cannot configure a " + bean.getClass().getSimpleName());
    }

    /**
     * List model over copied DataSetConfig objects. Names stay unique ignoring case, and add,
     * delete and move operations fire the matching list events.
     */
    private static class DscListModel extends AbstractListModel {
        List<DataSetConfig> datasets;

        public DscListModel(List<DataSetConfig> toCopy) {
            datasets = new ArrayList<DataSetConfig>(toCopy.size());
            for(int i =0; i < toCopy.size(); i++) {
                datasets.add(new DataSetConfig(toCopy.get(i)));
            }
        }

        public int getSize() { return datasets.size(); }
        public Object getElementAt(int index) { return datasets.get(index); }

        public List<DataSetConfig> getDatasets() { return datasets; }
        public int addDataset(String name) {
            boolean conflict = false;
            for (int i =0; i < datasets.size(); i++) {
                // The comparison ignores case, so an existing "Sales" blocks a new "sales".
                if (datasets.get(i).getName().equalsIgnoreCase(name)) {
                    conflict = true;
                    break;
                }
            }

            if (!conflict) {
                datasets.add(new DataSetConfig(name));
                fireIntervalAdded(this, datasets.size()-1, datasets.size()-1);
                return datasets.size() - 1;
            } else {
                ErrorUtil.showError("A dataset named '"+name+"' already exists. Please choose another name.");
                return -1;
            }
        }
        public void deleteDataset(int idx) {
            datasets.remove(idx);
            fireIntervalRemoved(this, idx, idx);
        }

        /**
         * Moves one row up by removing it and inserting it one slot earlier: idx 2 in [A,B,C]
         * gives [A,C,B] and fires a change over rows 1 to 2.
         */
        public boolean moveUp(int idx) {
            if (idx > 0 && idx < getSize()) {
                DataSetConfig dsc = datasets.remove(idx);
                datasets.add(idx-1, dsc);
                fireContentsChanged(this, idx-1, idx);
                return true;
            }
            return false;
        }

        public boolean moveDown(int idx) {
            // The upper bound is size-1 because the last row cannot move down.
            if (idx >= 0 && idx < getSize()-1) {
                DataSetConfig dsc = datasets.remove(idx);
                datasets.add(idx+1, dsc);
                fireContentsChanged(this, idx, idx+1);
                return true;
            }
            return false;
        }

    }

    /**
     * Table model with one row per input column of the loaded dataset. Edits are held in
     * ColumnSettings rows and only written back to the DataSetConfig by saveDataset.
     */
    private static class ColumnSettingsTableModel extends AbstractTableModel {
        DataSetConfig dataset;
        List<ColumnSettings> settings;

        public ColumnSettingsTableModel() { settings = new ArrayList<ColumnSettings>(0); }

        public void loadDatasetConfig(DataSetConfig dataset) {
            this.dataset = dataset;

            if (dataset != null) {
                // Rows come from the filtered data set's input columns. Each row is pre-filled
                // with that column's existing exclusion flag and display translation.
                settings = new ArrayList<ColumnSettings>(dataset.getFilteredDataSet().getInput().getColumnCount());
                for (int i = 0; i < dataset.getFilteredDataSet().getInput().getColumnCount(); i++) {
                    String name = dataset.getFilteredDataSet().getInput().getColumnName(i);
                    ColumnSettings set = new ColumnSettings(name);
                    if (dataset.getExcludedColumns().contains(name))
                        set.setExcluded(true);
                    if (dataset.getColumnNameTranslations().containsKey(name))
                        set.setTranslation((String)dataset.getColumnNameTranslations().get(name));
                    settings.add(set);
                }
            } else
                settings = new ArrayList<ColumnSettings>(0);

            fireTableDataChanged();
        }


        /**
         * Replaces the dataset's translations and exclusions entirely from the current rows. A
         * translation is stored only when it differs from the column name: "temp" shown as
         * "Temperature" is kept, "temp" shown as "temp" is dropped.
         */
        public void saveDataset() {
            if (dataset != null) {
                Map<String, String> translations = new HashMap<String, String>();
                List<String> exclusions = new LinkedList<String>();
                for (int i =0; i < settings.size(); i++) {
                    ColumnSettings s = settings.get(i);

                    if (!s.getName().equals(s.getTranslation()))
                        translations.put(s.getName(), s.getTranslation());
                    if (s.isExcluded())
                        exclusions.add(s.getName());
                }

                dataset.setColumnNameTranslations(translations);
                dataset.setExcludedColumns(exclusions);
            }
        }

        public int getRowCount() { return settings.size(); }
        /**
         * The three columns are name, display translation and excluded flag.
         */
        public int getColumnCount() { return 3; }
        public Object getValueAt(int r, int columnIndex) {
            switch (columnIndex) {
                case 0: return settings.get(r).getName();
                case 1: return settings.get(r).getTranslation();
                case 2: return settings.get(r).isExcluded();
                default: return null;
            }
        }
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                case 1: return String.class;
                case 2: return Boolean.class;
                default: return null;
            }
        }
        public String getColumnName(int column) {
            switch (column) {
                // The header HTML adds a blank second line so all headers share the height of the
                // two-line "Excluded from Selection?" header.
                case 0: return "<HTML>Name<BR>&nbsp;";
                case 1: return "<HTML>Display<BR>&nbsp;";
                case 2: return "<HTML>Excluded from<BR>Selection?";
                default: return null;
            }
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Column 0, the source column name, is read-only.
            return columnIndex > 0;
        }

        public void setValueAt(Object aValue, int row, int column) {
            switch (column) {
                case 1: settings.get(row).setTranslation((String)aValue); break; //Translation
                // Column 2 is the only other editable column, so the default branch handles the
                // excluded checkbox.
                default: settings.get(row).setExcluded((Boolean)aValue);
            }
        }

        /**
         * Per-column edit state. The translation starts equal to the name, so saveDataset stores
         * nothing for columns left unedited.
         */
        private static class ColumnSettings {
            String name;
            String translation;
            boolean excluded;

            public ColumnSettings(String name) {
                this.name = name;
                this.translation = name;
                this.excluded = false;
            }

            public boolean isExcluded() { return excluded; }
            public void setExcluded(boolean excluded) { this.excluded = excluded; }
            public String getTranslation() { return translation; }
            public void setTranslation(String translation) { this.translation = translation; }
            public String getName() { return name; }
        }
    }
}

/*
 * Edits the list of DataSetConfig entries held by a ColumnSelectorPanel. A list on the left adds,
 * deletes and reorders the entries, and a panel on the right edits the selected entry's grouping
 * title and its per-column display names and exclusions. All edits apply to copies made when the
 * customizer is set up. The selected copy's settings are written back from the widgets each time
 * the selection changes and once more in tryCommit. tryCommit then removes the "_in" and "_out"
 * property adapters of every deleted name and hands the copied list to the panel, so setObject or
 * setObjects must run before any other use.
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

public class ColumnSelectorPanelCustomizer extends JPanel implements VisionCustomizer, ListSelectionListener {

    /**
     * Set by setOwner; used as the parent of the name prompt in the Add action.
     */
    JDialog owner;
    /**
     * Null until init succeeds; tryCommit treats null as nothing to commit.
     */
    ColumnSelectorPanel csp;
    DscListModel listModel;
    ColumnSettingsTableModel tableModel;

    /**
     * The copy whose settings the right panel shows; its widget values are saved into it before
     * the selection moves elsewhere.
     */
    DataSetConfig currentDataset = null;
    
    JTextField groupTitle;
    JTable table;
    TitledBorder settingsBorder;
    JList list;
    JPanel rightPanel;
    
    // Holds the name of any DataSets whose properties would need to be removed after the customizer commits.
    Set<String> deletedProps = new HashSet<String>();
    
    /**
     * groupTitle and table must be created before buildRightPanel runs below, because that method
     * places those same instances into its layout.
     */
    private void init(ColumnSelectorPanel panel) {
        csp = panel;
        
        // The list model keeps copies, so the panel's own datasets stay unchanged until tryCommit.
        listModel = new DscListModel(panel.getDatasets());
        
        JPanel leftSide = new JPanel(new BorderLayout());
        leftSide.setBorder(BorderFactory.createTitledBorder("DataSets"));
        list = new JList(listModel);
        // Single selection keeps exactly one dataset, or none, bound to the right-hand editors.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(this);
        
        leftSide.add(new JScrollPane(list), BorderLayout.CENTER);
        leftSide.add(buildButtonStack(), BorderLayout.EAST);
        
        groupTitle = new JTextField();
        // The title field and the table start disabled and are enabled only while a dataset is
        // selected.
        groupTitle.setEnabled(false);
        groupTitle.setToolTipText("The title of this dataset if grouping is turned on.");
        
        tableModel = new ColumnSettingsTableModel();
        table = new JTable(tableModel);
        table.setEnabled(false);
        table.getTableHeader().setReorderingAllowed(false); 
        
        setLayout(new BorderLayout());
        // rightPanel is kept in a field so valueChanged can repaint it after retitling its border.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSide, rightPanel=buildRightPanel());
        splitPane.setDividerLocation(200);
        
        add(splitPane, BorderLayout.CENTER);
    }
    
    private Container buildButtonStack() {
        JToolBar tbar = new DefaultToolBar(JToolBar.VERTICAL);
        
        Action add = new AbstractAction("Add", VectorIcons.get("add")) {
            public void actionPerformed(ActionEvent e) {
                // A cancelled or empty prompt is ignored. The pattern [\w]* accepts only letters,
                // digits and underscores.
                String name = JOptionPane.showInputDialog(owner, "Name of new DataSet:", "");
                if(name != null && name.length() > 0) {
                    if(!Pattern.matches("[\\w]*", name)) {
                        ErrorUtil.showError("This name is invalid. Please use only letters and numbers.");
                    }
                    else {
                        int idx = listModel.addDataset(name);
                        // Re-adding a name that was deleted earlier in this session takes it out
                        // of deletedProps, so its properties are not removed on commit.
                        deletedProps.remove(name);
                        // addDataset returns -1 on a name clash (it shows its own error), and then
                        // the selection is left as it is.
                        if(idx != -1)
                            list.setSelectedIndex(idx);
                    }
                }
            }
        };
        
        Action del = new AbstractAction("Delete", IconUtil.getIcon("delete2")) {
            public void actionPerformed(ActionEvent e) {
                int idx = list.getSelectedIndex();
                if(idx != -1) {
                    String name = listModel.getDatasets().get(idx).getName();
                    
                    try {
                        // If either check throws IllegalArgumentException, the dataset is not
                        // deleted and the exception's message is shown.
                        DynamicPropertyUtil.checkRemovalLegality(csp, name+"_in", null);
                        DynamicPropertyUtil.checkRemovalLegality(csp, name+"_out", null);
                        
                        // Clearing the selection first fires valueChanged, which saves pending
                        // edits and sets currentDataset to null before the entry leaves the list.
                        list.clearSelection(); 
                        listModel.deleteDataset(idx);
                        deletedProps.add(name);
                        // Reselects the same index, which now holds the next entry. For example,
                        // deleting index 1 of 3 selects the former third entry, while deleting
                        // index 2 of 3 leaves nothing selected because 2 < 2 fails.
                        if(idx < listModel.getSize())
                            list.setSelectedIndex(idx);
                    }
                    catch(IllegalArgumentException ex) {
                        ErrorUtil.showError(ex.getMessage());
                    }
                }
            }
        };
        
        Action up = new AbstractAction("Move Up", IconUtil.getIcon("arrow_up_green")){
            public void actionPerformed(ActionEvent e) {
                int idx = list.getSelectedIndex();
                if(idx != -1) {
                    boolean success = listModel.moveUp(idx);
                    // The selection follows the moved entry to its new index; moveUp returns false
                    // at the top, and then the selection stays put.
                    if(success)
                        list.setSelectedIndex(idx - 1);
                }
            }
        };
        
        Action down = new AbstractAction("Move Down", IconUtil.getIcon("arrow_down_green")) {
            public void actionPerformed(ActionEvent e) {
                int idx = list.getSelectedIndex();
                if(idx != -1) {
                    boolean success = listModel.moveDown(idx);
                    if(success)
                        list.setSelectedIndex(idx + 1);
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
        // Column spec: label, 3dlu gap, growing field. Row spec: title row, 10dlu gap, separator
        // row, 3dlu gap, and a growing row for the table.
        FormLayout layout = new FormLayout("left:pref, 3dlu, fill:pref:grow(1)", "pref, 10dlu, pref, 3dlu, pref:grow(1)");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        
        builder.addLabel("Grouping Title", cc.xy(1, 1));
        builder.add(groupTitle, cc.xy(3, 1));
        
        builder.addSeparator("Column Settings", cc.xyw(1, 3, 3));
        
        builder.add(new JScrollPane(table), cc.xyw(1, 5, 3));
        
        // The border is kept in a field so valueChanged can change its title to name the selected
        // dataset.
        settingsBorder = BorderFactory.createTitledBorder("Please select a dataset.");
        builder.setBorder(settingsBorder);
        
        return builder.getPanel();
    }
    
    ///////////////////////
    // list selection change
    ///////////////////////
    public void valueChanged(ListSelectionEvent e) {
        // Saves the previously shown dataset before the widgets are loaded with the new one;
        // otherwise edits to the old entry would be lost.
        commitDatasetSettings();
        
        if(list.getSelectedIndex() != -1) {
            currentDataset = (DataSetConfig)listModel.getElementAt(list.getSelectedIndex());
            groupTitle.setText(currentDataset.getGroupingTitle());
            groupTitle.setEnabled(true);
            table.setEnabled(true);
            
            tableModel.loadDatasetConfig(currentDataset);
            
            settingsBorder.setTitle("Configuring Dataset: "+currentDataset.getName());
        }
        else {
            currentDataset = null;
            
            groupTitle.setText("");
            groupTitle.setEnabled(false);
            table.setEnabled(false);
            
            tableModel.loadDatasetConfig(null);
            
            settingsBorder.setTitle("Please select a dataset.");
        }
        // Changing a TitledBorder's title does not repaint the panel by itself, so the repaint is
        // requested here.
        rightPanel.repaint();
    }
    
    private void commitDatasetSettings() {
        if(currentDataset != null) {
            // Ending an open cell edit first moves the typed value into the table model; if
            // stopCellEditing refuses the value, the edit is cancelled and the value discarded.
            if(table.isEditing()) {
                if(!table.getCellEditor().stopCellEditing())
                    table.getCellEditor().cancelCellEditing();
            }
            
            currentDataset.setGroupingTitle(groupTitle.getText());
            // Writes the table rows back into currentDataset's translations and exclusions.
            tableModel.saveDataset();
        }
    }

    private void initError(String msg) {
        // Shows only a message label in place of the editor; csp stays null, so tryCommit does
        // nothing.
        setLayout(new BorderLayout());
        add(new JLabel(msg), BorderLayout.CENTER);
    }
    
    /////////////////////////////
    // VisionCustomizer interface
    /////////////////////////////
    public void setObjects(List beans) {
        // Exactly one bean is accepted; an empty or multi-bean list shows an error instead.
        if(beans.size() != 1) {
            initError("Cannot configure more than one column selector panel at a time.");
        }
        else {
            setObject(beans.get(0));
        }
    }

    public boolean tryCommit() {
        // Nothing was loaded to edit, so committing succeeds without changes.
        if(csp == null)
            return true;
        else {
            // Saves any edits still pending in the right panel before the list is handed over.
            commitDatasetSettings();
            
            
            BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, csp);
            // Adapters are removed only when the panel sits inside a BindingRoot; otherwise
            // deletedProps has no effect.
            if(root != null) {
                InteractionController ic = root.getInteractionController();
                for (String name : deletedProps) {
                    ic.removePropertyAdapter(csp, name+"_in");
                    ic.removePropertyAdapter(csp, name+"_out");
                }
            }
            
            // Passes the model's live list of copies to the panel; the method returns true
            // whenever csp is set.
            csp.setDatasets(listModel.getDatasets());
            return true;
        }
    }

    public void cancel() {
    }

    public void setOwner(JDialog dlg) {
        owner = dlg;
        dlg.setTitle("Column Selector Panel Customizer");
    }

    public void setObject(Object bean) {
        if(bean == null) {
            initError("<HTML>Cannot configure <i>null</i>");
        }
        else if(!(bean instanceof ColumnSelectorPanel)) {
            initError("Cannot configure a "+bean.getClass().getSimpleName());
        }
        else {
            init((ColumnSelectorPanel)bean);
        }
    }

    ///////////////////////
    // support classes
    ///////////////////////
    
    private static class DscListModel extends AbstractListModel {
        List<DataSetConfig> datasets;
        
        public DscListModel(List<DataSetConfig> toCopy) {
            // Each entry is copied through the DataSetConfig copy constructor, so edits here do
            // not reach the panel until tryCommit.
            datasets = new ArrayList<DataSetConfig>(toCopy.size());
            for(int i = 0; i < toCopy.size(); i++)
                datasets.add(new DataSetConfig(toCopy.get(i))); // store copies so we don't alter the original config
        }

        public int getSize() {
            return datasets.size();
        }

        public Object getElementAt(int index) {
            return datasets.get(index);
        }
        
        /**
         * Returns the live backing list, not a copy, so callers see later changes to it.
         */
        public List<DataSetConfig> getDatasets() {
            return datasets;
        }
        
        /**
         * @return index of the new item, or -1 if the new item couldn't be added.
         */
        public int addDataset(String name) {
            boolean conflict = false;
            
            for(int i = 0; i < datasets.size(); i++) {
                // Names are compared without case, so "Sales" clashes with an existing "sales".
                if(datasets.get(i).getName().equalsIgnoreCase(name)) {
                    conflict = true;
                    break;
                }
            }
            
            if(!conflict) {
                datasets.add(new DataSetConfig(name));
                // The new entry is appended, so the added interval is the last index, e.g. index 3
                // when the list grows from 3 to 4.
                fireIntervalAdded(this, datasets.size() - 1, datasets.size() - 1);
                return datasets.size() - 1;
            }
            else {
                ErrorUtil.showError("A dataset named '"+name+"' already exists. Please choose another name.");
                return -1;
            }
        }
        
        public void deleteDataset(int idx) {
            datasets.remove(idx);
            fireIntervalRemoved(this, idx, idx);
        }
        
        public boolean moveUp(int idx) {
            // Index 0 and out-of-range indexes cannot move up and return false without changing
            // anything.
            if(idx <= 0 || idx >= getSize()) return false;

            DataSetConfig dsc = datasets.remove(idx);
            datasets.add(idx-1, dsc);
            // Remove and reinsert swap the entry with its upper neighbour, so both rows idx-1 and
            // idx are reported as changed.
            fireContentsChanged(this, idx-1,idx);
            return true;
        }
        
        public boolean moveDown(int idx) {
            // The last index cannot move down; for a size of 3, idx 2 gives 3 >= 3 and returns
            // false.
            if(idx < 0 || idx+1 >= getSize()) return false;
            
            DataSetConfig dsc = datasets.remove(idx);
            datasets.add(idx+1, dsc);
            fireContentsChanged(this, idx,idx+1);
            return true;
        }
    }
    
    private static class ColumnSettingsTableModel extends AbstractTableModel {
        /**
         * The dataset whose columns are shown; saveDataset writes into it and does nothing while
         * it is null.
         */
        DataSetConfig dataset;
        List<ColumnSettings> settings = new ArrayList<ColumnSettings>(0);
        
        public void loadDatasetConfig(DataSetConfig dataset) {
            this.dataset = dataset;
            
            if(dataset != null) {
                // Builds one row per input column of the filtered dataset. Each row starts with
                // display equal to its name and not excluded, then takes any stored exclusion and
                // translation.
                settings = new ArrayList<ColumnSettings>(dataset.getFilteredDataSet().getInput().getColumnCount());
                for(int i = 0; i < dataset.getFilteredDataSet().getInput().getColumnCount(); i++) {
                    String name = dataset.getFilteredDataSet().getInput().getColumnName(i);
                    ColumnSettings set = new ColumnSettings(name);
                    if(dataset.getExcludedColumns().contains(name))
                        set.setExcluded(true);
                    if(dataset.getColumnNameTranslations().containsKey(name))
                        set.setTranslation((String) dataset.getColumnNameTranslations().get(name));
                    
                    settings.add(set);
                }
            }
            else {
                // With no dataset, the table is emptied rather than left showing the previous
                // rows.
                settings = new ArrayList<ColumnSettings>(0);
            }
            
            fireTableDataChanged();
        }
        
        public void saveDataset() {
            if(dataset != null) {
                Map<String, String> translations = new HashMap<String, String>();
                List<String> exclusions = new LinkedList<String>();
                
                for(int i = 0; i < settings.size(); i++) {
                    ColumnSettings s = settings.get(i);
                    // A translation is stored only when it differs from the column name. For
                    // example, "temp" shown as "Temperature" is kept, but a display left as "temp"
                    // is not.
                    if(!s.getName().equals(s.getTranslation()))
                        translations.put(s.getName(), s.getTranslation());
                    
                    if(s.isExcluded())
                        exclusions.add(s.getName());
                }
                
                // The map and the list are replaced whole, so entries for columns that are no
                // longer in the input are dropped.
                dataset.setColumnNameTranslations(translations);
                dataset.setExcludedColumns(exclusions);
            }
        }

        public int getRowCount() {
            return settings.size();
        }

        public int getColumnCount() {
            // Three columns: name, display name, and excluded flag.
            return 3;
        }

        public Object getValueAt(int r, int columnIndex) {
            switch(columnIndex) {
                case 0: return settings.get(r).getName();
                case 1: return settings.get(r).getTranslation();
                case 2: return settings.get(r).isExcluded();
                default: return null;
            }
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch(columnIndex) {
                case 0:
                case 1:
                    return String.class;
                case 2:
                    // Reporting Boolean lets JTable render and edit this column as a check box.
                    return Boolean.class;
                default:
                    return null;
            }
        }
        
        @Override
        public String getColumnName(int column) {
            switch(column) {
            case 0: return "<HTML>Name<BR>&nbsp;";
            case 1: return "<HTML>Display<BR>&nbsp;";
            case 2: return "<HTML>Excluded from<BR>Selection?";
            default: return null;
            }
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The name column is read-only; only the display name and the exclusion flag can be
            // edited.
            return columnIndex > 0;
        }
        
        @Override
        public void setValueAt(Object aValue, int row, int column) {
            switch(column) {
            case 1:
                settings.get(row).setTranslation((String)aValue); break;
            // Only columns 1 and 2 are editable, so this branch handles column 2 and expects a
            // Boolean value.
            default:
                settings.get(row).setExcluded(((Boolean) aValue).booleanValue());
            }
        }
        
        /**
         * Holds one table row's working values; a translation equal to the name means no
         * translation.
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

            public boolean isExcluded() {
                return excluded;
            }

            public void setExcluded(boolean excluded) {
                this.excluded = excluded;
            }

            public String getTranslation() {
                return translation;
            }

            public void setTranslation(String translation) {
                this.translation = translation;
            }

            public String getName() {
                return name;
            }
        }
    }
	
	public boolean externalScroll() {
		return false;
	}

	/**
	 * The designer context is ignored; nothing in this customizer reads it.
	 */
	public void setContext(DesignerContext context) {
	}
}

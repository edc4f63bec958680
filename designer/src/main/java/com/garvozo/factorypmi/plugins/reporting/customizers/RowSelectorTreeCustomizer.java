/*
 * Builds the designer editing panel for a row selector tree component: a tree of the component's
 * data columns with the filter kinds each column type allows, a list of the filters chosen so far,
 * and a settings editor for the selected list entry. Filters reach the list by the arrow button or
 * by dragging from the tree, each time as the result of copyFilter carrying the column name. The
 * list works on copies of the component's filters. One shared editor per filter class loads a
 * filter when it is selected and saves it back when the selection moves on. Nothing reaches the
 * component until tryCommit hands over the edited list, and setObject or setObjects must run first
 * to build the panel.
 */
package com.garvozo.factorypmi.plugins.reporting.customizers;

import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.factorypmi.plugins.reporting.components.RowSelectorTree;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.CustomDateFilter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.DayFilter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.DiscreteFilter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.Filter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.MonthFilter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.ShiftFilter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.StringFilter;
import com.garvozo.factorypmi.plugins.reporting.components.rowselector.YearFilter;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.gui.IconPathChooser;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class RowSelectorTreeCustomizer extends JPanel implements VisionCustomizer, ListSelectionListener {
    /**
     * Maps a column's Java type to the filter templates offered under columns of that type; types
     * with no entry, such as Double, get no filters. The arrays hold single instances shared by
     * every column and every panel, so callers take copyFilter results rather than keeping a
     * template.
     */
    static Map<Class, Filter[]> typesToFilters;
    /**
     * Flavor for passing a Filter object within the same JVM; the list's drop handler accepts only
     * this flavor.
     */
    static DataFlavor FILTER_DATA_FLAVOR;

    /**
     * Holds one editor per filter class, built in init. A filter whose class has no entry is
     * edited by defaultEditor, which covers only column name, icon path and reverse sort.
     */
    private Map<Class<? extends Filter>, DefaultFilterEditor> editors;
    DefaultFilterEditor defaultEditor;

    JDialog owner;
    RowSelectorTree rst;
    FilterListModel filterListModel;
    TitledBorder settingsBorder;
    JList filterList;
    JPanel rightPanel;
    Component filler;
    JTree columnTree;

    /**
     * The editor currently shown in rightPanel, or null while the filler is shown; valueChanged
     * relies on this to know which of the two to remove.
     */
    DefaultFilterEditor currentEditor = null;
    JButton transferButton;

    static {
        try {
            // The MIME type marks a local object reference whose representation class is Filter,
            // so the transferred data is the Filter instance itself.
            FILTER_DATA_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;class=\"" + Filter.class.getName() + "\"");
        } catch (ClassNotFoundException e) {
            //we don't believe this...
        }

        typesToFilters = new HashMap<>();
        typesToFilters.put(Date.class, new Filter[] {
            new CustomDateFilter(),
            new YearFilter(),
            new MonthFilter(),
            new DayFilter(),
            new ShiftFilter()
        });
        typesToFilters.put(String.class, new Filter[] {
            new StringFilter()
        });
        // One array serves all four integral types, both boxed and primitive, so a column reported
        // as int or Integer gets the same DiscreteFilter template.
        Filter[] numericFilters = new Filter[] {
            new DiscreteFilter()
        };
        typesToFilters.put(Integer.class, numericFilters);
        typesToFilters.put(Integer.TYPE, numericFilters);
        typesToFilters.put(Long.class, numericFilters);
        typesToFilters.put(Long.TYPE, numericFilters);
        typesToFilters.put(Short.class, numericFilters);
        typesToFilters.put(Short.TYPE, numericFilters);
        typesToFilters.put(Byte.class, numericFilters);
        typesToFilters.put(Byte.TYPE, numericFilters);
    }

    /**
     * Builds the whole panel from the component's data and filters. It runs on each successful
     * setObject, and setting rst here is what lets tryCommit succeed later.
     */
    private void init(RowSelectorTree rst) {
        this.rst = rst;

        // Column names feed each editor's column combo box, so a filter can be pointed at another
        // column by name.
        String[] columnNames = rst.getDataIn().getColumnNames().toArray(new String[rst.getDataIn().getColumnCount()]);

        //add filter editors
        editors = new HashMap<>();
        // Editors are keyed by exact filter class. valueChanged looks up f.getClass(), so a
        // subclass of one of these filters falls back to the default editor.
        editors.put(StringFilter.class, new StringFilterEditor(columnNames));
        editors.put(DiscreteFilter.class, new DiscreteFilterEditor(columnNames));
        editors.put(CustomDateFilter.class, new CustomDateFilterEditor(columnNames));
        editors.put(ShiftFilter.class, new ShiftFilterEditor(columnNames));

        defaultEditor = new DefaultFilterEditor(columnNames);

        //set up column/filter types tree
        DefaultMutableTreeNode root = createTreeModel(this.rst.getDataIn());
        // Tree depth is fixed by createTreeModel: root, then one node per column holding its name,
        // then one node per allowed filter template. A selected path of count 3 therefore always
        // ends at a filter node.
        columnTree = new JTree(new DefaultTreeModel(root));
        columnTree.setRootVisible(false);
        columnTree.setShowsRootHandles(true);
        columnTree.setCellRenderer(new TreeRenderer());
        columnTree.setDragEnabled(true);
        columnTree.setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent c) {
                // The tree only exports; its handler rejects every import.
                return COPY_OR_MOVE;
            }

            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                return false;  //we can't import anything from this tree
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // A filter is exported only when a filter node is selected. The shared template is
                // given the column name of its parent node, and the result of copyFilter, not the
                // template node's object, is handed to the transfer.
                TreePath path = columnTree.getSelectionPath();
                if (path != null && path.getPathCount() == 3) {
                    Filter filter = (Filter)((DefaultMutableTreeNode)path.getPath()[2]).getUserObject();
                    String column = (String) ((DefaultMutableTreeNode)path.getPath()[1]).getUserObject();
                    filter.setColumnName(column);
                    return new FilterTransferable(filter.copyFilter());
                } else {
                    return null;
                }
            }
        });

        transferButton = new JButton(new ImageIcon(RowSelectorTree.class.getResource("images/navigate_right.png")));
        transferButton.setMargin(new Insets(1, 1, 1, 1));
        transferButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Does the same as a drag from the tree: sets the template's column from the
                // parent node and inserts the result of copyFilter.
                TreePath path = columnTree.getSelectionPath();
                if (path != null && path.getPathCount() == 3) {
                    Filter filter = (Filter)((DefaultMutableTreeNode)path.getPath()[2]).getUserObject();
                    String column = (String) ((DefaultMutableTreeNode)path.getPath()[1]).getUserObject();
                    filter.setColumnName(column);
                    filter = filter.copyFilter();

                    // The new filter goes in at the selected index, ahead of the selected entry.
                    // With nothing selected it goes in at the end of the list.
                    int idx = filterList.getSelectedIndex();
                    if (idx == -1) {
                        idx = filterListModel.getSize();
                    }
                    // insertFilter returns where the filter went, and selecting that index fires
                    // valueChanged, which opens the new filter in its editor. For example, with
                    // three filters and entry 1 selected, the new one lands at 1 and the former
                    // entry 1 moves to 2.
                    filterList.setSelectedIndex(filterListModel.insertFilter(idx, filter));
                }
            }
        });
        // Starts disabled because nothing is selected in the tree yet; the tree listener below
        // enables it only while a filter node is selected.
        transferButton.setEnabled(false);

        columnTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = columnTree.getSelectionPath();
                transferButton.setEnabled(path != null && path.getPathCount() == 3);
            }
        });

        //set up selected filters list
        filterListModel = new FilterListModel(this.rst.getFilters());
        // filterListModel was just built from copies of the component's filters, so edits here
        // leave the component untouched until tryCommit.
        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.setBorder(BorderFactory.createTitledBorder(BundleUtil.i18n("reporting.RowSelector.Filters")));

        filterList = new JList(filterListModel);
        filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The panel itself handles list selection changes, which drive the save-and-load cycle of
        // the settings editor.
        filterList.addListSelectionListener(this);

        leftPanel.add(new JScrollPane(filterList), BorderLayout.CENTER);
        leftPanel.add(buildButtonStack(), BorderLayout.EAST);

        filterList.setDragEnabled(true);
        // The list accepts drops of the filter flavor only and never exports, so entries are
        // reordered with the up and down buttons rather than by dragging.
        filterList.setTransferHandler(new TransferHandler() {

            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                for(DataFlavor flavor : transferFlavors) {
                    if (flavor.equals(FILTER_DATA_FLAVOR)) {
                        return true;
                    }
                }
                return false;
            }

            public int getSourceActions(JComponent c) {
                return NONE; //we don't do moving
            }

            public boolean importData(JComponent comp, Transferable t) {
                try {
                    Filter f = (Filter)t.getTransferData(FILTER_DATA_FLAVOR);
                    // The drop goes in at the list's selected index, not at the point under the
                    // cursor. With nothing selected the index is -1 and insertFilter appends it at
                    // the end.
                    int idx = filterList.getSelectedIndex();
                    filterList.setSelectedIndex(filterListModel.insertFilter(idx, f));
                    return true;
                } catch (UnsupportedFlavorException e) {
                    // Both failures report the drop as not imported and leave the list unchanged.
                    return false;
                } catch (IOException e) {
                    return false;
                }
            }
        });

        filterList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Filter f = (Filter)value;
                // Shows a one-based position, the filter's own text and its column in code font.
                // The entry at index 0 for a filter on column Line reads 1. followed by the filter
                // text and (Line).
                setText("<HTML>" + (index+1) + "." + f + " (<CODE>"+f.getColumnName()+"</CODE>)");
                return this;
            }
        });

        //set up filter settings editing stuff
        rightPanel = new JPanel(new BorderLayout());
        // The border title changes in valueChanged to name the filter being configured, and
        // returns to this prompt when nothing is selected.
        settingsBorder = BorderFactory.createTitledBorder(BundleUtil.i18n("reporting.RowSelector.ChooseFilter"));
        rightPanel.setBorder(settingsBorder);
        // Holds the settings area open at a fixed size while no filter is selected; valueChanged
        // swaps it with an editor.
        filler = Box.createRigidArea(new Dimension(300, 200));
        rightPanel.add(filler, BorderLayout.CENTER);


        //now build up the components
        FormLayout layout = new FormLayout("fill:50dlu:grow(0.3), 2dlu, pref, 2dlu, fill:50dlu:grow(.3), 5dlu, fill:50dlu:grow(.4)",
            "fill:100dlu:grow(1)");

        // Columns 1, 3, 5 and 7 hold the tree, the arrow button, the filter list and the settings
        // area. The 2dlu and 5dlu columns are gaps, and the three content columns share extra
        // width at 0.3, 0.3 and 0.4.
        PanelBuilder builder = new PanelBuilder(layout, this);
        CellConstraints cc = new CellConstraints();

        JScrollPane treeScroller = new JScrollPane(columnTree);
        treeScroller.setBorder(BorderFactory.createTitledBorder(BundleUtil.i18n("reporting.RowSelector.AvailableFilters")));
        builder.add(treeScroller, cc.xy(1, 1));
        builder.add(transferButton, cc.xy(3, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));
        builder.add(leftPanel, cc.xy(5,1));
        builder.add(rightPanel, cc.xy(7,1));

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setPreferredSize(new Dimension(600, 300));
        revalidate();
    }

    /**
     * List model over a private list of copies. Every change goes through its methods, so the
     * JList is told exactly which rows changed.
     */
    private static class FilterListModel extends AbstractListModel {
        transient List<Filter> filters;

        public FilterListModel(List<Filter> toCopy) {
            // Each filter is copied, so editing or reordering here leaves the component's own list
            // as it was until tryCommit passes this list back.
            filters = new ArrayList<>(toCopy.size());
            for(int i = 0;i < toCopy.size();i++) {
                filters.add(toCopy.get(i).copyFilter());
            }
        }

        public int getSize() {
            return filters.size();
        }

        public Object getElementAt(int index) {
            return filters.get(index);
        }

        /**
         * Returns the live list, not a copy; tryCommit hands this list to the component.
         */
        public List<Filter> getFilters() {
            return filters;
        }

        /**
         * An index of -1 means append; any other index must lie between 0 and the size, as for
         * List.add. The returned index is where the filter now sits.
         */
        public int insertFilter(int idx, Filter filter) {
            if (idx == -1) idx = filters.size(); //add at the end
            filters.add(idx, filter);
            fireIntervalAdded(this, idx, idx);
            return idx;
        }

        public void deleteFilter(int idx) {
            filters.remove(idx);
            fireIntervalRemoved(this, idx, idx);
        }

        /**
         * Move a filter up
         * @param idx The index of the filter to move.
         * @return Whether the filter was moved
         */
        public boolean moveUp(int idx) {
            // Index 0 cannot move up and an out-of-range index is ignored. For example, moving
            // index 2 in a list of four removes that filter and reinserts it at 1, then reports
            // rows 1 to 2 as changed.
            if (idx > 0 && idx < getSize()) {
                Filter filter = filters.remove(idx);
                filters.add(idx-1, filter);
                fireContentsChanged(this, idx-1, idx);
                return true;
            }
            return false;
        }

        /**
         * Move a filter down
         * @param idx The index of the filter to move.
         * @return Whether the filter was moved
         */
        public boolean moveDown(int idx) {
            // The last index cannot move down. For example, in a list of four, index 1 moves to 2
            // and rows 1 to 2 are reported, while index 3 returns false.
            if (idx >= 0 && idx < getSize()-1) {
                Filter filter = filters.remove(idx);
                filters.add(idx+1, filter);
                fireContentsChanged(this, idx, idx+1);
                return true;
            }
            return false;
        }
    }

    /**
     * Columns are added in dataset order, and each column node lists the templates for its exact
     * type in the order they were registered. A column whose type has no entry appears with no
     * children, so nothing can be taken from it.
     */
    private DefaultMutableTreeNode createTreeModel(Dataset input) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for(int i=0;i<input.getColumnCount();i++) {
            DefaultMutableTreeNode col = new DefaultMutableTreeNode(input.getColumnName(i));
            // Marks the column as a branch even when it gets no filters.
            col.setAllowsChildren(true);
            Class columnType = input.getColumnType(i);
            Filter[] filters = typesToFilters.get(columnType);
            if (filters != null) {
                for(Filter f : filters) {
                    col.add(new DefaultMutableTreeNode(f));
                }
            }
            root.add(col);
        }
        return root;
    }

    private Container buildButtonStack() {
        //build stack of buttons
        JToolBar tbar = new DefaultToolBar(JToolBar.VERTICAL);

        // Deleting clears the selection first, so valueChanged saves the current editor into the
        // filter and swaps in the filler before the row disappears. The same index is then
        // reselected, and it now holds the following filter; after deleting the last entry nothing
        // is selected. An IllegalArgumentException's message is shown as an error.
        Action del = new AbstractAction(BundleUtil.i18n("words.delete"), IconUtil.getIcon("delete2")) {
            public void actionPerformed(ActionEvent e) {
                int idx = filterList.getSelectedIndex();
                if (idx != -1) {
                    try {
                        filterList.clearSelection();
                        filterListModel.deleteFilter(idx);
                        if (idx < filterListModel.getSize()) filterList.setSelectedIndex(idx);
                    } catch (IllegalArgumentException ex) {
                        ErrorUtil.showError(ex.getMessage());
                    }
                }
            }
        };

        // Moves the selection along with the filter so the same filter stays selected; a failed
        // move leaves the selection alone.
        Action up = new AbstractAction(BundleUtil.i18n("reporting.RowSelector.MoveUp"), IconUtil.getIcon("arrow_up_green")) {
            public void actionPerformed(ActionEvent e) {
                int idx = filterList.getSelectedIndex();
                if (idx != -1) {
                    boolean success = filterListModel.moveUp(idx);
                    if (success) filterList.setSelectedIndex(idx - 1);
                }
            }
        };

        Action down = new AbstractAction(BundleUtil.i18n("reporting.RowSelector.MoveDown"), IconUtil.getIcon("arrow_down_green")) {
            public void actionPerformed(ActionEvent e) {
                int idx = filterList.getSelectedIndex();
                if (idx != -1) {
                    boolean success = filterListModel.moveDown(idx);
                    if (success) filterList.setSelectedIndex(idx + 1);
                }
            }
        };

        tbar.add(del);
        tbar.add(up);
        tbar.add(down);
        return tbar;
    }

    /**
     * Runs on every selection change, including those the buttons cause. The outgoing editor first
     * saves into the filter it loaded, so its edits survive. Then the editor for the newly
     * selected filter's class is loaded and shown, or the filler comes back. Because editors are
     * shared per class, loading rebinds the same panel to another filter.
     */
    public void valueChanged(ListSelectionEvent e) {
        // On the first change no editor has been shown yet, so the filler is what must come out.
        if (currentEditor != null) {
            currentEditor.saveFilter(); //save it

            //remove current editor
            rightPanel.remove(currentEditor);
        } else {
            rightPanel.remove(filler);
        }

        if (filterList.getSelectedIndex() != -1) {
            //something's selected
            Filter f = (Filter)filterListModel.getElementAt(filterList.getSelectedIndex());
            // Exact class lookup: a filter class with no registered editor gets the default
            // editor.
            currentEditor = editors.get(f.getClass());
            if (currentEditor == null) currentEditor = defaultEditor; //no specific one found, use default
            currentEditor.loadFilter(f);
            rightPanel.add(currentEditor, BorderLayout.CENTER);
            settingsBorder.setTitle(BundleUtil.i18n("reporting.RowSelector.Configuring", f.toString()));
        } else {
            currentEditor = null;
            settingsBorder.setTitle(BundleUtil.i18n("reporting.RowSelector.ChooseFilter"));
            rightPanel.add(filler, BorderLayout.CENTER);
        }
        // The panel's children changed, so layout and painting are redone.
        rightPanel.revalidate();
        rightPanel.repaint();
    }

    /**
     * Shows only a message in place of the editor. rst stays null, so tryCommit later returns
     * false.
     */
    private void initError(String msg) {
        setLayout(new BorderLayout());
        add(new JLabel(msg), BorderLayout.CENTER);
    }

    /**
     * Exactly one bean can be configured; any other count, including zero, shows an error instead
     * of the editor.
     */
    public void setObjects(List beans) {
        if (beans.size() != 1) {
            initError(BundleUtil.i18n("reporting.RowSelector.CannotConfigureMultiple"));
        } else {
            setObject(beans.get(0));
        }
    }

    /**
     * Returns false when no component was set up. Otherwise the open editor saves first so its
     * latest input is in the list, and then the whole list goes to the component.
     */
    public boolean tryCommit() {
        if (rst == null) return false; //init failed

        //save last edits
        if (currentEditor != null) {
            currentEditor.saveFilter();
        }

        //write to component
        rst.setFilters(filterListModel.getFilters());

        return true;
    }

    /**
     * The panel edits only copies of the filters, so closing without tryCommit leaves the
     * component as it was.
     */
    public void cancel() {
        //do nothing: we don't commit anything to the component unless we tryCommit
    }

    /**
     * Keeps the dialog that hosts this panel and sets its title.
     */
    public void setOwner(JDialog dlg) {
        owner = dlg;
        dlg.setTitle(BundleUtil.i18n("reporting.RowSelector.Title"));
    }


    public void setContext(DesignerContext context) {
    }

    /**
     * A null bean and a bean of any type other than RowSelectorTree both show an error; only a
     * RowSelectorTree builds the panel.
     */
    public void setObject(Object bean) {
        if (bean == null) {
            initError(BundleUtil.i18n("reporting.RowSelector.CannotConfigureNull"));
        } else if (bean instanceof RowSelectorTree) {
            init((RowSelectorTree) bean);
        } else {
            initError(BundleUtil.i18n("reporting.RowSelector.CannotConfigure"));
        }
    }

    public boolean externalScroll() {
        return false;
    }


    /**
     * Edits the fields every filter has: column name, icon path and reverse sort. Subclasses
     * extend initComponents, replace initLayout, and add their own fields to loadFilter and
     * saveFilter, calling the super versions so the common fields are handled too.
     */
    public static class DefaultFilterEditor extends JPanel {
        transient Filter filter;
        JComboBox columnName;
        IconPathChooser iconChooser;
        JCheckBox reverseSortCheckbox;

        /**
         * Both setup methods run inside this constructor, before a subclass constructor body runs.
         * Subclass fields created in initComponents must therefore have no field initializers, or
         * those would overwrite them afterwards.
         */
        public DefaultFilterEditor(String[] columnNames) {
            initComponents(columnNames);
            initLayout();
        }

        protected void initComponents(String[] columnNames) {
            columnName = new JComboBox(new DefaultComboBoxModel(columnNames));
            // Editable, so a column name that is not in the dataset can be typed in; saveFilter
            // then stores the typed text.
            columnName.setEditable(true);
            iconChooser = new IconPathChooser(this, false);
            reverseSortCheckbox = new JCheckBox();
            // Reverse sort is written to the filter as soon as the box is clicked, while the other
            // fields wait for saveFilter. Before any filter is loaded, the click is ignored.
            reverseSortCheckbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    if (filter != null) {
                        filter.setReverseSort(reverseSortCheckbox.isSelected());
                    }
                }
            });
        }

        protected void initLayout() {
            // Label column, a gap, then a growing field column; the builder adds rows as fields
            // are appended.
            FormLayout layout = new FormLayout("left:pref, 4dlu, fill:20dlu:grow(1)", "");
            DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);

            //column name
            builder.append(BundleUtil.i18n("reporting.RowSelector.ColumnName"));
            builder.append(columnName);
            builder.nextLine();

            //icon
            builder.append(BundleUtil.i18n("reporting.RowSelector.IconPath"));
            builder.append(iconChooser);

            //reverse sort
            builder.append(BundleUtil.i18n("reporting.RowSelector.ReverseSort"));
            builder.append(reverseSortCheckbox);
        }

        /**
         * Binds this editor to the given filter and fills the controls from it. saveFilter writes
         * back to this same filter, so loadFilter must run first.
         */
        public void loadFilter(Filter f) {
            filter = f;
            columnName.setSelectedItem(f.getColumnName());
            iconChooser.setPath(filter.getIconPath());
            reverseSortCheckbox.setSelected(filter.isReverseSort());
        }

        /**
         * Copies the controls into the bound filter; the panel calls it on every selection change
         * and on commit.
         */
        public void saveFilter() {
            filter.setColumnName((String) columnName.getSelectedItem());
            filter.setIconPath(iconChooser.getPath());
            filter.setReverseSort(reverseSortCheckbox.isSelected());
        }
    }

    /**
     * Adds a case-insensitive checkbox to the common fields.
     */
    public static class StringFilterEditor extends DefaultFilterEditor {
        JCheckBox caseInsensitive;

        public StringFilterEditor(String[] columnNames) {
            super(columnNames);
        }

        protected void initComponents(String[] columnNames) {
            super.initComponents(columnNames);
            //case sensitivity
            caseInsensitive = new JCheckBox(BundleUtil.i18n("words.false"));
            caseInsensitive.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    caseInsensitive.setText(e.getStateChange() == ItemEvent.SELECTED ? BundleUtil.i18n("words.true") : BundleUtil.i18n("words.false"));
                }
            });
        }

        /**
         * Same rows as the base layout, plus the case-insensitive row before reverse sort.
         */
        protected void initLayout() {
            FormLayout layout = new FormLayout("left:pref, 4dlu, fill:20dlu:grow(1)", "");
            DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);

            //column name
            builder.append(BundleUtil.i18n("reporting.RowSelector.ColumnName"));
            builder.append(columnName);
            builder.nextLine();

            //icon
            builder.append(BundleUtil.i18n("reporting.RowSelector.IconPath"));
            builder.append(iconChooser);
            builder.nextLine();

            //case sensitive
            builder.append(BundleUtil.i18n("reporting.RowSelector.CaseInsensitive"));
            builder.append(caseInsensitive);

            //reverse sort
            builder.append(BundleUtil.i18n("reporting.RowSelector.ReverseSort"));
            builder.append(reverseSortCheckbox);
        }

        public void loadFilter(Filter f) {
            super.loadFilter(f);
            // The checkbox holds the inverse of the filter's case-sensitive flag. Its text only
            // mirrors the checked state as true or false.
            caseInsensitive.setSelected(!((StringFilter) f).isCaseSensitive());
        }

        /**
         * Writes the inverse of the checkbox back, so a checked box makes the filter case
         * insensitive.
         */
        public void saveFilter() {
            super.saveFilter();
            ((StringFilter)filter).setCaseSensitive(!caseInsensitive.isSelected());
        }
    }

    /**
     * Adds a free-text format string to the common fields; the text is stored as typed, with no
     * check.
     */
    public static class DiscreteFilterEditor extends DefaultFilterEditor {
        JTextField formatString;

        public DiscreteFilterEditor(String[] columnNames) {
            super(columnNames);
        }

        protected void initComponents(String[] columnNames) {
            super.initComponents(columnNames);
            formatString = new JTextField();
        }

        protected void initLayout() {
            FormLayout layout = new FormLayout("left:pref, 4dlu, fill:20dlu:grow(1)", "");
            DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);

            //column name
            builder.append(BundleUtil.i18n("reporting.RowSelector.ColumnName"));
            builder.append(columnName);
            builder.nextLine();

            //icon
            builder.append(BundleUtil.i18n("reporting.RowSelector.IconPath"));
            builder.append(iconChooser);
            builder.nextLine();

            //format string
            builder.append(BundleUtil.i18n("reporting.RowSelector.FormatString"));
            builder.append(formatString);

            //reverse sort
            builder.append(BundleUtil.i18n("reporting.RowSelector.ReverseSort"));
            builder.append(reverseSortCheckbox);
        }

        /**
         * Fills the format field after the common fields are loaded.
         */
        public void loadFilter(Filter f) {
            super.loadFilter(f);
            formatString.setText(((DiscreteFilter)f).getFormatString());
        }

        public void saveFilter() {
            super.saveFilter();
            ((DiscreteFilter)filter).setFormatString(formatString.getText());
        }
    }

    /**
     * Adds a date format pattern to the common fields and checks it before storing it.
     */
    public static class CustomDateFilterEditor extends DefaultFilterEditor {
        DateFormatEditor.DateFormatEditingComponent formatString;

        public CustomDateFilterEditor(String[] columnNames) {
            super(columnNames);
        }

        protected void initComponents(String[] columnNames) {
            super.initComponents(columnNames);
            formatString = new DateFormatEditor.DateFormatEditingComponent();
        }

        protected void initLayout() {
            FormLayout layout = new FormLayout("left:pref, 4dlu, fill:20dlu:grow(1)", "");
            DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);

            //column name
            builder.append(BundleUtil.i18n("reporting.RowSelector.ColumnName"));
            builder.append(columnName);
            builder.nextLine();

            //icon
            builder.append(BundleUtil.i18n("reporting.RowSelector.IconPath"));
            builder.append(iconChooser);
            builder.nextLine();

            //format string
            builder.append(BundleUtil.i18n("reporting.RowSelector.FormatString"));
            builder.append(formatString);

            //reverse sort
            builder.append(BundleUtil.i18n("reporting.RowSelector.ReverseSort"));
            builder.append(reverseSortCheckbox);
        }

        public void loadFilter(Filter f) {
            super.loadFilter(f);
            formatString.setText(((CustomDateFilter)f).getDateFormatString());
        }

        /**
         * The common fields are saved first, so they are kept even when the pattern is rejected.
         */
        public void saveFilter() {
            super.saveFilter();
            String fsText = formatString.getText();
            try {
                // Building a SimpleDateFormat serves only as a check. An invalid pattern throws
                // IllegalArgumentException, the error is shown, and the filter keeps its previous
                // pattern. For example, a pattern with an unquoted letter q fails.
                new SimpleDateFormat(fsText);
                ((CustomDateFilter)filter).setDateFormatString(fsText);
            } catch (IllegalArgumentException ex) {
                ErrorUtil.showError(BundleUtil.i18n("reporting.RowSelector.InvalidDateFormat"), ex);
            }
        }
    }

    /**
     * Adds a table of named shifts with start and end times, edited in place with add and delete
     * buttons.
     */
    public static class ShiftFilterEditor extends DefaultFilterEditor {
        JTable table;
        ShiftTableModel tableModel;
        AbstractAction addAction, deleteAction;
        DefaultToolBar tbar;

        public ShiftFilterEditor(String[] columnNames) {
            super(columnNames);
        }

        protected void initComponents(String[] columnNames) {
            super.initComponents(columnNames);

            table = new JTable();
            // tableModel is created in loadFilter, so these actions work only after a filter has
            // been loaded.
            addAction = new AbstractAction(BundleUtil.i18n("reporting.RowSelector.ShiftFilter.Add"), VectorIcons.get("add")) {
                public void actionPerformed(ActionEvent e) {
                    tableModel.addShift();
                }
            };
            deleteAction = new AbstractAction(BundleUtil.i18n("reporting.RowSelector.ShiftFilter.Delete"), IconUtil.getIcon("delete2")) {
                public void actionPerformed(ActionEvent e) {
                    // With no row selected the index is -1, which delShift ignores.
                    tableModel.delShift(table.getSelectedRow());
                }
            };
            tbar = new DefaultToolBar(JToolBar.VERTICAL);
            tbar.add(addAction);
            tbar.add(deleteAction);
        }

        protected void initLayout() {
            // Three label rows with gaps, then a growing last row where the table spans columns 1
            // to 3 and the toolbar sits in column 5.
            FormLayout layout = new FormLayout("left:pref, 4dlu, fill:20dlu:grow(1), 2dlu, pref",
                "pref, 4dlu, pref, 4dlu, pref, 4dlu, fill:10dlu:grow(1)" );
            PanelBuilder builder = new PanelBuilder(layout, this);
            CellConstraints cc = new CellConstraints();

            //column name
            builder.addLabel(BundleUtil.i18n("reporting.RowSelector.ColumnName"), cc.xy(1,1));
            builder.add(columnName, cc.xyw(3, 1, 3));

            //icon
            builder.addLabel(BundleUtil.i18n("reporting.RowSelector.IconPath"), cc.xy(1, 3));
            builder.add(iconChooser, cc.xyw(3, 3, 3));

            //reverse sort
            builder.addLabel(BundleUtil.i18n("reporting.RowSelector.ReverseSort"), cc.xy(1, 5));
            builder.add(reverseSortCheckbox, cc.xy(3, 5));

            builder.add(tbar, cc.xy(5, 7));
            builder.add(new JScrollPane(table), cc.xyw(1, 7, 3));
        }

        /**
         * Each load builds a fresh model around the loaded filter's shift list and installs it in
         * the table.
         */
        public void loadFilter(Filter f) {
            super.loadFilter(f);
            tableModel = new ShiftTableModel(((ShiftFilter)f).getShifts());
            table.setModel(tableModel);
        }

        public void saveFilter() {
            super.saveFilter();
            // A cell still being edited holds text the model has not seen. Stopping the edit
            // pushes it through setValueAt; if the editor refuses, the edit is dropped so the
            // table is no longer editing. Then the shift list goes back to the filter.
            if (table.isEditing()) {
                if (!table.getCellEditor().stopCellEditing()) table.getCellEditor().cancelCellEditing();
            }
            ((ShiftFilter)filter).setShifts(tableModel.getShifts());
        }

        /**
         * Presents the list of shifts as three text columns: name, start and end. Edits replace
         * whole rows with changed copies, and the list itself is changed in place.
         */
        static class ShiftTableModel extends AbstractTableModel {
            transient private List<ShiftFilter.Shift> shifts;

            public ShiftTableModel(List<ShiftFilter.Shift> shifts) {
                this.shifts = shifts;
            }

            public int getRowCount() {
                return shifts.size();
            }

            public int getColumnCount() {
                return 3;
            }

            public Object getValueAt(int row, int columnIndex) {
                switch (columnIndex) {
                    case 0:
                        return shifts.get(row).getName();
                    case 1:
                        // Times are shown through their toString, and setValueAt expects
                        // hour:minute text back.
                        return shifts.get(row).getStart().toString();
                    default:
                        return shifts.get(row).getEnd().toString();
                }
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            @Override
            public String getColumnName(int columnIndex) {
                switch (columnIndex) {
                    case 0: return BundleUtil.i18n("reporting.RowSelector.ShiftFilter.ShiftName");
                    case 1: return BundleUtil.i18n("reporting.RowSelector.ShiftFilter.Start");
                    default: return BundleUtil.i18n("reporting.RowSelector.ShiftFilter.End");
                }
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return true;
            }

            /**
             * The name column takes the text as it is. The time columns need exactly one colon
             * with whole numbers on both sides: 7:30 gives hour 7 and minute 30, while 0730 splits
             * into one part and is rejected. Any failure shows an error and leaves the row
             * unchanged.
             */
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                String val = (String) aValue;
                ShiftFilter.Time time = null;
                if (columnIndex > 0) {
                    String[] timeParts = val.split(":");
                    if (timeParts.length != 2) {
                        ErrorUtil.showError(BundleUtil.i18n("reporting.RowSelector.ShiftFilter.InvalidTime", val));
                        return;
                    }
                    try {
                        int hour = Integer.parseInt(timeParts[0]);
                        int minute = Integer.parseInt(timeParts[1]);
                        time = new ShiftFilter.Time(hour, minute);
                    } catch (Exception ex) {
                        ErrorUtil.showError(BundleUtil.i18n("reporting.RowSelector.ShiftFilter.InvalidTime", val));
                        return;
                    }
                }
                // The row is replaced by a changed copy made from the old shift, instead of
                // altering the old shift object.
                ShiftFilter.Shift newShift = new ShiftFilter.Shift(shifts.get(rowIndex));
                switch (columnIndex) {
                    case 0: newShift.setName(val); break;
                    case 1: newShift.setStart(time); break;
                    default: newShift.setEnd(time); break;
                }
                shifts.set(rowIndex, newShift);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }

            /**
             * Appends a shift built with the no-argument constructor and redraws the whole table.
             */
            public void addShift() {
                shifts.add(new ShiftFilter.Shift());
                fireTableDataChanged();
            }

            /**
             * Out-of-range indexes, including -1 for no selection, are ignored.
             */
            public void delShift(int idx) {
                if (idx >= 0 && idx < shifts.size()) {
                    shifts.remove(idx);
                    fireTableDataChanged();
                }
            }

            public List<ShiftFilter.Shift> getShifts() {
                return shifts;
            }
        }
    }

    /**
     * Carries one Filter under FILTER_DATA_FLAVOR only. The tree hands it the result of
     * copyFilter, and a drop inserts this same object into the list.
     */
    private static class FilterTransferable implements Transferable {
        Filter filter;

        public FilterTransferable(Filter filter) {
            this.filter = filter;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { FILTER_DATA_FLAVOR };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return FILTER_DATA_FLAVOR.equals(flavor);
        }

        /**
         * Any other flavor throws, which the list's importData turns into a refused drop.
         */
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (isDataFlavorSupported(flavor)) {
                return filter;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }

    /**
     * Column nodes, whose user object is the column name, get a column icon and code-font text.
     * Filter nodes get a funnel icon and keep the default text taken from the filter's toString.
     */
    private static class TreeRenderer extends DefaultTreeCellRenderer {
        static Icon COL_ICON = IconUtil.getIcon("column");
        static Icon FILTER_ICON = IconUtil.getIcon("funnel");

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object obj = node.getUserObject();
            if (obj instanceof String) {
                setIcon(COL_ICON);
                setText("<HTML><CODE>" +obj+"</CODE>");
            } else if (obj instanceof Filter) {
                setIcon(FILTER_ICON);
            }
            return this;
        }
    }
}

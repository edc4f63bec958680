/*
 * Shows the properties of the shape selected in the report editor in a property table, with an
 * optional per-class config panel on a tab beside it. loadUI attaches a selection listener to the
 * editor, and loadEmpty or dispose detach it. Selection events are coalesced into updateSelection,
 * which picks the first selected shape and the same-class others. setSelectedShape then rebuilds
 * the table model, creates a config panel from the factory named by the shape class's
 * ConfigFactory annotation, and chooses the content pane. Property changes on the shape refresh
 * matching rows, and data bindings are added or removed through a right-click popup or by dropping
 * a string onto a row.
 */
package com.garvozo.reporting.designer.workspace.inspector;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.table.AbstractPropertyTableDropTargetListener;
import com.garvozo.ignition.designer.propertyeditor.DefaultPropertyPane;
import com.garvozo.reporting.common.api.shape.ConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.reporting.designer.workspace.inspector.factories.TextShapeConfigFactory;
import com.garvozo.reporting.designer.workspace.keys.AbstractRMDesignerFrame;
import com.garvozo.rm.base.RMObject;
import com.garvozo.rm.base.RMStringUtils;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.rm.text.RMTextArea;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleProvider;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * The InspectorFrame is responsible for presenting a list of all of the properties of the report and the currently
 * selected item (field or other element).  It is also responsible for presenting formatting and data-binding options
 * to the user.
 */

public class InspectorFrame extends AbstractRMDesignerFrame {
    /**
     * Passed to the superclass constructor as this frame's docking key.
     */
    public static final String DOCKING_KEY = "Report Property Inspector";

    // Foreign reference data
    RMEditor editor; // Editor we are watching
    /**
     * First shape of the current selection; the config panel, the shape listener and binding
     * removal all work on this shape only.
     */
    RMShape selectedShape; // Currently selected element.
    /**
     * Selected shapes after the first whose class equals its class; empty for a single selection
     * and null when nothing is selected.
     */
    List<RMObject> otherSelected;
    // My UI components
    PropertyPane propertyPane;
    PropertyTable propertyTable;
    JTabbedPane tabPane;
    /**
     * Either propertyPane or tabPane, chosen by loadConfigPanel; updateSelection installs it as
     * the content pane.
     */
    JComponent desiredContentPane;
    /**
     * Current config panel, or null when the selected shape's class has no factory or the factory
     * failed to load.
     */
    ShapeConfigPanel configPanel;

    /**
     * Cached for classes without a ConfigFactory annotation, because a Guava CacheLoader may not
     * return null; comparing against it tells setSelectedShape to build no config panel.
     */
    private static final ShapeConfigFactory NONE = new ShapeConfigFactory() {
        @Override
        public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
            throw new RuntimeException("Cannot create customizer for NONE sentinel.");
        }
    };

    /**
     * One factory per concrete shape class, created reflectively the first time that class is
     * selected. The annotation value must name a class with an accessible no-arg constructor. Load
     * failures reach setSelectedShape as an exception from get.
     */
    private final LoadingCache<Class<?>, ShapeConfigFactory> factories = CacheBuilder.newBuilder()
        .build(new CacheLoader<Class<?>, ShapeConfigFactory>() {
            @Override
            public ShapeConfigFactory load(Class<?> shapeClass) throws Exception {
                ConfigFactory customizerAnnotation = shapeClass.getAnnotation(ConfigFactory.class);
                if (customizerAnnotation == null) {
                    return NONE;
                }
                @SuppressWarnings({"unchecked"})
                Class<ShapeConfigFactory> factoryClazz = (Class<ShapeConfigFactory>) Class.forName(customizerAnnotation.value());
                return factoryClazz.newInstance();
            }
        });


    public InspectorFrame(ReportingResourceWorkspace workspace) {
        super(workspace, DOCKING_KEY, VectorIcons.get("property-edit"));

        setInitMode(4);
        setInitSide(8);
        setInitIndex(9);

        String title = BundleUtil.i18n("reporting.Inspector.Title");
        setTitle(title);
        setTabTitle(title);
        setSideTitle(title);

        this.propertyTable = new CustomPropertyTable();
        this.propertyTable.setRowHeight(20);

        this.propertyPane = new CustomPropertyPane(propertyTable);
        this.propertyPane.setShowDescription(false);

        // Accepts link drops on the table; PropertyTableDropTargetListener turns a dropped string
        // into a binding or value for the row under the drop.
        new DropTarget(propertyTable, DnDConstants.ACTION_LINK, new PropertyTableDropTargetListener(propertyTable));

        propertyTable.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onPopupTrigger(MouseEvent event, Point p, int clicks) {
                // rowAtPoint gives a view row, and getActualRowAt maps it to the model row, which
                // the actions later pass to fireTableRowsUpdated.
                int row = propertyTable.rowAtPoint(event.getPoint());
                if (row >= 0) {
                    row = propertyTable.getActualRowAt(row);
                    Property underMouse = propertyTable.getPropertyTableModel().getPropertyAt(row);
                    Property selected = propertyTable.getSelectedProperty();
                    // The popup opens only when the right-clicked row is already the selected row
                    // and its property can take a binding.
                    if (selected != null && selected == underMouse && selected instanceof AnnotatedProperty) {
                        if (((AnnotatedProperty) selected).isBindingCompatible()) {
                            showMappingPopup(event, selected, row);
                        }
                    }
                }
            }
        });

        // Styles only the name column: a link icon for bound properties, grey for non-editable
        // leaf rows, and plain text otherwise. The three CellStyle objects are built once and
        // shared by every cell.
        propertyTable.setCellStyleProvider(new CellStyleProvider() {
            CellStyle normal = new CellStyle();
            CellStyle bound;
            CellStyle disabled;

            {
                normal.setForeground(Color.BLACK);
                normal.setFontStyle(Font.PLAIN);
                normal.setIcon(null);

                // Copies the plain style and then adds the icon, with the text placed to the left
                // of it.
                bound = new CellStyle(normal);
                bound.setIcon(VectorIcons.get("link"));
                bound.setHorizontalTextPosition(SwingConstants.LEFT);

                disabled = new CellStyle(normal);
                disabled.setForeground(Color.gray);
            }

            @Override
            public CellStyle getCellStyleAt(TableModel tableModel, int row, int column) {
                Property property = ((PropertyTableModel) tableModel).getPropertyAt(row);
                if (column == 0 && isBound(property)) {
                    return bound;
                } else if (column == 0 && property.getChildrenCount() == 0 && !property.isEditable()) {
                    return disabled;
                } else {
                    return normal;
                }
            }
        });

        tabPane = new JTabbedPane();
        // Commits the config panel's pending edits when switching to the properties tab, and refreshes it from the
        // shape when switching back.
        tabPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Acts only while the tab pane is the active layout. Tab 0 holds the config panel
                // and tab 1 the property table, as added by loadConfigPanel. Leaving the config
                // panel commits its edits to the shape, and returning to it reloads the panel from
                // the shape, so edits made on either side show on the other.
                if (selectedShape != null && desiredContentPane == tabPane && configPanel != null) {
                    if (tabPane.getSelectedIndex() == 1) {
                        configPanel.commitEdit();
                    } else {
                        configPanel.updateFromShape();
                        // Reapplies the multi-selection enabled state after updateFromShape has
                        // reloaded the panel.
                        handleMultipleTextSelection();
                    }
                }
            }
        });
    }

    private boolean isBound(Property p) {
        return p instanceof AnnotatedProperty && ((AnnotatedProperty) p).isBound();
    }

    /**
     * Collects the selection: the editor's selected shapes, or else its super-selected shape, or
     * else nothing. The first shape drives the inspector, and the rest are kept only if their
     * class is exactly the same. For example, a selection of text A, rectangle B and text C gives
     * first A and others [C].
     */
    private void updateSelection() {
        if (editor == null) {
            setSelectedShape(null, null);
        } else {
            List<RMShape> rawList = editor.getSelectedShapes();
            if (rawList == null || rawList.isEmpty()) {
                RMShape superSelected = editor.getSuperSelectedShape();
                if (superSelected != null) {
                    rawList = Arrays.asList(superSelected);
                }
            }
            if (rawList == null || rawList.isEmpty()) {
                rawList = Collections.emptyList();
            }

            RMShape first = !rawList.isEmpty() ? rawList.get(0) : null;
            List<RMObject> others;
            if (rawList.size() > 1) {
                // There were multiple selected, but we need to filter out any of different classes other than than the
                // first one (fields vs. shapes).
                others = new ArrayList<RMObject>(rawList.size() - 1);
                for (int i=1; i<rawList.size(); i++) {
                    RMShape other = rawList.get(i);
                    if (other.getClass() == first.getClass()) {
                        others.add(other);
                    }
                }
            } else {
                others = Collections.emptyList();
            }

            setSelectedShape(first, others);
            // Swaps the content pane only when it differs, so relayout and repaint happen only on
            // a real change.
            if (getContentPane() != desiredContentPane) {
                setContentPane(desiredContentPane);
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Causes the inspector's config panel to commit any pending edits.
     */
    public void commitEdit() {
        // Commits only while the config tab (index 0) is showing; leaving that tab for the
        // properties tab already commits through the tab listener.
        if (selectedShape != null && configPanel != null && tabPane.getSelectedIndex() == 0) {
            configPanel.commitEdit();
        }
    }

    /**
     * Configures this inspector's content pane for the given shape. This involves removing all old properties and
     * adding in the ones relevant to the given shape. It also involves firing listeners etc. so that values update
     * properly for the new shape.
     *
     * @param selected the RMShape that was selected in the editor
     * @param others if multiple shapes are selected, this is the subset of all the selected shapes that are the same
     *               class as the first parameter (filtering out fields and such). Empty if only the one is
     *               selected.
     */
    private void setSelectedShape(RMShape selected, List<RMObject> others) {
        // The old shape is detached and its pending edits committed before any field changes,
        // while configPanel still belongs to that shape; loadConfigPanel replaces the panel only
        // afterwards.
        if (selectedShape != null) {
            selectedShape.removePropertyChangeListener(shapeListener);
            commitEdit();
        }
        selectedShape = selected;
        otherSelected = others;

        // A new model is built on every call, including with a null shape, so rows from the
        // previous selection never remain.
        propertyTable.setModel(new CustomPropertyTableModel(
            AnnotatedProperty.loadProperties(reportResourceEditor, selectedShape, others)));

        ShapeConfigPanel customizer = null;
        if (selected != null) {
            try {
                // A failed factory lookup or panel creation is reported to the user, and the
                // inspector then shows only the property table.
                ShapeConfigFactory factory = factories.get(selected.getClass());
                if (factory != NONE) {
                    customizer = factory.createConfigPanel(reportResourceEditor, selected);
                }
            } catch (Exception e) {
                ErrorUtil.showError("Could not load customizer factory.", e);
            }
        }

        loadConfigPanel(customizer);

        if (selected != null) {
            selected.addPropertyChangeListener(shapeListener);

            // Expanding is deferred to a later event on the event queue rather than done in this
            // call.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    propertyTable.expandAll();
                }
            });

            handleMultipleTextSelection();
        }
    }

    /**
     * For a text shape the config panel is treated as a TextShapeConfigPanel whose first child is
     * a JScrollPane around an RMTextArea. With other text shapes also selected, the text area and
     * helper button are disabled and greyed out; with a single selection they are enabled again.
     * otherSelected is non-null here because selectedShape is set only together with a list from
     * updateSelection.
     */
    private void handleMultipleTextSelection() {
        if (selectedShape instanceof RMTextShape && configPanel != null) {
            TextShapeConfigFactory.TextShapeConfigPanel panel = (TextShapeConfigFactory.TextShapeConfigPanel) configPanel;
            panel.addMultipleSelection(otherSelected);

            JScrollPane scrollPane = (JScrollPane) configPanel.getComponent(0);
            RMTextArea textArea = (RMTextArea)scrollPane.getViewport().getComponent(0);
            if (!otherSelected.isEmpty()) {
                panel.getRmTextArea().setEnabled(false);
                panel.getHelperButton().setEnabled(false);
                textArea.setBackground(Color.LIGHT_GRAY);
                textArea.setToolTipText("Multi-Selection Enabled");
            } else {
                panel.getRmTextArea().setEnabled(true);
                panel.getHelperButton().setEnabled(true);
                textArea.setBackground(Color.WHITE);
                textArea.setToolTipText(null);                
            }
        }
    }

    /**
     * Installs the given config panel, tearing down the previous one, and picks the content pane to display.
     * @param configPanel The component that the user can use to customize the element directly (i.e. the Text
     *                    Editor Panel for rich text), or null if there is none.
     */
    private void loadConfigPanel(ShapeConfigPanel configPanel) {
        // The outgoing panel is torn down before it is replaced, on every call, including when the
        // new panel is null.
        if (this.configPanel != null) {
            this.configPanel.teardown();
        }

        this.configPanel = configPanel;
        if (configPanel == null) {
            desiredContentPane = propertyPane;
        } else {
            // Tabs are rebuilt in a fixed order, config panel first at index 0 and properties
            // second at index 1, which the tab listener and commitEdit both rely on.
            tabPane.removeAll();

            tabPane.addTab(BundleUtil.i18n(configPanel.getTitleKey()), configPanel);
            tabPane.addTab(BundleUtil.i18n("reporting.Inspector.Properties"), propertyPane);

            desiredContentPane = tabPane;
        }

    }

    /*
     * Handler for changes to the currently selected shape.
     */
    private final PropertyChangeListener shapeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            // Shape event names are uncapitalized to match table property names, so an event named
            // "FontSize" looks up the row "fontSize". Events with no matching AnnotatedProperty
            // are ignored.
            name = StringUtils.uncapitalize(name);
            Property prop =
                propertyTable.getPropertyTableModel().getProperty(name);

            if (prop instanceof AnnotatedProperty) {
                AnnotatedProperty annotatedProperty = (AnnotatedProperty) prop;
                annotatedProperty.notifyPropChanged();
                // Each dependent name must resolve to an AnnotatedProperty in the model, hidden
                // ones included; it receives the new value of the property that drives it.
                if (annotatedProperty.getDependingProperties() != null) {
                    for (String dependentPropertyName : annotatedProperty.getDependingProperties()) {
                        AnnotatedProperty dependentProperty =
                            (AnnotatedProperty) propertyTable.getPropertyTableModel().getProperty(dependentPropertyName);
                        dependentProperty.notifyDrivingPropChanged(evt.getNewValue());
                    }
                }
            }
        }
    };

    /**
     * The popup menu that comes up when when you right click on a customizable field in the Inspector.
     * @param event The mouse event that occured.
     * @param property the property that was clicked on. We should always know this because there's no way to click a
     *                 property that is not there.
     * @param row the row on which the mouse was clicked. Passed along to the actions so that they can communicate
     *            with the property table pane and get the table refreshed.
     */
    private void showMappingPopup(MouseEvent event, Property property, int row) {
        // Holds a single action: remove the binding if the property is bound, otherwise add one.
        JPopupMenu popup = new JPopupMenu();
        String bindingName = ((AnnotatedProperty) property).getBindingPropertyName();
        if (isBound(property)) {
            popup.add(new RemoveMappingAction(selectedShape, bindingName, row));
        } else {
            popup.add(new AddMappingAction(bindingName, row));
        }
        popup.show(propertyTable, event.getX(), event.getY());
    }

    @Override
    public void dispose() {
        // Detaches both listeners so neither the editor nor the last shape keeps calling into this
        // frame.
        super.dispose();
        if (editor != null) {
            editor.removePropertyChangeListener(selectionListener);
            editor = null;
        }
        if (selectedShape != null) {
            selectedShape.removePropertyChangeListener(shapeListener);
        }
    }

    /**
     * Frontend for {@link RMShape#removeBinding(String)} from the designer. Removes a data binding from a customizable
     * property of a shape.
     */
    private class RemoveMappingAction extends AbstractAction {
        private final RMShape shape;
        private final String propertyName;
        private final int row;

        RemoveMappingAction(RMShape shape, String propertyName, int row) {
            super(
                BundleUtil.i18n("reporting.Inspector.RemoveBinding"),
                VectorIcons.get("unlink")
            );
            this.shape = shape;
            this.propertyName = propertyName;
            this.row = row;
        }

        public void actionPerformed(ActionEvent e) {
            // Removes the binding from the shape named by bindingName, then calls setup on that
            // table property. The row is redrawn only if setup succeeds; otherwise an error is
            // shown.
            shape.removeBinding(propertyName);
            AnnotatedProperty property = (AnnotatedProperty) propertyTable.getPropertyTableModel().getProperty(propertyName);
            if (property.setup()) {
                propertyTable.getPropertyTableModel().fireTableRowsUpdated(row, row);
            } else {
                ErrorUtil.showError("Could not remove binding for property %s".formatted(propertyName));
            }
        }
    }

    private class AddMappingAction extends AbstractAction {
        private final String propertyName;
        private final int row;

        AddMappingAction(String propertyName, int row) {
            super(
                BundleUtil.i18n("reporting.Inspector.AddBinding"),
                VectorIcons.get("link")
            );
            this.propertyName = propertyName;
            this.row = row;
        }

        public void actionPerformed(ActionEvent e) {
            AnnotatedProperty property = (AnnotatedProperty) propertyTable.getPropertyTableModel().getProperty(propertyName);
            // Binds the property to the fixed key "data_key", then calls setup and redraws the row
            // only if setup succeeds.
            property.setBinding("data_key");
            if (property.setup()) {
                propertyTable.getPropertyTableModel().fireTableRowsUpdated(row, row);
            } else {
                ErrorUtil.showError("Could not set up binding for property %s".formatted(propertyName));
            }
        }
    }

    /**
     * This gets changes to selected shapes from the report editor.
     */
    private final PropertyChangeListener selectionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Reacts only to selection and super-selection changes; coalescing folds a burst of
            // such events into one updateSelection.
            if ("SelectedShapes".equals(evt.getPropertyName()) ||
                "SuperSelectedShape".equals(evt.getPropertyName()) ) {
                EDTUtil.coalescingInvokeLater(evaluateSelectionLater);
            }
        }
    };

    /**
     * Updates the selected Shape to be what the selection listener was waiting for.
     */
    private final Runnable evaluateSelectionLater = new Runnable() {
        public void run() {
            updateSelection();
        }
    };

    @Override
    protected void loadEmpty() {
        // Clears the selection before dropping the editor, so the old shape's listener is detached
        // and its pending edits are committed.
        super.loadEmpty();
        if (editor != null) {
            setSelectedShape(null, null);
            editor.removePropertyChangeListener(selectionListener);
            editor = null;
        }
    }

    @Override
    protected void loadUI(RMEditor editor) {
        // Attaches the listener and then reads the editor's current selection at once, without
        // waiting for a selection event.
        this.editor = editor;
        editor.addPropertyChangeListener(selectionListener);
        updateSelection();
    }

    private class PropertyTableDropTargetListener extends AbstractPropertyTableDropTargetListener {
        public PropertyTableDropTargetListener(PropertyTable propertyTable ) {
            super(propertyTable);
        }
        @Override
        protected DataFlavor getExpectedDataFlavor() {
            return DataFlavor.stringFlavor;
        }

        @Override
        protected boolean importData(Property property, int row, Transferable t, DropTargetDropEvent event){
            try {
                AnnotatedProperty aProp = (AnnotatedProperty) property;
                String keyChain = (String) t.getTransferData(DataFlavor.stringFlavor);
                // The '@' delimiters are removed before the key is made relative, so
                // "@orders.total@" becomes "orders.total", then relative to the enclosing dataset.
                String trimmedKey = RMStringUtils.delete(keyChain, "@");
                String relativeKey = aProp.getRelativeDataKey(trimmedKey);
                if(aProp.isBindingCompatible()) {
                    if (StringUtils.equalsIgnoreCase("numberformat", property.getName()) ||
                            StringUtils.equalsIgnoreCase("dateformat", property.getName())) {
                        aProp.setBinding(relativeKey);
                        property.setValue(relativeKey);
                        if (aProp.setup()) {
                            propertyTable.getPropertyTableModel().fireTableRowsUpdated(row, row);
                        } else {
                            return false;
                        }
                    } else if (!aProp.isBound() && String.class == property.getType()) {
                        property.setValue(String.format("@%s@", relativeKey));
                        propertyTable.getPropertyTableModel().fireTableRowsUpdated(row, row);
                    } else {
                        aProp.setBinding(relativeKey);
                        if (aProp.setup()) {
                            propertyTable.getPropertyTableModel().fireTableRowsUpdated(row, row);
                        } else {
                            return false;
                        }
                    }
                    return true;
                } else if(aProp.isDatasetKey()) {
                    property.setValue(relativeKey);
                    propertyTable.getPropertyTableModel().fireTableRowsUpdated(row, row);
                    return true;
                }
            } catch (UnsupportedFlavorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }


    private class CustomPropertyTable extends PropertyTable {
        public CustomPropertyTable() {
            super();
        }

        @Override
        public JToolTip createToolTip() {
            JToolTip tip = new JToolTip();
            tip.setComponent(this);
            return tip;
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            if (event == null) {
                return null;
            }

            final Point cell = getCellAt(event.getPoint());
            if (cell == null) {
                return null;
            }

            if (getPropertyTableModel() == null) {
                return null;
            }

            int column = cell.x;
            int row = cell.y;
            final Property p = getPropertyTableModel().getPropertyAt(row);
            if (column != 0 || p == null || TypeUtilities.isNullOrEmpty(p.getDescription())) {
                return null;
            }
            String desc =  p.getDescription();
            if (!desc.regionMatches(true, 0, "<html>", 0, 6)) {
                desc = "<html>" + desc;
            }
            return desc;
        }



    }


    protected class CustomPropertyPane extends DefaultPropertyPane {
        JLabel nameLabel;
        JLabel descLabel;

        public CustomPropertyPane(PropertyTable table) {
            super(table);
            setShowDescription(false);
        }

        @Override
        protected JPanel createDescriptionPanel() {
            nameLabel = new JLabel();
            nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));

            descLabel = new JLabel();
            descLabel.setVerticalAlignment(SwingConstants.TOP);

            JPanel panel = new JPanel(new BorderLayout(0, 0));
            panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(getBorderColor()),
                BorderFactory.createEmptyBorder(1, 1, 1, 1)));
            panel.add(nameLabel, BorderLayout.BEFORE_FIRST_LINE);
            panel.add(descLabel, BorderLayout.CENTER);
            panel.setPreferredSize(new Dimension(50,100));
            return panel;
        }

        /**
         * The placeholder texts "(Name)" and "(Description)" are shown as empty, and a null
         * description is also treated as empty. The description always ends up prefixed with
         * "<HTML>" so the label renders it as HTML.
         */
        protected void updateDescription(String name, String desc) {
            if (name.equals("(Name)")) {
                name = "";
            }
            if (desc == null || desc.equals("(Description)")) {
                desc = "";
            }
            nameLabel.setText(name);
            if (!(desc.toUpperCase().startsWith("<HTML>"))) {
                desc = "<HTML>" + desc;
            }
            descLabel.setText(desc);
        }
    }

    /**
     * Supports hiding rows. A hidden property is removed from the original list and kept in a
     * name-keyed map, so lookups by name still find it, and deletionIndex records where it sat so
     * showProperty can put it back at that position.
     */
    private static class CustomPropertyTableModel extends PropertyTableModel<AnnotatedProperty> {
        HashMap<String, AnnotatedProperty> map;

        public CustomPropertyTableModel(List<AnnotatedProperty> properties) {
            super(properties);
            map = new HashMap<String, AnnotatedProperty>();
        }

        public void hideProperty(AnnotatedProperty p) {
            if (getOriginalProperties().contains(p)) {
                p.deletionIndex = getOriginalProperties().indexOf(p);
                getOriginalProperties().remove(p);
                // putIfAbsent keeps the first property hidden under a given name if the same name
                // is hidden twice.
                map.putIfAbsent(p.getName(),p);
            }
            refresh();
        }

        public void showProperty(AnnotatedProperty p) {
            if (!(getOriginalProperties().contains(p))) {
                 getOriginalProperties().add(p.deletionIndex,p);
                 refresh();
            }
        }

        /**
         * Falls back to hidden properties, so listeners, actions and dependents can still reach a
         * row that is not shown.
         */
        @Override
        public AnnotatedProperty getProperty(String s) {
            AnnotatedProperty property = super.getProperty(s);
            if (property!=null)
                return property;
            return map.get(s);
        }

    }


}

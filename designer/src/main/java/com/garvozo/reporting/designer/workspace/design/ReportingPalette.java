/*
 * Builds the report designer's shape palette. It creates one collapsible, filterable pane per
 * registry category, each holding a toggle button per shape, and a toolbar with expand, collapse
 * and a filter field bound to the same panes. Every button from every category joins one shared
 * button group, so at most one shape tool is armed at a time. Selecting a button installs a tool
 * on the shared editor and shows a crosshair cursor. Deselecting it, or posting either of two
 * palette strings on the UI event bus, clears the group and restores the default cursor.
 */
package com.garvozo.reporting.designer.workspace.design;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.DragInitiatorListener;
import com.garvozo.ignition.designer.palette.CollapseAction;
import com.garvozo.ignition.designer.palette.ExpandAction;
import com.garvozo.ignition.designer.palette.FilterableCategoryPane;
import com.garvozo.ignition.designer.palette.PaletteFilterField;
import com.garvozo.reporting.designer.api.DesignerShapeRegistry;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.tool.GenericInstantiationTool;
import com.garvozo.rm.tool.RMPolygonShapeTool;
import com.garvozo.rm.tool.RMTool;
import com.jidesoft.filter.Filter;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideToggleButton;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Constructor;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

/**
 * The palette used in all RM Editor Panels. Holds shape tools.
 */
public class ReportingPalette extends JPanel {

    private final ReportingResourceWorkspace workspace;
    private final DesignerShapeRegistry shapeRegistry;
    private final CollapsiblePanes panes;
    private final DesignerPanel designerPanel;
    private final JPanel mainPanel;

    /**
     * One group shared by the buttons of every category. The filter methods below also walk this
     * group, so they touch buttons from all categories, not just their own.
     */
    private final ButtonGroup buttonGroup = new ToggleableButtonGroup();

    /**
     * Kept so buildToolbar can remove the previous bar when it is called again; null until the
     * first build.
     */
    private JToolBar toolbar;

    public ReportingPalette(ReportingResourceWorkspace workspace, DesignerPanel designerPanel) {
        super(new BorderLayout());
        this.workspace = workspace;
        this.designerPanel = designerPanel;

        shapeRegistry = DesignerShapeRegistry.get(workspace.getContext());
        // From here the group's @Subscribe method receives strings posted on the bus. dispose must
        // unregister it, or the bus keeps holding this palette through the group.
        workspace.getContext().getUIEventBus().register(buttonGroup);

        panes = new CollapsiblePanes();
        panes.setBorder(BorderFactory.createEmptyBorder());
        panes.setGap(0);
        // One CategoryView per category, in the order the registry returns them. Each constructor
        // adds its buttons to the shared group, so the group is complete once this loop ends.
        for (String category : shapeRegistry.getCategories()) {
            panes.add(new CategoryView(category));
        }
        // Adds JIDE's trailing expansion filler after the last category pane, so the panes pack at
        // the top instead of stretching.
        panes.addExpansion();

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(new JScrollPane(panes), BorderLayout.CENTER);

        // Must run after panes and mainPanel are assigned: the toolbar's actions and filter field
        // are bound to panes, and the bar is added to mainPanel.
        buildToolbar();

        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Undoes the bus registration made in the constructor. Call it when the palette is discarded.
     */
    void dispose() {
        workspace.getContext().getUIEventBus().unregister(buttonGroup);
    }

    /**
     * A pane holding one toggle button per shape in its category, with the filter hooks the
     * toolbar's filter field drives.
     */
    private class CategoryView extends FilterableCategoryPane {
        CategoryView(String category) {
            super(category);
            // One filled column of buttons. MigLayout hidemode 3 makes hidden buttons take no
            // space, so filtered-out items collapse instead of leaving gaps.
            JPanel view = new JPanel(new MigLayout("ins 0, flowy, fillx, gap 1px, hidemode 3", "[fill]"));
            for (DesignerShapeRegistry.ShapeDescriptor shape : shapeRegistry.getShapes(category)) {
                ShapePaletteItem button = new ShapePaletteItem(shape);
                // Only shapes in the Components or Charts categories get a drag transfer handler.
                // The test compares against the localized category titles, so it relies on the
                // registry using the same bundle strings.
                if (shape.category.equals(BundleUtil.i18n("reporting.Category.Components")) ||
                        shape.category.equals(BundleUtil.i18n("reporting.Category.Charts"))) {
                    button.setTransferHandler(new ToolPaletteTransferHandler(shape.shapeClass));
                    DragInitiatorListener.install(button);
                }
                buttonGroup.add(button);
                view.add(button);
            }

            setContentPane(view);
        }

        /**
         * Makes every button in the shared group visible, including those of other categories,
         * then shows this pane.
         */
        @Override
        public void clearFilter() {
            //if the filter has been cleared, set everything visible.

            for (AbstractButton button : Collections.list(buttonGroup.getElements())) {
                ShapePaletteItem item = (ShapePaletteItem) button;
                item.setVisible(true);
            }
            setVisible(true);
        }

        /**
         * @param filter the current filter values
         * @return true if the pane should be visible
         */
        @Override
        public boolean filter(Filter<String> filter) {
            // A button stays visible if either its name or its description passes the filter.
            // Every button in the group has its visibility set, but only buttons whose category
            // equals this pane's title decide the result. For example, a filter matching one
            // Charts item and nothing else returns true for the Charts pane and false for every
            // other pane.
            boolean showCategory = false;

            for (AbstractButton button : Collections.list(buttonGroup.getElements())) {
                ShapePaletteItem item = (ShapePaletteItem) button;
                boolean nameMatch = !filter.isValueFiltered(item.shapeDescriptor.name);
                boolean descMatch = !filter.isValueFiltered(item.shapeDescriptor.description);
                boolean match = nameMatch || descMatch;

                button.setVisible(match);
                if (item.shapeDescriptor.category.equals(getTitle())) {
                    if (item.isVisible()) {
                        showCategory = true;
                    }
                }
            }
            return showCategory;
        }



        /**
         * The buttons for the palette.
         */
        private class ShapePaletteItem extends JideToggleButton {

            /**
             * Read by the category filter to match on name, description and category.
             */
            final DesignerShapeRegistry.ShapeDescriptor shapeDescriptor;

            ShapePaletteItem(DesignerShapeRegistry.ShapeDescriptor descriptor) {
                shapeDescriptor = descriptor;
                setFocusable(false);
                setText(descriptor.name);
                setHorizontalAlignment(SwingConstants.LEFT);

                // add an extra left inset
                int leftPadding = 4;

                // Icon-less items get 20 pixels of extra left margin instead of 4.
                if (descriptor.icon == null) {
                    leftPadding = 20;
                } else {
                    setIcon(descriptor.icon);
                }

                // The padding is added to the existing left margin rather than replacing it, so
                // the other three sides keep their look-and-feel values.
                Insets insets = getMargin();
                setMargin(new Insets(insets.top, insets.left + leftPadding, insets.bottom, insets.right));
                // Tooltip shows the name in bold with the description on the line below.
                setToolTipText("<HTML><B>" + descriptor.name + "</B><BR>" + descriptor.description);
                // listener is a field initializer, and those run before this constructor body, so
                // it is already set here even though it is declared further down.
                addItemListener(listener);
            }

            private final ItemListener listener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Tools act on the editor of the shared editor pane, not on one owned by this
                    // palette.
                    RMEditor editor = DesignerPanel.getSharedEditorPane().getEditor();

                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        RMTool tool;
                        try {
                            // look for a dedicated tool class named after the shape, e.g. RMFooShape -> RMFooShapeTool
                            Class toolClass = Class.forName("com.garvozo.rm.tool."
                                    + shapeDescriptor.shapeClass.getSimpleName() + "Tool");
                            // The tool class needs a public constructor taking only the UI
                            // EventBus. Any failure falls through to the generic tool for the
                            // shape class: a missing class, a missing constructor, a constructor
                            // that throws, or a class that is not an RMTool.
                            Constructor ctor = toolClass.getConstructor(EventBus.class);
                            tool = (RMTool) ctor.newInstance(workspace.getContext().getUIEventBus());
                        } catch (Exception ignored) {
                            tool = new GenericInstantiationTool(editor, workspace.getContext().getUIEventBus(), shapeDescriptor.shapeClass);
                        }
                        editor.setCurrentTool(tool);
                        // The crosshair stays until the group is cleared, either on deselect or by
                        // a palette string on the bus.
                        designerPanel.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

                    } else {
                        // On deselection only a polygon tool is deactivated explicitly; any other
                        // current tool is left on the editor.
                        RMTool tool = editor.getCurrentTool();
                        if (tool != null && tool instanceof RMPolygonShapeTool) {
                            tool.deactivateTool();
                        }
                        buttonGroup.clearSelection();
                    }
                }

            };
        }
    }

    /**
     * Places a non-floating bar at the top of mainPanel with expand-all, collapse-all and a filter
     * field, all acting on panes. A bar from an earlier call is removed first, so repeated calls
     * never stack toolbars.
     */
    private void buildToolbar() {
        if (toolbar != null) {
            // Remove the previous toolbar before adding a new one.
            mainPanel.remove(toolbar);
        }

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(new JideToolbarButton(new ExpandAction(panes)));
        bar.add(new JideToolbarButton(new CollapseAction(panes)));
        bar.addSeparator();
        bar.add(new PaletteFilterField(panes));
        mainPanel.add(bar, BorderLayout.NORTH);

        toolbar = bar;
    }

    /**
     * A modified {@code ButtonGroup} that lets the selected button be toggled off,
     * clearing the selection entirely.
     */
    private class ToggleableButtonGroup extends ButtonGroup {

        /**
         * A plain ButtonGroup ignores a request to deselect its selected button. Here such a
         * request clears the whole selection and restores the default cursor, so clicking the
         * armed button again disarms it.
         */
        @Override
        public void setSelected(ButtonModel model, boolean selected) {
            if (selected) {
                super.setSelected(model, selected);
            } else {
                clearSelection();
                designerPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }

        /**
         * Guava calls this for every String posted on the UI bus. Only the two palette strings
         * below clear the selection; any other string is ignored.
         */
        @Subscribe
        public void listen(String evt) {
            if (evt.equals("rm-palette-button-used") || evt.equals("rm-palette-split-select")) {
                clearSelection();
                designerPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    public ButtonGroup getButtonGroup() {
        return buttonGroup;
    }

    /**
     * Lets a palette button be dragged as a copy or move of its shape class.
     */
    public static class ToolPaletteTransferHandler extends TransferHandler {
        private Class<?> shapeClass;

        public ToolPaletteTransferHandler(Class<?> shapeClass) {
            this.shapeClass = shapeClass;
        }

        public Class<?> getType() {
            return shapeClass;
        }

        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Exports the shape class itself wrapped for in-process transfer, not an instance of
            // the shape.
            return new LocalObjectTransferable(shapeClass);
        }

        @Override
        protected void exportDone(final JComponent source, final Transferable data, final int action) {
            super.exportDone(source, data, action);
        }

    }
}

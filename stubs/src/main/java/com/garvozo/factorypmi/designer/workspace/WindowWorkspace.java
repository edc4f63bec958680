// Stand-in for the Vision designer's window workspace: the component palette, one window (a BindingRoot root
// container inside the designer's DesignPanel) and a property sheet. Palette items are placed on the window by
// dragging or double-clicking them; other drops on the window go to the window drop handlers modules register.
// A click selects a component, dragging moves it, a double-click opens its bean info's "dbl-click-customizer",
// and the right-click menu lists its customizers, its "right-click-handler" actions, Duplicate and Delete.
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.designer.VisionDesigner;
import com.garvozo.factorypmi.designer.property.PropertySheet;
import com.garvozo.factorypmi.designer.property.customizers.CustomizerDialog;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.beans.BeanInfoLookup;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ComponentPopupInitializer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.dragdrop.DropReaction;
import com.garvozo.vision.api.designer.dragdrop.WindowDropHandler;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

public class WindowWorkspace extends JPanel {
    public static final DataFlavor PALETTE_ITEM_FLAVOR = localFlavor();

    private final VisionDesigner designer;
    private final BindingRoot root = new BindingRoot();
    private final Glass glass = new Glass();
    private final PropertySheet propertySheet = new PropertySheet(pd -> true);
    private final DefaultMutableTreeNode paletteRoot = new DefaultMutableTreeNode("Palette");
    private final JTree paletteTree = new JTree(paletteRoot);
    private final List<JComponent> selection = new ArrayList<>();
    private final EditActions editActions = new EditActions();

    private static DataFlavor localFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + PaletteItem.class.getName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public WindowWorkspace(VisionDesigner designer) {
        super(new BorderLayout());
        this.designer = designer;
        root.setPreferredSize(new Dimension(640, 480));
        root.setBackground(Color.WHITE);

        JPanel canvas = new JPanel(null) {
            @Override
            public void doLayout() {
                glass.setBounds(0, 0, getWidth(), getHeight());
                root.setBounds(0, 0, getWidth(), getHeight());
            }

            @Override
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }

            @Override
            public Dimension getPreferredSize() {
                return root.getPreferredSize();
            }
        };
        canvas.add(glass);
        canvas.add(root);
        DesignPanel designPanel = new DesignPanel();
        designPanel.setLayout(new BorderLayout());
        designPanel.add(new JScrollPane(canvas), BorderLayout.CENTER);
        new DropTarget(glass, DnDConstants.ACTION_COPY_OR_MOVE, new DropListener(), true);

        paletteTree.setRootVisible(false);
        paletteTree.setCellRenderer(new PaletteRenderer());
        paletteTree.setDragEnabled(true);
        paletteTree.setTransferHandler(new PaletteTransferHandler());
        paletteTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                PaletteItem item = selectedPaletteItem();
                if (e.getClickCount() == 2 && item != null) {
                    addFromPalette(item, root, new Point(20 + 10 * root.getComponentCount(), 20 + 10 * root.getComponentCount()));
                }
            }
        });
        designer.getPalette().addChangeListener(e -> reloadPalette());

        JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, designPanel, propertySheet);
        right.setResizeWeight(0.75);
        JScrollPane paletteScroll = new JScrollPane(paletteTree);
        paletteScroll.setMinimumSize(new Dimension(180, 0)); // the window and property sheet would squeeze it away
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paletteScroll, right), BorderLayout.CENTER);
    }

    public VisionDesigner getVisionDesigner() {
        return designer;
    }

    public DesignerContext getDesignerContext() {
        return designer.getDesignerContext();
    }

    /** The window's root container. */
    public BindingRoot getRootContainer() {
        return root;
    }

    public EditActions getEditActionHandler() {
        return editActions;
    }

    /** Adds a component to a container of the window, on top, named uniquely, and selects it. */
    public void add(VisionContainer container, JComponent component) {
        Container parent = (Container) container;
        String name = component.getName();
        if (name == null || nameTaken(parent, name, component)) {
            String base = name != null ? name : BeanInfoLookup.find(component.getClass()).getBeanDescriptor().getDisplayName();
            name = base;
            for (int i = 1; nameTaken(parent, name, component); i++) {
                name = base + " " + i;
            }
            component.setName(name);
        }
        if (component.getWidth() <= 0 || component.getHeight() <= 0) {
            Dimension pref = component.getPreferredSize();
            component.setSize(Math.max(pref.width, 100), Math.max(pref.height, 30));
        }
        parent.add(component, 0);
        parent.revalidate();
        parent.repaint();
        setSelectedItems(new JComponent[]{component});
    }

    public void setSelectedItems(JComponent[] items) {
        selection.clear();
        selection.addAll(Arrays.asList(items));
        propertySheet.setBean(items.length == 1 ? items[0] : null);
        glass.repaint();
    }

    /** Opens a customizer of the bean info on the components (modal); true when it was committed. */
    public boolean openCustomizer(CustomizerDescriptor descriptor, List<JComponent> targets) {
        try {
            CustomizerDialog dialog = new CustomizerDialog(SwingUtilities.getWindowAncestor(this),
                getDesignerContext(), descriptor, targets);
            dialog.setVisible(true);
            propertySheet.setBean(propertySheet.getBean());
            root.repaint();
            return dialog.isCommitted();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + descriptor.getName(), e);
        }
    }

    /** A drop on the window: a palette item is placed; anything else goes to the first drop handler that takes it. */
    public boolean drop(DropTargetDropEvent e) {
        Component target = e.getDropTargetContext().getComponent();
        Point p = SwingUtilities.convertPoint(target, e.getLocation(), root);
        JComponent container = containerAt(p);
        if (e.isDataFlavorSupported(PALETTE_ITEM_FLAVOR)) {
            e.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                PaletteItem item = (PaletteItem) e.getTransferable().getTransferData(PALETTE_ITEM_FLAVOR);
                addFromPalette(item, (VisionContainer) container, SwingUtilities.convertPoint(root, p, container));
                e.dropComplete(true);
                return true;
            } catch (Exception ex) {
                e.dropComplete(false);
                throw new IllegalStateException("Cannot place the palette item", ex);
            }
        }
        for (WindowDropHandler handler : designer.getWindowDropHandlers()) {
            DropReaction reaction = handler.testDrop(e);
            if (reaction != DropReaction.None) {
                e.acceptDrop(reaction.getDndAction());
                boolean done = handler.handleDrop(container, e);
                e.dropComplete(done);
                return done;
            }
        }
        e.rejectDrop();
        return false;
    }

    private void addFromPalette(PaletteItem item, VisionContainer container, Point at) {
        try {
            JComponent component = item.createComponent();
            component.setLocation(at);
            add(container, component);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + item.getDisplayName(), e);
        }
    }

    /** The innermost Vision container at a point of the root container. */
    private JComponent containerAt(Point p) {
        Component c = SwingUtilities.getDeepestComponentAt(root, p.x, p.y);
        while (c != null && c != root && !(c instanceof VisionContainer)) {
            c = c.getParent();
        }
        return c instanceof JComponent && c instanceof VisionContainer ? (JComponent) c : root;
    }

    /** The placed component (a direct child of a Vision container) at a point of the root container. */
    private JComponent componentAt(Point p) {
        Component c = SwingUtilities.getDeepestComponentAt(root, p.x, p.y);
        while (c != null && c != root && !(c.getParent() instanceof VisionContainer)) {
            c = c.getParent();
        }
        return c == null || c == root ? null : (JComponent) c;
    }

    private static boolean nameTaken(Container parent, String name, Component except) {
        for (Component c : parent.getComponents()) {
            if (c != except && name.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    private void reloadPalette() {
        paletteRoot.removeAllChildren();
        for (PaletteItemGroup group : designer.getPalette().getGroups()) {
            DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group);
            group.getPaletteItems().forEach(item -> groupNode.add(new DefaultMutableTreeNode(item)));
            paletteRoot.add(groupNode);
        }
        ((DefaultTreeModel) paletteTree.getModel()).reload();
        for (int i = 0; i < paletteTree.getRowCount(); i++) {
            paletteTree.expandRow(i);
        }
    }

    private PaletteItem selectedPaletteItem() {
        Object node = paletteTree.getLastSelectedPathComponent();
        Object value = node == null ? null : ((DefaultMutableTreeNode) node).getUserObject();
        return value instanceof PaletteItem ? (PaletteItem) value : null;
    }

    private void showPopup(JComponent component, Point p) {
        JPopupMenu menu = new JPopupMenu();
        List<JComponent> targets = new ArrayList<>(selection);
        for (CustomizerDescriptor d : BeanInfoLookup.getCustomizers(component.getClass())) {
            JMenuItem item = new JMenuItem(d.getName(), d.getIcon());
            item.addActionListener(e -> openCustomizer(d, targets));
            menu.add(item);
        }
        Object handler = BeanInfoLookup.find(component.getClass()).getBeanDescriptor().getValue("right-click-handler");
        if (handler instanceof ComponentPopupInitializer) {
            for (Action a : ((ComponentPopupInitializer) handler).getActions(targets, this)) {
                menu.add(a);
            }
        }
        menu.addSeparator();
        menu.add("Duplicate").addActionListener(e -> editActions.doDuplicateSelection());
        menu.add("Delete").addActionListener(e -> editActions.doDelete());
        menu.show(glass, p.x, p.y);
    }

    private void openDoubleClickCustomizer(JComponent component) {
        CustomizerDescriptor[] customizers = BeanInfoLookup.getCustomizers(component.getClass());
        Object name = BeanInfoLookup.find(component.getClass()).getBeanDescriptor().getValue("dbl-click-customizer");
        for (CustomizerDescriptor d : customizers) {
            if (name == null || d.getName().equals(name)) {
                openCustomizer(d, List.of(component));
                return;
            }
        }
    }

    /** The window's edit actions on the selected components. */
    public class EditActions {
        /** Copies each selected component (properties from its bean info, bindings) 10 px down and right. */
        public void doDuplicateSelection() {
            List<JComponent> copies = new ArrayList<>();
            for (JComponent original : new ArrayList<>(selection)) {
                if (!(original.getParent() instanceof VisionContainer)) {
                    continue;
                }
                JComponent copy = copyOf(original);
                copy.setBounds(original.getX() + 10, original.getY() + 10, original.getWidth(), original.getHeight());
                copy.setName(original.getName());
                add((VisionContainer) original.getParent(), copy);
                for (PropertyAdapter a : root.getInteractionController().getAdaptersForTarget(original)) {
                    if (a instanceof SearchablePropertyAdapter) {
                        designer.configureBinding(copy, a.getTargetProperty(),
                            ((SearchablePropertyAdapter) a).getBindingConfiguration());
                    }
                }
                copies.add(copy);
            }
            setSelectedItems(copies.toArray(new JComponent[0]));
        }

        public void doDelete() {
            for (JComponent c : new ArrayList<>(selection)) {
                root.getInteractionController().removeAllAdaptersForTarget(c);
                Container parent = c.getParent();
                if (parent != null) {
                    parent.remove(c);
                    parent.repaint();
                }
            }
            setSelectedItems(new JComponent[0]);
        }

        private JComponent copyOf(JComponent original) {
            try {
                JComponent copy = original.getClass().getDeclaredConstructor().newInstance();
                PropertyDescriptor[] props = BeanInfoLookup.find(original.getClass()).getPropertyDescriptors();
                for (PropertyDescriptor pd : props == null ? new PropertyDescriptor[0] : props) {
                    if (pd.getReadMethod() != null && pd.getWriteMethod() != null && pd.getValue(CommonBeanInfo.TRANSIENT) == null) {
                        try {
                            pd.getWriteMethod().invoke(copy, deepCopy(pd.getReadMethod().invoke(original)));
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            // a property the copy does not take keeps its default
                        }
                    }
                }
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot duplicate " + original.getName(), e);
            }
        }

        private Object deepCopy(Object value) {
            if (!(value instanceof Serializable)) {
                return value;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    return in.readObject();
                }
            } catch (Exception e) {
                return value;
            }
        }
    }

    /** Lies over the window: takes the mouse in design mode and outlines the selection. */
    private class Glass extends JComponent {
        private Point dragStart;
        private Point dragOrigin;

        Glass() {
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    JComponent c = componentAt(e.getPoint());
                    if (c == null) {
                        setSelectedItems(new JComponent[0]);
                    } else if (!selection.contains(c)) {
                        setSelectedItems(new JComponent[]{c});
                    }
                    if (c != null && e.isPopupTrigger()) {
                        showPopup(c, e.getPoint());
                    }
                    dragStart = c == null ? null : e.getPoint();
                    dragOrigin = c == null ? null : c.getLocation();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (dragStart != null && selection.size() == 1) {
                        selection.get(0).setLocation(dragOrigin.x + e.getX() - dragStart.x, dragOrigin.y + e.getY() - dragStart.y);
                        repaint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    dragStart = null;
                    JComponent c = componentAt(e.getPoint());
                    if (c != null && e.isPopupTrigger()) {
                        showPopup(c, e.getPoint());
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    JComponent c = componentAt(e.getPoint());
                    if (c != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        openDoubleClickCustomizer(c);
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(new Color(0, 120, 215));
            for (JComponent c : selection) {
                if (c.getParent() != null) {
                    Rectangle r = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), this);
                    g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
                }
            }
        }
    }

    private class DropListener extends DropTargetAdapter {
        @Override
        public void dragEnter(DropTargetDragEvent e) {
            dragOver(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e) {
            int action = reaction(e);
            if (action == DnDConstants.ACTION_NONE) {
                e.rejectDrag();
            } else {
                e.acceptDrag(action);
            }
        }

        private int reaction(DropTargetEvent e) {
            if (((DropTargetDragEvent) e).isDataFlavorSupported(PALETTE_ITEM_FLAVOR)) {
                return DnDConstants.ACTION_COPY;
            }
            for (WindowDropHandler handler : designer.getWindowDropHandlers()) {
                DropReaction r = handler.testDrop(e);
                if (r != DropReaction.None) {
                    return r.getDndAction();
                }
            }
            return DnDConstants.ACTION_NONE;
        }

        @Override
        public void drop(DropTargetDropEvent e) {
            WindowWorkspace.this.drop(e);
        }
    }

    private class PaletteTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            PaletteItem item = selectedPaletteItem();
            if (item == null) {
                return null;
            }
            return new Transferable() {
                public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{PALETTE_ITEM_FLAVOR}; }
                public boolean isDataFlavorSupported(DataFlavor f) { return PALETTE_ITEM_FLAVOR.equals(f); }

                public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                    if (!isDataFlavorSupported(f)) {
                        throw new UnsupportedFlavorException(f);
                    }
                    return item;
                }
            };
        }
    }

    private static class PaletteRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            if (o instanceof PaletteItemGroup) {
                setText(((PaletteItemGroup) o).getName());
                setIcon(((PaletteItemGroup) o).getIcon());
            } else if (o instanceof PaletteItem) {
                setText(((PaletteItem) o).getDisplayName());
                setIcon(((PaletteItem) o).getIcon());
                setToolTipText(((PaletteItem) o).getShortDescription());
            }
            return this;
        }
    }
}

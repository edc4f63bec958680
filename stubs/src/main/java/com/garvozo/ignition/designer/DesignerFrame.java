// Stand-in host: the designer window. Left: the project tree (a node per registered workspace,
// its resources below). Centre: the workspaces' editor areas (and other module panels) as tabs.
// Right: the docked frames of the module hooks and of the active workspace. Top: the menu bar
// (the designer's File/Edit/Tools merged with the hooks' and the active workspace's menus) and
// the toolbars; bottom: the status bar.
package com.garvozo.ignition.designer;

import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.NavTree;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DesignerFrame extends JFrame {

    private final HostDesignerContext context;
    private final List<TabbedResourceWorkspace> workspaces = new ArrayList<>();
    private final ProjectNode projectNode;
    private final NavTree tree;
    private final JTabbedPane workspaceTabs = new JTabbedPane();
    private final JTabbedPane dock = new JTabbedPane();
    private final JPanel toolbars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final DockableBarManager barManager = new DockableBarManager();
    private final Runnable onClose;
    private TabbedResourceWorkspace active;
    private ScriptConsole console;

    /** The tree's top node: the project, with each workspace's root node below. */
    private final class ProjectNode extends AbstractNavTreeNode {
        ProjectNode() {
            setName(DesignerFrame.this.context.getProject().getName());
        }

        @Override
        protected List<AbstractNavTreeNode> loadChildren() {
            List<AbstractNavTreeNode> roots = new ArrayList<>();
            workspaces.forEach(w -> roots.add(w.getRootNode()));
            return roots;
        }

        @Override
        protected void initPopupMenu(javax.swing.JPopupMenu menu, javax.swing.tree.TreePath[] paths,
                                     List<AbstractNavTreeNode> selection, int modifiers) {
        }
    }

    private final Action saveAction = action("Save", "ctrl S", this::save);
    private final Action exitAction = action("Exit", null, this::exit);
    private final Action undoAction = action("Undo", "ctrl Z", () -> UndoManager.getInstance().undo());
    private final Action redoAction = action("Redo", "ctrl Y", () -> UndoManager.getInstance().redo());
    private final Action cutAction = action("Cut", "ctrl X", () -> edit(NavTree.Edit.CUT));
    private final Action copyAction = action("Copy", "ctrl C", () -> edit(NavTree.Edit.COPY));
    private final Action pasteAction = action("Paste", "ctrl V", () -> edit(NavTree.Edit.PASTE));
    private final Action deleteAction = action("Delete", "DELETE", () -> edit(NavTree.Edit.DELETE));
    private final Action consoleAction = action("Script Console", null, this::showConsole);
    private final Action queryBrowserAction = action("Database Query Browser", null, this::openQueryBrowser);

    public DesignerFrame(HostDesignerContext context, Runnable onClose) {
        super();
        this.context = context;
        this.onClose = onClose;
        this.projectNode = new ProjectNode();
        this.tree = new NavTree(projectNode);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClose.run();
            }
        });

        JSplitPane editorAndDock = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, workspaceTabs, dock);
        editorAndDock.setResizeWeight(1.0);
        editorAndDock.setDividerLocation(900);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editorAndDock);
        main.setDividerLocation(240);
        getContentPane().add(toolbars, BorderLayout.NORTH);
        getContentPane().add(main, BorderLayout.CENTER);
        getContentPane().add(context.getStatusBar(), BorderLayout.SOUTH);
        workspaceTabs.addChangeListener(e -> activate(
            workspaceTabs.getSelectedComponent() instanceof TabbedResourceWorkspace w ? w : null));
        context.getProject().addDirtyListener(() -> SwingUtilities.invokeLater(this::updateTitle));
        updateTitle();
        rebuildBars();
        setSize(1400, 900);
        setLocationByPlatform(true);
    }

    private static Action action(String name, String key, Runnable run) {
        Action action = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        if (key != null) {
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key));
        }
        return action;
    }

    /** Shows a registered workspace: its tree node and its editor area. */
    void addWorkspace(TabbedResourceWorkspace workspace) {
        if (workspaces.contains(workspace)) {
            return;
        }
        workspaces.add(workspace);
        workspaceTabs.addTab(workspace.getDescriptor().getRootFolderText(), workspace.getDescriptor().getRootIcon(), workspace);
        projectNode.recreate();
        SwingUtilities.invokeLater(() -> {
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
        });
        if (active == null) {
            activate(workspace);
        }
    }

    /** Shows a module's panel (e.g. the Vision window) as an editor area tab. */
    public void addPanel(String title, JComponent panel) {
        workspaceTabs.addTab(title, panel);
    }

    private void activate(TabbedResourceWorkspace workspace) {
        if (workspace == active) {
            return;
        }
        if (active != null) {
            active.onDeactivation();
        }
        active = workspace;
        if (active != null) {
            active.onActivation();
        }
        rebuildBars();
    }

    /** Menu bar, toolbars and docked frames for the hooks and the active workspace. */
    void rebuildBars() {
        MenuBarMerge menu = baseMenu();
        List<DockableFrame> frames = new ArrayList<>();
        toolbars.removeAll();
        for (AbstractDesignerModuleHook hook : context.getHooks()) {
            menu = menu.merge(hook.getModuleMenu());
            hook.getModuleToolbars().forEach(toolbars::add);
            frames.addAll(hook.getFrames());
        }
        if (active != null) {
            menu = menu.merge(active.getMenu());
            for (CommandBar bar : active.getToolbars()) {
                toolbars.add(bar);
            }
            for (ResourceWorkspaceFrame f : active.getFrames()) {
                if (f instanceof DockableFrame df) {
                    df.setVisible(f.isInitiallyVisible());
                    frames.add(df);
                }
            }
        }
        DockingManager dockingManager = new DockingManager();
        frames.forEach(dockingManager::addFrame);
        if (active != null) {
            active.resetFrames(dockingManager, barManager);
        }
        dock.removeAll();
        for (DockableFrame f : frames) {
            if (f.isVisible()) {
                dock.addTab(f.getTabTitle(), f.getFrameIcon(), f);
            }
        }
        dock.setVisible(dock.getTabCount() > 0);
        setJMenuBar(menu.toJMenuBar());
        toolbars.revalidate();
        toolbars.repaint();
        getContentPane().revalidate();
    }

    private MenuBarMerge baseMenu() {
        JMenuMerge file = new JMenuMerge("file", "File");
        file.add(0, new JMenuMerge("new", "New"));
        file.add(100, saveAction);
        file.add(1000, exitAction);
        JMenuMerge edit = new JMenuMerge("edit", "Edit");
        edit.add(undoAction);
        edit.add(redoAction);
        edit.addSeparator();
        edit.add(cutAction);
        edit.add(copyAction);
        edit.add(pasteAction);
        edit.add(deleteAction);
        JMenuMerge tools = new JMenuMerge("tools", "Tools");
        tools.add(consoleAction);
        tools.add(queryBrowserAction);
        MenuBarMerge bar = new MenuBarMerge("designer");
        // module and workspace menus added without an order go between Edit and Tools
        bar.add(-2000, file);
        bar.add(-1000, edit);
        bar.add(Integer.MAX_VALUE, tools);
        return bar;
    }

    /** Edit menu: the project tree's selection when it has the focus, else the active workspace. */
    private void edit(NavTree.Edit edit) {
        Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (focus != null && SwingUtilities.isDescendingFrom(focus, tree)) {
            tree.runEdit(edit);
            return;
        }
        EditActionHandler handler = active == null ? null : active.getEditActionHandler();
        if (handler == null) {
            return;
        }
        Clipboard clipboard = NavTree.clipboard();
        switch (edit) {
            case COPY -> put(clipboard, handler.canCopy() ? handler.doCopy() : null);
            case CUT -> put(clipboard, handler.canCopy() && handler.canDelete() ? handler.doCut() : null);
            case PASTE -> {
                if (handler.canPaste(clipboard)) {
                    handler.doPaste(clipboard.getContents(this));
                }
            }
            case DELETE -> {
                if (handler.canDelete()) {
                    handler.doDelete();
                }
            }
        }
    }

    private static void put(Clipboard clipboard, Transferable t) {
        if (t != null) {
            clipboard.setContents(t, null);
        }
    }

    /** File > Save: the hooks hear of it, every editor commits, the project writes its edits. */
    public void save() {
        SaveContext save = new SaveContext(context.getProject().getName());
        context.getHooks().forEach(h -> h.notifyProjectSaveStart(save));
        workspaces.forEach(TabbedResourceWorkspace::commitAll);
        try {
            context.getProject().save();
            context.getStatusBar().setMessage("Project saved");
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, "Could not save: " + e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Asks to save held edits; false when the user cancels. */
    boolean confirmClose() {
        workspaces.forEach(TabbedResourceWorkspace::commitAll);
        if (!context.getProject().isDirty() || !isShowing()) {
            return true;
        }
        int answer = JOptionPane.showConfirmDialog(this, "Save changes to the project?", "Exit",
            JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            save();
        }
        return answer != JOptionPane.CANCEL_OPTION && answer != JOptionPane.CLOSED_OPTION;
    }

    private void exit() {
        onClose.run();
    }

    private void openQueryBrowser() {
        context.getQueryBrowserPanel().open();
    }

    private void showConsole() {
        if (console == null) {
            console = new ScriptConsole(this, context.getScriptManager());
        }
        console.setVisible(true);
        console.toFront();
    }

    private void updateTitle() {
        setTitle((context.getProject().isDirty() ? "*" : "") + context.getProject().getName() + " - Designer");
    }

    public NavTree getNavTree() {
        return tree;
    }

    public TabbedResourceWorkspace getActiveWorkspace() {
        return active;
    }
}

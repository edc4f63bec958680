// Stand-in for the host designer's tabbed workspace: the editor area of one resource type. Tab 0
// is the workspace's home tab (if it has one); every open resource has an editor tab with a close
// button. It also supplies the project tree (root node), frames, menu and toolbars the designer
// window shows while the workspace is active.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.ignition.designer.location.Locatable;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public abstract class TabbedResourceWorkspace extends JTabbedPane {

    protected final DesignerContext context;
    protected final Map<ResourcePath, ResourceEditor<?>> editors = new LinkedHashMap<>();
    protected final List<TabbedWorkspaceListener> listeners = new CopyOnWriteArrayList<>();
    private final ResourceDescriptor descriptor;
    private AbstractNavTreeNode rootNode;
    private ResourceEditor<?> selectedEditor;
    private boolean initialized;

    protected TabbedResourceWorkspace(DesignerContext context, ResourceDescriptor descriptor) {
        this.context = context;
        this.descriptor = descriptor;
        addChangeListener(e -> selectionChanged());
    }

    /** Called by the designer once the workspace is registered: adds the home tab. */
    public void initialize() {
        if (!initialized) {
            initialized = true;
            createWorkspaceHomeTab().ifPresent(home -> insertTab("Home", null, home, null, 0));
        }
    }

    public DesignerContext getContext() {
        return context;
    }

    public ResourceDescriptor getDescriptor() {
        return descriptor;
    }

    public String getKey() {
        return descriptor.getResourceType().toString();
    }

    // What subclasses provide

    protected abstract ResourceEditor<?> newResourceEditor(ResourcePath path);

    protected Optional<JComponent> createWorkspaceHomeTab() {
        return Optional.empty();
    }

    protected AbstractNavTreeNode createRootNavTreeNode() {
        return new ResourceFolderNode(context, this, true);
    }

    /** Adds this workspace's "new" actions to a folder's New menu. */
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
    }

    public Collection<ResourceWorkspaceFrame> getFrames() {
        return List.of();
    }

    /** Called when the designer lays the frames out anew for this workspace. */
    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {
    }

    public List<CommandBar> getToolbars() {
        return List.of();
    }

    public MenuBarMerge getMenu() {
        return null;
    }

    /** What the Edit menu acts on while an editor of this workspace has the focus; null: nothing. */
    public EditActionHandler getEditActionHandler() {
        return null;
    }

    public void onActivation() {
    }

    public void onDeactivation() {
    }

    // The project tree

    public AbstractNavTreeNode getRootNode() {
        if (rootNode == null) {
            rootNode = createRootNavTreeNode();
        }
        return rootNode;
    }

    // Editors

    public void addTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.add(listener);
    }

    public void removeTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.remove(listener);
    }

    public boolean isOpen(ResourcePath path) {
        return editors.containsKey(path);
    }

    public ResourceEditor<?> getSelectedEditor() {
        return getSelectedComponent() instanceof ResourceEditor<?> editor ? editor : null;
    }

    /** Opens the resource's editor (or selects it when it is open). */
    public void open(ResourcePath path) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor == null) {
            editor = newResourceEditor(path);
            try {
                editor.load();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Could not open " + path.getName() + ": " + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            editors.put(path, editor);
            addTab(path.getName(), descriptor.getOpenIcon(), editor, path.getPath().toString());
            setTabComponentAt(indexOfComponent(editor), tabHeader(editor));
            for (TabbedWorkspaceListener l : listeners) {
                l.editorOpened(editor);
            }
        }
        setSelectedComponent(editor);
    }

    private JComponent tabHeader(ResourceEditor<?> editor) {
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        header.setOpaque(false);
        JLabel title = new JLabel(editor.getResourcePath().getName(), descriptor.getOpenIcon(), JLabel.LEADING);
        JButton close = new JButton("x");
        close.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.setToolTipText("Close");
        close.addActionListener(e -> close(editor.getResourcePath(), true));
        header.add(title);
        header.add(close);
        return header;
    }

    /** Closes the resource's editor, committing it first if asked. */
    public void close(ResourcePath path, boolean commit) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor == null) {
            return;
        }
        if (commit) {
            editor.commit();
        }
        editors.remove(path);
        int index = indexOfComponent(editor);
        if (index >= 0) {
            removeTabAt(index);
        }
        for (TabbedWorkspaceListener l : listeners) {
            l.editorClosed(editor);
        }
    }

    /** Closes, without committing, the editors of the resource or folder and what is inside it. */
    void closeEditorsUnder(ResourcePath path) {
        String prefix = path.getPath().toString();
        for (ResourcePath open : new ArrayList<>(editors.keySet())) {
            String p = open.getPath().toString();
            if (open.getResourceType().equals(path.getResourceType())
                && (p.equals(prefix) || prefix.isEmpty() || p.startsWith(prefix + "/"))) {
                close(open, false);
            }
        }
    }

    void commitEditor(ResourcePath path) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor != null) {
            editor.commit();
        }
    }

    /** Renames a resource or folder; its open editors are committed, closed and opened again. */
    void renameResource(ResourcePath path, String newName) {
        String prefix = path.getPath().toString();
        List<String> reopen = new ArrayList<>();
        for (ResourcePath open : new ArrayList<>(editors.keySet())) {
            String p = open.getPath().toString();
            if (p.equals(prefix) || p.startsWith(prefix + "/")) {
                reopen.add(p.substring(prefix.length()));
                close(open, true);
            }
        }
        ResourcePath renamed = path;
        try {
            renamed = context.getProject().rename(path, newName);
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Rename", JOptionPane.ERROR_MESSAGE);
        }
        for (String rest : reopen) {
            open(new ResourcePath(renamed.getResourceType(), renamed.getPath() + rest));
        }
    }

    /** Hands every open editor's edits to the project. */
    public void commitAll() {
        for (ResourceEditor<?> editor : new ArrayList<>(editors.values())) {
            editor.commit();
        }
    }

    /** Opens the location's resource and shows the location in its editor. */
    public void locate(Location location) {
        if (location.getResourcePath() == null) {
            return;
        }
        open(location.getResourcePath());
        ResourceEditor<?> editor = editors.get(location.getResourcePath());
        if (editor instanceof Locatable locatable) {
            locatable.locate(location);
        }
    }

    public void dispose() {
        for (ResourcePath path : new ArrayList<>(editors.keySet())) {
            close(path, false);
        }
        if (rootNode instanceof ResourceFolderNode root) {
            root.dispose();
        }
    }

    private void selectionChanged() {
        ResourceEditor<?> now = getSelectedEditor();
        if (now == selectedEditor) {
            return;
        }
        ResourceNode before = selectedEditor == null ? null : node(selectedEditor.getResourcePath());
        if (before != null) {
            before.onEditorUnselected();
        }
        selectedEditor = now;
        for (TabbedWorkspaceListener l : listeners) {
            l.editorSelected(now);
        }
        ResourceNode after = now == null ? null : node(now.getResourcePath());
        if (after != null) {
            after.onEditorSelected(now);
        }
    }

    private ResourceNode node(ResourcePath path) {
        return getRootNode() instanceof ResourceFolderNode root ? root.findResourceNode(path) : null;
    }

    /** The localized noun of the workspace's resources. */
    public String getNoun() {
        return BundleUtil.get().getString(descriptor.getNounKey());
    }

    /** The project of the workspace. */
    protected DesignableProject project() {
        return context.getProject();
    }
}

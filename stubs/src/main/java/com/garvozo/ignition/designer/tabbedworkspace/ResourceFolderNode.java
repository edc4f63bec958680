// Stand-in for the host designer's resource folder node: the workspace's root folder or a folder
// below it, listing the project's folders and resources of the workspace's type. It does cut,
// copy, paste and delete for the nodes inside it; copies carry the resources' bytes and paste
// makes new resources (free names) in this folder. The root follows the project's changes.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class ResourceFolderNode extends AbstractNavTreeNode {

    /** Copied resources: paths relative to the copied node's folder, with their data. */
    public static final DataFlavor RESOURCES_FLAVOR = localFlavor();

    private static DataFlavor localFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + CopiedResources.class.getName(),
                "Project resources", ResourceFolderNode.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public record CopiedResource(String relativePath, Resource resource) {
    }

    public record CopiedResources(List<CopiedResource> resources) {
    }

    protected final TabbedResourceWorkspace workspace;
    private final ResourcePath resourcePath;
    private final boolean root;

    public ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace, boolean root) {
        this.context = context;
        this.workspace = workspace;
        this.root = root;
        this.resourcePath = workspace.getDescriptor().getResourceType().rootPath();
        setName(workspace.getDescriptor().getRootFolderText());
        setIcon(workspace.getDescriptor().getRootIcon());
        if (root) {
            context.getProject().addResourceListener(projectListener);
        }
    }

    public ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
        this.context = context;
        this.workspace = workspace;
        this.root = false;
        this.resourcePath = resource.getResourcePath();
        setName(resource.getResourceName());
        setIcon(workspace.getDescriptor().getRootIcon());
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        Collection<Resource> resources = context.getProject().browse(resourcePath).orElse(List.of());
        List<AbstractNavTreeNode> children = new ArrayList<>();
        resources.stream().sorted(FolderNode.RESOURCE_COMPARATOR).forEach(r -> children.add(createChildNode(r)));
        return children;
    }

    protected AbstractNavTreeNode createChildNode(Resource resource) {
        return resource.isFolder() ? new ResourceFolderNode(context, workspace, resource)
            : new ResourceNode(context, workspace, resource);
    }

    @Override
    public boolean isEditable() {
        return !root;
    }

    @Override
    public void onEdit(String newName) {
        workspace.renameResource(resourcePath, newName);
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        JMenu newMenu = new JMenu("New");
        JPopupMenu newItems = newMenu.getPopupMenu();
        workspace.addNewResourceActions(this, newItems);
        JMenuItem folder = new JMenuItem("New Folder");
        folder.addActionListener(e -> newFolder());
        newMenu.add(folder);
        menu.add(newMenu);
        menu.addSeparator();
        if (root) {
            menu.add(pasteAction);
        } else {
            addEditActions(menu);
        }
    }

    private void newFolder() {
        String name = JOptionPane.showInputDialog(workspace, "Folder name", "New Folder");
        if (name != null && !name.isBlank()) {
            DesignableProject project = context.getProject();
            project.createFolder(project.freePath(DesignableProject.child(resourcePath, name.trim())));
        }
    }

    // Edit actions for the nodes inside this folder.

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    private static boolean movable(List<? extends AbstractNavTreeNode> nodes) {
        return !nodes.isEmpty() && nodes.stream().allMatch(n -> n instanceof ResourceNode
            || (n instanceof ResourceFolderNode f && !f.root));
    }

    private static ResourcePath pathOf(AbstractNavTreeNode node) {
        return node instanceof ResourceNode r ? r.getResourcePath() : ((ResourceFolderNode) node).resourcePath;
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return movable(selectedChildren);
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        List<CopiedResource> copied = new ArrayList<>();
        for (AbstractNavTreeNode node : selectedChildren) {
            ResourcePath path = pathOf(node);
            collect(path, path.getName(), copied);
        }
        CopiedResources data = new CopiedResources(copied);
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{RESOURCES_FLAVOR, DataFlavor.stringFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return RESOURCES_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (RESOURCES_FLAVOR.equals(flavor)) {
                    return data;
                }
                if (DataFlavor.stringFlavor.equals(flavor)) {
                    return String.join("\n", copied.stream().map(CopiedResource::relativePath).toList());
                }
                throw new UnsupportedFlavorException(flavor);
            }
        };
    }

    private void collect(ResourcePath path, String relative, List<CopiedResource> into) {
        Resource resource = context.getProject().getResource(path).orElse(null);
        if (resource == null) {
            return;
        }
        workspace.commitEditor(path);
        into.add(new CopiedResource(relative, context.getProject().getResource(path).orElseThrow()));
        if (resource.isFolder()) {
            for (Resource child : context.getProject().browse(path).orElse(List.of())) {
                collect(child.getResourcePath(), relative + "/" + child.getResourceName(), into);
            }
        }
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        Transferable copied = doCopy(selectedChildren);
        doDelete(selectedChildren, DeleteReason.Cut);
        return copied;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        return data != null && data.isDataFlavorSupported(RESOURCES_FLAVOR);
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data, boolean isDrop) {
        try {
            CopiedResources copied = (CopiedResources) data.getTransferData(RESOURCES_FLAVOR);
            DesignableProject project = context.getProject();
            List<String> renamedTops = new ArrayList<>();
            List<ResourcePath> newTops = new ArrayList<>();
            for (CopiedResource c : copied.resources()) {
                if (!c.resource().getResourceType().equals(resourcePath.getResourceType())) {
                    continue;
                }
                // a top level copy gets a free name; what was inside it follows its new name
                String relative = c.relativePath();
                int slash = relative.indexOf('/');
                String top = slash < 0 ? relative : relative.substring(0, slash);
                int at = renamedTops.indexOf(top);
                ResourcePath target;
                if (slash < 0 || at < 0) {
                    target = project.freePath(DesignableProject.child(resourcePath, top));
                    renamedTops.add(top);
                    newTops.add(target);
                    if (slash >= 0) {
                        target = new ResourcePath(resourcePath.getResourceType(), target.getPath() + relative.substring(slash));
                    }
                } else {
                    target = new ResourcePath(resourcePath.getResourceType(), newTops.get(at).getPath() + relative.substring(slash));
                }
                if (c.resource().isFolder()) {
                    project.createFolder(target);
                } else {
                    project.createResource(target, b -> b.putData(c.resource().getData().orElseThrow())
                        .setDocumentation(c.resource().getDocumentation())
                        .setApplicationScope(workspace.getDescriptor().getScope()));
                }
            }
            return true;
        } catch (Exception e) {
            log.warn("Paste failed", e);
            return false;
        }
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return movable(selectedChildren);
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        if (reason == DeleteReason.Delete && JOptionPane.showConfirmDialog(workspace,
            "Delete " + selectedChildren.size() + " item(s)?", "Delete", JOptionPane.OK_CANCEL_OPTION)
            != JOptionPane.OK_OPTION) {
            return;
        }
        for (AbstractNavTreeNode node : new ArrayList<>(selectedChildren)) {
            ResourcePath path = pathOf(node);
            workspace.closeEditorsUnder(path);
            context.getProject().delete(path);
        }
    }

    /** Rebuilds the folder node a created, renamed or deleted resource sits in. */
    private final ResourceListener projectListener = new ResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> operations) {
            operations.forEach(op -> refresh(op.getResourceId().getResourcePath()));
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> operations) {
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> operations) {
            operations.forEach(op -> refresh(op.getResourceId().getResourcePath()));
        }

        @Override
        public ResourceFilter getResourceFilter() {
            return ResourceFilter.newBuilder().addResourceType(resourcePath.getResourceType()).build();
        }
    };

    private void refresh(ResourcePath changed) {
        SwingUtilities.invokeLater(() -> {
            AbstractNavTreeNode folder = find(this, DesignableProject.parent(changed));
            (folder != null ? folder : this).recreate();
        });
    }

    private static AbstractNavTreeNode find(ResourceFolderNode from, ResourcePath path) {
        if (from.resourcePath.equals(path)) {
            return from;
        }
        for (AbstractNavTreeNode child : from.getChildren()) {
            if (child instanceof ResourceFolderNode f) {
                AbstractNavTreeNode found = find(f, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The resource node for the path among the loaded nodes, if shown. */
    ResourceNode findResourceNode(ResourcePath path) {
        AbstractNavTreeNode folder = find(this, DesignableProject.parent(path));
        if (folder != null) {
            for (AbstractNavTreeNode child : folder.getChildren()) {
                if (child instanceof ResourceNode r && r.getResourcePath().equals(path)) {
                    return r;
                }
            }
        }
        return null;
    }

    public void dispose() {
        context.getProject().removeResourceListener(projectListener);
    }
}

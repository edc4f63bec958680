// Stand-in for the host designer's resource tree node: one resource of a tabbed workspace. A
// double click opens its editor; rename, cut, copy, paste and delete are done by its folder. The
// workspace tells the node when its editor is selected and unselected.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Optional;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class ResourceNode extends AbstractNavTreeNode {

    protected final TabbedResourceWorkspace workspace;
    private final ResourcePath resourcePath;

    public ResourceNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
        this.context = context;
        this.workspace = workspace;
        this.resourcePath = resource.getResourcePath();
        setName(resource.getResourceName());
        setIcon(workspace.getDescriptor().getIcon());
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /** The resource as the project holds it now. */
    public Optional<Resource> getProjectResource() {
        return context.getProject().getResource(resourcePath);
    }

    public void setThumbnail(BufferedImage thumbnail) {
    }

    public boolean useThumbnailTooltip() {
        return false;
    }

    /** This resource's editor became the selected tab. */
    protected void onEditorSelected(ResourceEditor<?> editor) {
    }

    /** This resource's editor is no longer the selected tab. */
    protected void onEditorUnselected() {
    }

    @Override
    public void onSelected() {
        if (workspace.isOpen(resourcePath)) {
            workspace.open(resourcePath);
        }
    }

    @Override
    public void onDoubleClick() {
        workspace.open(resourcePath);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void onEdit(String newName) {
        workspace.renameResource(resourcePath, newName);
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        JMenuItem open = new JMenuItem("Open");
        open.addActionListener(e -> workspace.open(resourcePath));
        menu.add(open);
        menu.addSeparator();
        addEditActions(menu);
    }
}

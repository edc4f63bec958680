// Stand-in for the host designer's "new resource" action: serializes the prototype the subclass
// makes into a new resource with a free name in the folder (at the workspace's scope) and opens
// it.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class NewResourceAction extends AbstractAction {

    protected final TabbedResourceWorkspace workspace;
    private final ResourceFolderNode folder;

    protected NewResourceAction(TabbedResourceWorkspace workspace, ResourceFolderNode folder) {
        super("New " + BundleUtil.get().getString(workspace.getDescriptor().getNounKey()));
        this.workspace = workspace;
        this.folder = folder;
    }

    /** The object a new resource holds. */
    protected abstract Object createPrototype();

    /** The name of a new resource (a number is added when it is taken). */
    protected String newResourceName() {
        return "New Resource";
    }

    /** The folder the resource is created in. */
    protected ResourceFolderNode getFolder() {
        return folder;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DesignableProject project = workspace.getContext().getProject();
        ResourceFolderNode target = getFolder();
        ResourcePath parent = target != null ? target.getResourcePath()
            : workspace.getDescriptor().getResourceType().rootPath();
        try {
            XMLSerializer serializer = workspace.getContext().createSerializer();
            serializer.addObject(createPrototype());
            byte[] bytes = serializer.serializeBinary(true);
            ResourcePath path = project.freePath(DesignableProject.child(parent, newResourceName()));
            project.createResource(path, b -> b.putData(bytes).setApplicationScope(workspace.getDescriptor().getScope()));
            workspace.open(path);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(workspace, "Could not create the resource: " + ex.getMessage(),
                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}

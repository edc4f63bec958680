// Stand-in for the host designer's resource editor: an editor tab for one resource. load() reads
// the resource's bytes, deserializes its first object and hands it to init; commit() takes the
// edited object from getObjectForSave, serializes it (serializeResource) and gives the bytes to
// the project, which writes them to data.bin when the project is saved.
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.List;

import javax.swing.JPanel;

public abstract class ResourceEditor<T> extends JPanel {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(ResourceEditor.class);

    protected final TabbedResourceWorkspace workspace;
    protected final ResourcePath resourcePath;
    protected final DesignerContext context;

    protected ResourceEditor(TabbedResourceWorkspace workspace, ResourcePath resourcePath) {
        this.workspace = workspace;
        this.resourcePath = resourcePath;
        this.context = workspace.getContext();
    }

    /** Shows the deserialized resource (null when it has no data). */
    protected abstract void init(T resource);

    /** The edited object to save. */
    protected abstract T getObjectForSave();

    /** Writes the object into the builder: the serialized bytes (gzipped XML). */
    protected void serializeResource(ResourceBuilder builder, T object) throws Exception {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(object);
        builder.putData(serializer.serializeBinary(true));
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /** Reads the resource from the project and shows it. */
    @SuppressWarnings("unchecked")
    void load() throws Exception {
        Resource resource = context.getProject().getResource(resourcePath).orElse(null);
        T object = null;
        if (resource != null && resource.getData().filter(ImmutableBytes::hasBytes).isPresent()) {
            DeserializationContext deser = context.createDeserializer()
                .deserialize(resource.getData().get().getBytes());
            List<Object> roots = deser.getRootObjects();
            object = roots.isEmpty() ? null : (T) roots.get(0);
        }
        init(object);
    }

    /** Hands the edited object to the project (saved with the project). */
    public void commit() {
        try {
            T object = getObjectForSave();
            if (object == null) {
                return;
            }
            ResourceBuilder builder = new ResourceBuilder(context.getProject().getName(), resourcePath);
            serializeResource(builder, object);
            if (builder.getData() != null) {
                context.getProject().modify(resourcePath, builder);
            }
        } catch (Exception e) {
            LOG.error("Could not commit " + resourcePath, e);
        }
    }
}

// Stand-in for the host's Perspective component on the gateway: one component of an open view.
package com.garvozo.perspective.gateway.api;

import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.property.PropertyTree;

public class Component {

    private final Session session;
    private final int index;
    private final String type;
    private final PropertyTree props = new PropertyTree();
    private ComponentModelDelegate delegate;

    Component(Session session, int index, String type) {
        this.session = session;
        this.index = index;
        this.type = type;
    }

    public Session getSession() {
        return session;
    }

    public PropertyTree getPropertyTreeOf(PropertyType type) {
        return props;
    }

    /** The place of this component in the view, depth first from the root (0). */
    public int getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    /** The model delegate, or null when no delegate is registered for the type. */
    public ComponentModelDelegate getDelegate() {
        return delegate;
    }

    void setDelegate(ComponentModelDelegate delegate) {
        this.delegate = delegate;
    }
}

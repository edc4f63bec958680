// Stand-in for the host's Perspective delegate registry: component type -> model delegate factory.
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentModelDelegateRegistry {

    private final Map<String, ComponentModelDelegateFactory> factories = new ConcurrentHashMap<>();

    public static ComponentModelDelegateRegistry get(GatewayContext context) {
        return PerspectiveContext.get(context).getComponentModelDelegateRegistry();
    }

    public void register(String componentType, ComponentModelDelegateFactory factory) {
        factories.put(componentType, factory);
    }

    public void remove(String componentType) {
        factories.remove(componentType);
    }

    /** The delegate for the component's type, or null when no factory is registered for it. */
    public ComponentModelDelegate create(Component component) {
        ComponentModelDelegateFactory factory = factories.get(component.getType());
        return factory == null ? null : factory.create(component);
    }
}

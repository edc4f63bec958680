// Stand-in for the host's Perspective delegate factory: makes the gateway-side model delegate of a component.
package com.garvozo.perspective.gateway.api;

@FunctionalInterface
public interface ComponentModelDelegateFactory {

    ComponentModelDelegate create(Component component);
}

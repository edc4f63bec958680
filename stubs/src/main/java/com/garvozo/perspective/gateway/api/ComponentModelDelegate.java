// Stand-in for the host's Perspective component model delegate: the gateway side of one component. The
// session starts and stops it, hands it client events and records the events it fires.
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComponentModelDelegate {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final Component component;
    private volatile boolean running;

    protected ComponentModelDelegate(Component component) {
        this.component = component;
    }

    public final void startup() {
        running = true;
        onStartup();
    }

    public final void shutdown() {
        running = false;
        onShutdown();
    }

    public boolean isRunning() {
        return running;
    }

    /** Sends an event to the client; the stand-in session records it. */
    public void fireEvent(String eventName, JsonObject payload) {
        component.getSession().recordEvent(component, eventName, payload);
    }

    protected abstract void onStartup();

    protected abstract void onShutdown();

    /** An event the client fired at this component; ignored unless overridden. */
    public void handleEvent(EventFiredMsg message) {
    }
}

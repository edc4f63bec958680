// Stand-in for the host's Perspective message telling a component delegate that the client fired an event.
package com.garvozo.perspective.gateway.messages;

public class EventFiredMsg {

    private final String eventName;

    public EventFiredMsg(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}

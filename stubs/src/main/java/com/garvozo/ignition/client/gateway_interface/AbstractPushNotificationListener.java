// Stand-in for the host client's typed push notification listener: receives the payloads of one module's
// notifications of one type.
package com.garvozo.ignition.client.gateway_interface;

public abstract class AbstractPushNotificationListener<T> implements PushNotificationListener {

    private final String moduleId;
    private final String messageType;

    protected AbstractPushNotificationListener(String moduleId, String messageType) {
        this.moduleId = moduleId;
        this.messageType = messageType;
    }

    protected abstract void receive(T payload);

    @Override
    public boolean accepts(String moduleId, String type) {
        return this.moduleId.equals(moduleId) && messageType.equals(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void receiveNotification(String moduleId, String type, Object payload) {
        if (accepts(moduleId, type)) {
            receive((T) payload);
        }
    }
}

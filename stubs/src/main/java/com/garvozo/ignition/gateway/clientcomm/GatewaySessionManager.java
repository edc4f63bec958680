// Stand-in for the host's gateway session manager: push notifications to connected clients. A notification's
// payload is encoded with the given serializer and handed to each registered listener (e.g. an in-process designer,
// which decodes it with the matching deserializer); it is also logged.
package com.garvozo.ignition.gateway.clientcomm;

import com.garvozo.ignition.common.rpc.PushNotificationSerializer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewaySessionManager {

    private static final Logger log = LoggerFactory.getLogger(GatewaySessionManager.class);

    /** Receives the push notifications sent to clients. */
    @FunctionalInterface
    public interface NotificationListener {
        void notificationReceived(int scope, String moduleId, String type, byte[] payload);
    }

    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

    public void addNotificationListener(NotificationListener listener) {
        listeners.add(listener);
    }

    public void removeNotificationListener(NotificationListener listener) {
        listeners.remove(listener);
    }

    public void sendNotification(int scope, String moduleId, String type, Object payload,
                                 PushNotificationSerializer serializer) {
        byte[] bytes = serializer.serialize(payload);
        log.info("Push notification {}/{} (scope {}) to {} listener(s): {}", moduleId, type, scope, listeners.size(),
            payload);
        for (NotificationListener listener : listeners) {
            listener.notificationReceived(scope, moduleId, type, bytes);
        }
    }
}

// Stand-in for the host client's connection manager: the gateway's web address and the push notification
// listeners. GatewayConnection hands each notification of the in-process gateway to deliver(), which decodes the
// payload with each interested listener's deserializer and calls the listener on the event thread.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewayConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(GatewayConnectionManager.class);
    private static final GatewayConnectionManager INSTANCE = new GatewayConnectionManager();

    private final Map<PushNotificationListener, PushNotificationDeserializer> listeners = new ConcurrentHashMap<>();

    private GatewayConnectionManager() {
    }

    public static GatewayConnectionManager getInstance() {
        return INSTANCE;
    }

    public void addPushNotificationListener(PushNotificationListener listener,
                                            PushNotificationDeserializer deserializer) {
        listeners.put(listener, deserializer);
    }

    public void removePushNotificationListener(PushNotificationListener listener) {
        listeners.remove(listener);
    }

    /** The gateway's web address, e.g. http://127.0.0.1:8088 (no trailing slash). */
    public String getGatewayWebURL() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + GatewayConnection.gateway().getWebServer().getPort();
    }

    void deliver(String moduleId, String type, byte[] payload) {
        listeners.forEach((listener, deserializer) -> {
            if (listener.accepts(moduleId, type)) {
                try {
                    Object value = deserializer.deserialize(payload);
                    SwingUtilities.invokeLater(() -> listener.receiveNotification(moduleId, type, value));
                } catch (RuntimeException e) {
                    log.warn("Push notification {}/{} could not be decoded", moduleId, type, e);
                }
            }
        });
    }
}

// Stand-in for the host client's push notification listener: receives each notification the gateway pushes.
package com.garvozo.ignition.client.gateway_interface;

public interface PushNotificationListener {

    /** A notification of the module and type, its payload already decoded. */
    void receiveNotification(String moduleId, String type, Object payload);

    /** Whether the listener wants notifications of the module and type (decoding is skipped otherwise). */
    default boolean accepts(String moduleId, String type) {
        return true;
    }
}

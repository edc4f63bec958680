// Stand-in for the host platform's push-notification payload encoder.
package com.garvozo.ignition.common.rpc;

public interface PushNotificationSerializer {

    byte[] serialize(Object payload);
}

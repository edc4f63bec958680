// Stand-in for the host platform's push-notification payload decoder.
package com.garvozo.ignition.common.rpc;

public interface PushNotificationDeserializer {

    Object deserialize(byte[] payload);
}

/*
 * Outcome of a ChatMQTT request: server success, server failure, or no connection.
 */
package com.tormerex.sohacare2020.mqtt;

public interface OnMqttPushMessageListener {
    void onSuccess();

    void onFailure();

    void onNotConnect();
}

/*
 * Connection events from MQTTClient, delivered on the main thread.
 */
package com.tormerex.sohacare2020.mqtt;

public interface OnConnectMQTTListener {
    void onConnect();

    void onConnectionLost();
}

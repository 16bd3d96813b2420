/*
 * Receives a ChatMQTT reply as raw JSON text, split by the reply's status.
 */
package com.tormerex.sohacare2020.mqtt;

public interface OnReceiveMqttPushMessageListener {
    void onResponseSuccess(String result);

    void onResponseFailure(String result);
}

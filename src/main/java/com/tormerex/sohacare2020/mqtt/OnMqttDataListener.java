package com.tormerex.sohacare2020.mqtt;

/** Hears one kind of push, parsed into its model, on the main thread. */
public interface OnMqttDataListener<T> {
    void onData(T data);
}

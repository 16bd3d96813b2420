/*
 * Parses notification pushes into NotificationModel and hands them to the subscribed listeners;
 * ChatMQTT also routes pin pushes through deliver. The constructor registers the notification
 * handler, so such pushes are heard only after instance has been called. Listeners come off in
 * reverse order of subscription through unsubscribeNotifyLatest, and release clears them and drops
 * the singleton.
 */
package com.tormerex.sohacare2020.mqtt.notification;

import android.content.Context;

import com.google.gson.Gson;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnMqttDataListener;

import java.util.ArrayList;
import java.util.List;

/** Notifications pushed to the user (soha/user/<id>/notification), heard on the main thread. */
public class NotificationMQTT {
    private static NotificationMQTT instance;
    private final List<OnMqttDataListener<NotificationModel>> listeners = new ArrayList<>();

    private NotificationMQTT() {
        MQTTClient.setHandler("notification", this::deliver);
    }

    public static synchronized NotificationMQTT instance(Context context) {
        if (instance == null) {
            instance = new NotificationMQTT();
        }
        return instance;
    }

    public void deliver(String payload) {
        NotificationModel model;
        try {
            model = new Gson().fromJson(payload, NotificationModel.class);
        } catch (Exception e) {
            return;
        }
        // A push that parses to null, as an empty payload does, or that has no type reaches no
        // listener.
        if (model == null || model.type == null) {
            return;
        }
        // The raw payload is stored on the model, so listeners can read fields beyond the parsed
        // ones.
        model.jsonData = payload;
        for (OnMqttDataListener<NotificationModel> listener : new ArrayList<>(listeners)) {
            listener.onData(model);
        }
    }

    public void subscribeNotifyListener(OnMqttDataListener<NotificationModel> listener) {
        listeners.add(listener);
    }

    /**
     * Removes by position, not identity, so unsubscribes must come in reverse order of subscribes;
     * an empty list is left unchanged.
     */
    public void unsubscribeNotifyLatest() {
        if (!listeners.isEmpty()) {
            listeners.remove(listeners.size() - 1);
        }
    }

    /**
     * The notification handler keeps pointing here until a later instance() builds a new object
     * and replaces it.
     */
    public void release() {
        listeners.clear();
        synchronized (NotificationMQTT.class) {
            instance = null;
        }
    }
}

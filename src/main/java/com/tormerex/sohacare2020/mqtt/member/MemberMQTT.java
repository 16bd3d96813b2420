/*
 * Keeps the listeners for member pushes and registers the member handler with MQTTClient when
 * first created. Pushes are therefore heard only after instance has been called. Each push is
 * parsed by Gson into a NicknameResponse and handed to the listeners in the order they subscribed,
 * while malformed JSON is dropped without notice.
 */
package com.tormerex.sohacare2020.mqtt.member;

import android.content.Context;

import com.google.gson.Gson;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnMqttDataListener;
import com.tormerex.sohacare2020.mqtt.member.model.NicknameResponse;

import java.util.ArrayList;
import java.util.List;

/** Member events (soha/user/<id>/member): nickname changes, heard on the main thread. */
public class MemberMQTT {
    private static MemberMQTT instance;
    private final List<OnMqttDataListener<NicknameResponse>> listeners = new ArrayList<>();

    private MemberMQTT() {
        MQTTClient.setHandler("member", payload -> {
            NicknameResponse response;
            try {
                response = new Gson().fromJson(payload, NicknameResponse.class);
            } catch (Exception e) {
                return;
            }
            // Iterating a copy keeps delivery stable if a listener subscribes another from onData.
            for (OnMqttDataListener<NicknameResponse> listener : new ArrayList<>(listeners)) {
                listener.onData(response);
            }
        });
    }

    public static synchronized MemberMQTT instance(Context context) {
        if (instance == null) {
            instance = new MemberMQTT();
        }
        return instance;
    }

    public void subscribeChangeNicknameListener(OnMqttDataListener<NicknameResponse> listener) {
        listeners.add(listener);
    }
}

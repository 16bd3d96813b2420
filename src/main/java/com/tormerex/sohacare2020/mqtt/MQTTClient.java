/*
 * Keeps the shared Paho MQTT connection in static state that every MQTT singleton uses. connect
 * reads the stored user info and token, builds the client, and on each connection or reconnection
 * subscribes the user's wildcard topic before notifying the connect listeners. Each arriving
 * message is routed by its last topic segment to the handler set through setHandler, on the main
 * thread. request publishes JSON to the request topic with the stored token added, and disconnect
 * discards the client so the next connect builds a fresh one.
 */
package com.tormerex.sohacare2020.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.utils.Constant;
import com.tormerex.sohacare2020.utils.PrefUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's one MQTT connection. It subscribes the signed-in user's topics (soha/user/<id>/<kind>)
 * and hands each push to the handler of its kind on the main thread.
 */
public class MQTTClient {
    /**
     * Null until connect builds a client, and null again after disconnect or a failed build;
     * non-null does not mean connected.
     */
    private static MqttAsyncClient client;
    /**
     * Read from preferences each time a client is built and added to every published request.
     */
    private static String token = "";
    /**
     * Changed under the class lock and copied before each notification, so a listener may
     * unregister itself while being notified.
     */
    private static final List<OnConnectMQTTListener> listeners = new ArrayList<>();
    /**
     * One handler per topic kind; setting a kind again replaces its previous handler.
     */
    private static final Map<String, OnMqttDataListener<String>> handlers = new HashMap<>();

    /** Connects as the signed-in user; options may be null for the defaults. */
    public static synchronized void connect(Context context, MqttConnectOptions options, OnConnectMQTTListener listener) {
        // Registering first means the listener also hears every later reconnection; adding the
        // same listener twice is ignored.
        onConnectListener(listener);
        // With a client already built, only a connected one triggers an immediate onConnect; one
        // still connecting reports later through the subscription, and no second client is made.
        if (client != null) {
            if (client.isConnected()) {
                post(listener::onConnect);
            }
            return;
        }
        UserInfo userInfo = PrefUtils.getObject(context, "USER_INFO", UserInfo.class);
        token = PrefUtils.getString(context, "ACCESS_TOKEN");
        // The '#' wildcard takes every subtopic, so this one subscription covers every kind routed
        // in messageArrived; the user id is fixed for the life of this client.
        String topic = "soha/user/" + userInfo.getData().id + "/#";
        try {
            // A random client id gives each client its own id, which the broker uses to tell
            // sessions apart; in-flight delivery state is held only in memory.
            MqttAsyncClient mqtt = new MqttAsyncClient(Constant.MQTT_SERVER, "soha-" + UUID.randomUUID(), new MemoryPersistence());
            // Stored before connecting, so a second connect while this one is pending returns
            // early instead of building another client.
            client = mqtt;
            mqtt.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Runs on the first connection and on every automatic reconnection; with the
                    // default clean session the broker keeps no subscriptions, so they are made
                    // again here.
                    try {
                        // Listeners hear of the connection once the user's topics are subscribed.
                        mqtt.subscribe(topic, 1, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                // Listeners run on the main thread over a copy of the list, since
                                // onConnect may add or remove listeners.
                                post(() -> {
                                    for (OnConnectMQTTListener l : new ArrayList<>(listeners)) {
                                        l.onConnect();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // A lost connection is only reported here; with the default options, Paho's
                    // automatic reconnect brings it back and connectComplete subscribes again.
                    post(() -> {
                        for (OnConnectMQTTListener l : new ArrayList<>(listeners)) {
                            l.onConnectionLost();
                        }
                    });
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The kind is the text after the last slash, so soha/user/42/new_message gives
                    // new_message; with no slash, lastIndexOf gives -1 and the whole topic is the
                    // kind.
                    String kind = topic.substring(topic.lastIndexOf('/') + 1);
                    // Decoded on the Paho thread, while the handler is looked up later on the main
                    // thread, so a handler set before the post runs receives the message.
                    String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    post(() -> {
                        OnMqttDataListener<String> handler = handlers.get(kind);
                        if (handler != null) {
                            handler.onData(payload);
                        }
                    });
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken t) {
                }
            });
            // Caller options are used as given; only the defaults turn on automatic reconnect and
            // a clean session.
            if (options == null) {
                options = new MqttConnectOptions();
                options.setAutomaticReconnect(true);
                options.setCleanSession(true);
            }
            // Returns at once; success shows up later through connectComplete.
            mqtt.connect(options);
        } catch (Exception e) {
            // A failed build or connect leaves no client, so a later connect tries again, and the
            // listener stays registered.
            client = null;
        }
    }

    public static boolean isConnected() {
        // Read into a local so a concurrent disconnect cannot null the field between the check and
        // the call.
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    public static synchronized void onConnectListener(OnConnectMQTTListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void onDisListenerConnect(OnConnectMQTTListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void disconnect() {
        if (client != null) {
            try {
                // Waits up to one second to quiesce and one more for the disconnect before
                // closing; any error is ignored, so the field is cleared regardless.
                client.disconnectForcibly(1000, 1000);
                client.close();
            } catch (Exception ignored) {
            }
            // Listeners and handlers stay registered, so a later connect reuses them.
            client = null;
        }
    }

    private static void post(Runnable runnable) {
        // Each post goes to the main looper's queue, so callbacks from Paho threads reach the UI
        // thread in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Sets who hears pushes of one kind (the last part of the topic). */
    public static void setHandler(String kind, OnMqttDataListener<String> handler) {
        // The MQTT singletons call this from their constructors; the map is read on the main
        // thread when a push is dispatched.
        handlers.put(kind, handler);
    }

    /** Publishes a request to the server, adding the user's token; false when not connected. */
    public static boolean request(org.json.JSONObject request) {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            return false;
        }
        try {
            // Adds token to the caller's own JSONObject, so the object passed in is changed.
            request.put("token", token);
            // QoS 1 without retain: the broker gets the request at least once, so the server may
            // see it twice.
            c.publish("soha/request", request.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Turns chat actions into JSON requests over the shared MQTT connection and fans chat pushes out
 * to listener lists. Each request gets a random req id, and its callback waits in replies until a
 * reply push carrying the same req arrives. The constructor registers the MQTTClient handlers for
 * reply, messages, new_message, sent, sync and pin, so those pushes are heard only once instance
 * has been called. Pin pushes are passed on to NotificationMQTT only after
 * subscribePinMessageListener.
 */
package com.tormerex.sohacare2020.mqtt.chat;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnMqttDataListener;
import com.tormerex.sohacare2020.mqtt.OnMqttPushMessageListener;
import com.tormerex.sohacare2020.mqtt.OnReceiveMqttPushMessageListener;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.SyncMessageResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageListResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageSentStatusResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.message.NewMessageModel;
import com.tormerex.sohacare2020.mqtt.notification.NotificationMQTT;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chat requests and pushes. Every screen adds its own listeners; the "Latest" unsubscribes remove
 * the last one added, so the screen below keeps its own. All listeners are called on the main thread.
 */
public class ChatMQTT {
    private static ChatMQTT instance;
    /**
     * The application context from instance, so the singleton holds no activity.
     */
    private final Context context;
    private final Gson gson = new Gson();
    /**
     * Plain ArrayLists, read when pushes are delivered on the main thread.
     */
    private final List<OnMqttDataListener<MessageListResponse>> messageListeners = new ArrayList<>();
    private final List<OnMqttDataListener<NewMessageModel>> newMessageListeners = new ArrayList<>();
    private final List<OnMqttDataListener<MessageSentStatusResponse>> sentListeners = new ArrayList<>();
    private final List<OnMqttDataListener<SyncMessageResponse>> editAndDelListeners = new ArrayList<>();
    /**
     * A ConcurrentHashMap, since callers add entries while the main-thread reply handler removes
     * them; an entry whose reply never comes stays until release.
     */
    private final Map<String, OnMqttDataListener<JSONObject>> replies = new ConcurrentHashMap<>();
    private boolean pinSubscribed = false;

    private ChatMQTT(Context context) {
        this.context = context;
        // Matching by req with remove means a second reply with the same id, or one for a request
        // sent without a callback, is dropped.
        MQTTClient.setHandler("reply", payload -> {
            try {
                JSONObject reply = new JSONObject(payload);
                OnMqttDataListener<JSONObject> callback = replies.remove(reply.optString("req"));
                if (callback != null) {
                    callback.onData(reply);
                }
            } catch (Exception ignored) {
            }
        });
        MQTTClient.setHandler("messages", payload -> deliver(messageListeners, payload, MessageListResponse.class));
        MQTTClient.setHandler("new_message", payload -> deliver(newMessageListeners, payload, NewMessageModel.class));
        MQTTClient.setHandler("sent", payload -> deliver(sentListeners, payload, MessageSentStatusResponse.class));
        MQTTClient.setHandler("sync", payload -> deliver(editAndDelListeners, payload, SyncMessageResponse.class));
        // The flag is checked when each push arrives, so pins sent before
        // subscribePinMessageListener are dropped, not queued.
        MQTTClient.setHandler("pin", payload -> {
            if (pinSubscribed) {
                NotificationMQTT.instance(context).deliver(payload);
            }
        });
    }

    public static synchronized ChatMQTT instance(Context context) {
        if (instance == null) {
            // Only the first caller's context counts, and it is turned into the application
            // context.
            instance = new ChatMQTT(context.getApplicationContext());
        }
        return instance;
    }

    private <T> void deliver(List<OnMqttDataListener<T>> listeners, String payload, Class<T> type) {
        T model;
        try {
            // Malformed JSON drops the push without telling any listener.
            model = gson.fromJson(payload, type);
        } catch (Exception e) {
            return;
        }
        // Iterating a copy lets a listener unsubscribe inside onData without a
        // ConcurrentModificationException.
        for (OnMqttDataListener<T> listener : new ArrayList<>(listeners)) {
            listener.onData(model);
        }
    }

    /** Sends a request; the reply, if wanted, reaches only this callback. False when not connected. */
    private boolean request(JSONObject request, OnMqttDataListener<JSONObject> callback) {
        // A fresh id per request is the only link between a reply and its callback.
        String id = UUID.randomUUID().toString();
        try {
            request.put("req", id);
        } catch (Exception ignored) {
        }
        if (callback != null) {
            // Registered before publishing, so a reply that arrives quickly still finds its
            // callback.
            replies.put(id, callback);
        }
        if (!MQTTClient.request(request)) {
            // Nothing was published, so the entry is removed rather than left waiting for a reply
            // that cannot come.
            replies.remove(id);
            return false;
        }
        return true;
    }

    /**
     * fields alternate key and value: ("update_read", "conversation_id", "c1") gives
     * {"action":"update_read","conversation_id":"c1"}. A null value leaves its key out, and an
     * exception, such as a trailing key with no value, ends the loop while keeping the pairs
     * already added.
     */
    private static JSONObject action(String action, Object... fields) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            for (int i = 0; i < fields.length; i += 2) {
                json.put((String) fields[i], fields[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    /** Messages of a conversation, newest first, offsets [from, to); the reply is the server's JSON text. */
    public void getListMessage(String conversationId, int from, int to, OnReceiveMqttPushMessageListener listener) {
        // The listener gets the whole reply JSON as text, with success or failure chosen by its
        // status field.
        boolean sent = request(action("list_message", "conversation_id", conversationId, "from", from, "to", to), reply -> {
            if (reply.optString("status").equals("success")) {
                listener.onResponseSuccess(reply.toString());
            } else {
                listener.onResponseFailure(reply.toString());
            }
        });
        if (!sent) {
            // Here a missing connection is reported as a failure with an empty string, whereas the
            // other requests call onNotConnect.
            listener.onResponseFailure("");
        }
    }

    /** The same page as a list, newest first; nothing is called when the request fails. */
    public void getListMessage(String conversationId, int from, int to, OnMqttDataListener<List<MessageModel>> listener) {
        request(action("list_message", "conversation_id", conversationId, "from", from, "to", to), reply -> {
            if (reply.optString("status").equals("success")) {
                List<MessageModel> list = gson.fromJson(reply.optJSONArray("hits").toString(),
                        new TypeToken<List<MessageModel>>() {
                        }.getType());
                listener.onData(list);
            }
        });
    }

    public void sendMessage(String conversationId, String appIdChat, String message, String mode, String type,
                            OnMqttPushMessageListener listener) {
        // A true result means the request was published; the server's verdict arrives later as the
        // reply.
        boolean sent = request(action("send_message", "conversation_id", conversationId, "app_id_chat", appIdChat,
                "message", message, "mode", mode, "type", type), reply -> answer(reply, listener));
        if (!sent) {
            listener.onNotConnect();
        }
    }

    /** An empty message id unpins. */
    public void pinMessage(String conversationId, String messageId, OnMqttPushMessageListener listener) {
        boolean sent = request(action("pin_message", "conversation_id", conversationId, "message_id", messageId),
                reply -> answer(reply, listener));
        if (!sent) {
            listener.onNotConnect();
        }
    }

    private static void answer(JSONObject reply, OnMqttPushMessageListener listener) {
        if (reply.optString("status").equals("success")) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    public void updateRead(String conversationId) {
        // No callback is registered, so the server's reply, if any, finds no entry and is dropped.
        request(action("update_read", "conversation_id", conversationId), null);
    }

    public void subscribeMessageListener(OnMqttDataListener<MessageListResponse> listener) {
        messageListeners.add(listener);
    }

    public void subscribeNewMessageListener(OnMqttDataListener<NewMessageModel> listener) {
        newMessageListeners.add(listener);
    }

    /** Pin pushes then reach the notification listeners as "pin_message". */
    public void subscribePinMessageListener() {
        // A flag rather than a listener: pin pushes then reach whatever NotificationMQTT listeners
        // exist, and only release turns it off.
        pinSubscribed = true;
    }

    public void subscribeSentStatusMessage(OnMqttDataListener<MessageSentStatusResponse> listener) {
        sentListeners.add(listener);
    }

    public void subscribeEditAnDelMessage(OnMqttDataListener<SyncMessageResponse> listener) {
        editAndDelListeners.add(listener);
    }

    public void unsubscribeNewMessageLatestListener() {
        removeLatest(newMessageListeners);
    }

    public void unsubscribeMessageListenerLatest() {
        removeLatest(messageListeners);
    }

    public void unsubscribeSentLatest() {
        removeLatest(sentListeners);
    }

    /**
     * Removes the last-added listener whoever added it, so unsubscribes must come in reverse order
     * of subscribes; an empty list is left unchanged.
     */
    private static void removeLatest(List<?> listeners) {
        if (!listeners.isEmpty()) {
            listeners.remove(listeners.size() - 1);
        }
    }

    /**
     * Clears every list, the pending replies and the pin flag, then drops the singleton; the
     * MQTTClient handlers still point at this object until a later instance() builds a new one,
     * whose constructor replaces them.
     */
    public void release() {
        messageListeners.clear();
        newMessageListeners.clear();
        sentListeners.clear();
        editAndDelListeners.clear();
        replies.clear();
        pinSubscribed = false;
        // Takes the class lock that instance() holds, so a concurrent instance() sees either the
        // old instance or null.
        synchronized (ChatMQTT.class) {
            instance = null;
        }
    }
}

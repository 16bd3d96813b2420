/*
 * Exercises the app's MQTT chat and notification layer against a live broker and server, with
 * Robolectric supplying the Android context. Each test signs in and connects the shared MQTTClient
 * through connectAs, then registers listeners on the ChatMQTT and NotificationMQTT singletons.
 * Those listeners collect incoming models into plain lists, which the tests poll with waitFor.
 * After every test, tearDown releases both singletons and then disconnects the client.
 */
package com.tormerex.sohacare2020.mqtt;

import static com.tormerex.sohacare2020.TestSupport.signIn;
import static com.tormerex.sohacare2020.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tormerex.sohacare2020.mqtt.chat.ChatMQTT;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageSentStatusResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.message.NewMessageModel;
import com.tormerex.sohacare2020.mqtt.notification.NotificationMQTT;
import com.tormerex.sohacare2020.mqtt.notification.NotificationModel;
import com.tormerex.sohacare2020.utils.Constant;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MqttLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Connects the app's client as the given user and waits until its topics are subscribed. */
    private void connectAs(String username) {
        // Signing in comes before connect so that the connection is made as this user.
        signIn(username);
        // A one-element array lets the anonymous listener set a flag that the method reads, since
        // captured locals must be effectively final.
        boolean[] connected = {false};
        MQTTClient.connect(context, null, new OnConnectMQTTListener() {
            @Override
            public void onConnect() {
                connected[0] = true;
            }

            @Override
            public void onConnectionLost() {
            }
        });
        // onConnectionLost is ignored, so a dropped connection shows up only as this 10000 ms poll
        // never being satisfied.
        waitFor(() -> connected[0], 10000);
    }

    @After
    public void tearDown() {
        ChatMQTT.instance(context).release();
        NotificationMQTT.instance(context).release();
        MQTTClient.disconnect();
    }

    @Test
    public void adminHearsAndPagesBackTheUsersMessagesInOrder() throws Exception {
        // The user's side: a plain MQTT client sending as the app does.
        signIn("user");
        // The token is read now, while "user" is the signed-in session, because connectAs signs in
        // as admin next.
        String userToken = com.tormerex.sohacare2020.utils.PrefUtils.getString(context, "ACCESS_TOKEN");
        connectAs("admin");
        ChatMQTT chat = ChatMQTT.instance(context);
        List<NewMessageModel> heard = new ArrayList<>();
        chat.subscribeNewMessageListener(heard::add);

        // A random word marks this run's messages, so older traffic on the same conversation is
        // filtered out below.
        String word = UUID.randomUUID().toString();
        // The client id includes the word so that it does not clash with other runs;
        // MemoryPersistence writes no files.
        MqttClient user = new MqttClient(Constant.MQTT_SERVER, "test-" + word, new MemoryPersistence());
        user.connect();
        for (String text : new String[]{word + " 1", word + " 2"}) {
            // The payload carries the same fields the app sends and is published at QoS 1 without
            // the retained flag.
            JSONObject request = new JSONObject().put("req", text).put("token", userToken).put("action", "send_message")
                    .put("conversation_id", "c1").put("app_id_chat", "1001").put("message", text)
                    .put("mode", "GM").put("type", "text");
            user.publish("soha/request", request.toString().getBytes(), 1, false);
        }
        // The wait counts only messages that start with this run's word and needs exactly both of
        // them.
        waitFor(() -> heard.stream().filter(m -> m.message.startsWith(word)).count() == 2, 10000);
        user.disconnect();
        user.close();
        // The last model heard must be message 2 in conversation c1, with a positive unread count.
        NewMessageModel last = heard.get(heard.size() - 1);
        assertEquals(word + " 2", last.message);
        assertEquals("c1", last.conversation.id);
        assertTrue(last.conversation.total_unread > 0);

        List<List<MessageModel>> pages = new ArrayList<>();
        // The first page is expected newest first, so element 0 is "word 2" and element 1 is "word
        // 1".
        chat.getListMessage("c1", 0, 2, pages::add);
        waitFor(() -> !pages.isEmpty(), 10000);
        assertEquals(word + " 2", pages.get(0).get(0).message);
        assertEquals(word + " 1", pages.get(0).get(1).message);
    }

    @Test
    public void pinReachesMembersAndASendToAMissingConversationFails() {
        connectAs("user");
        ChatMQTT chat = ChatMQTT.instance(context);
        List<NotificationModel> notifications = new ArrayList<>();
        NotificationMQTT.instance(context).subscribeNotifyListener(notifications::add);
        // The pin listener takes no callback, so the test observes the pin through a "pin_message"
        // notification instead.
        chat.subscribePinMessageListener();
        List<MessageSentStatusResponse> statuses = new ArrayList<>();
        chat.subscribeSentStatusMessage(statuses::add);

        List<List<MessageModel>> pages = new ArrayList<>();
        // This fetches the newest message of c2 so there is a real message id to pin.
        chat.getListMessage("c2", 0, 1, pages::add);
        waitFor(() -> !pages.isEmpty(), 10000);
        MessageModel newest = pages.get(0).get(0);
        chat.pinMessage("c2", newest.id, new Pushed());
        // The notification's JSON must quote "c2" and contain the pinned message's text.
        waitFor(() -> notifications.stream().anyMatch(n -> n.type.equals("pin_message")
                && n.jsonData.contains("\"c2\"") && n.jsonData.contains(newest.message)), 10000);

        // The Pushed callbacks do nothing; the failure is read from the sent-status subscription,
        // whose first status must be "fail".
        chat.sendMessage("missing", "1001", "xin chào", "GAME_GROUP", "text", new Pushed());
        waitFor(() -> !statuses.isEmpty(), 10000);
        assertEquals("fail", statuses.get(0).status);
    }

    /**
     * A no-op listener for calls that require an OnMqttPushMessageListener.
     */
    private static class Pushed implements OnMqttPushMessageListener {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure() {
        }

        @Override
        public void onNotConnect() {
        }
    }
}

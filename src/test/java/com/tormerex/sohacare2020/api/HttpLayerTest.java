/*
 * Drives the HTTP, upload and chat APIs against the server while the user's MQTT session watches
 * what the admin's calls cause. Each text ends in a per-instance tag so pushes from other runs
 * don't match. news and syncs collect what MQTT delivers, and waitFor polls them. Chat tests call
 * userListensAdminSignedIn first: it connects MQTT as the user, then signs in as the admin, so
 * token() gives the admin's token. reset releases ChatMQTT and MQTT after each test.
 */
package com.tormerex.sohacare2020.api;

import static com.tormerex.sohacare2020.TestSupport.signIn;
import static com.tormerex.sohacare2020.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Looper;

import com.tormerex.sohacare2020.DataCallback;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnConnectMQTTListener;
import com.tormerex.sohacare2020.mqtt.OnMqttPushMessageListener;
import com.tormerex.sohacare2020.mqtt.chat.ChatMQTT;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.SyncMessageResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;
import com.tormerex.sohacare2020.service.ServerConnector;
import com.tormerex.sohacare2020.utils.PrefUtils;
import com.tormerex.sohacare2020.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** HTTP calls driven as the screens do; user 101 and the admin are both in conversation c2. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String tag = "t" + System.nanoTime();
    private final List<MessageModel> news = new ArrayList<>();
    private final List<SyncMessageResponse> syncs = new ArrayList<>();

    /** Records one answer and whether it came on the main thread. */
    static class Res implements DataCallback, OnMqttPushMessageListener {
        /**
         * done is set last in end, after data or fail and onMain, so await sees them once it sees
         * done.
         */
        Object data;
        String fail;
        boolean done, onMain;

        public void onSuccess(Object d) { data = d; end(); }
        public void onFail(String m) { fail = m; end(); }
        public void onSuccess() { end(); }
        public void onFailure() { onFail("failure"); }
        public void onNotConnect() { onFail("not connected"); }
        /**
         * Every failure path goes through onFail, so fail stays null only on success.
         */
        void end() { onMain = Looper.myLooper() == Looper.getMainLooper(); done = true; }

        Res await() {
            // waitFor idles the main looper, which runs callbacks posted there; an answer on
            // another thread then fails the test.
            waitFor(() -> done, 5000);
            assertTrue("on the main thread", onMain);
            return this;
        }
    }

    @After
    public void reset() {
        ChatMQTT.instance(app).release();
        MQTTClient.disconnect();
    }

    /** User 101 listens and sends through the app's MQTT classes; then the admin signs in for HTTP. */
    private ChatMQTT userListensAdminSignedIn() {
        reset();
        signIn("user");
        boolean[] up = {false};
        MQTTClient.connect(app, null, new OnConnectMQTTListener() {
            public void onConnect() { up[0] = true; }
            public void onConnectionLost() { }
        });
        waitFor(() -> up[0], 10000);
        ChatMQTT chat = ChatMQTT.instance(app);
        chat.subscribeNewMessageListener(news::add);
        chat.subscribeEditAnDelMessage(syncs::add);
        // Signing in again replaces the stored access token, while the MQTT session opened above
        // stays the user's.
        signIn("admin");
        return chat;
    }

    private String token() { return PrefUtils.getString(app, "ACCESS_TOKEN"); }

    private String arrived(String text) {
        waitFor(() -> news.stream().anyMatch(m -> m.message.equals(text)), 15000);
        // Id of the first pushed message with exactly this text, waited for up to 15 s.
        return news.stream().filter(m -> m.message.equals(text)).findFirst().get().id;
    }

    private void synced(String action, String id, String text) {
        // A deleted_message sync carries the message's last text, so after an edit it matches the
        // edited text.
        waitFor(() -> syncs.stream().anyMatch(s -> s.action.equals(action) && s.data.id.equals(id) && s.data.message.equals(text)), 5000);
    }

    private static String userInfoStatus(String token) throws Exception {
        String json = RetrofitClient.create(API.class).getUserInfo("YOUR_APP_KEY", token).execute().body().string();
        return new JSONObject(json).getString("status");
    }

    @Test
    public void userInfoNeedsAValidToken() throws Exception {
        signIn("user");
        assertEquals("success", userInfoStatus(token()));
        // A token built from the tag is unknown to the server, which must answer fail.
        assertEquals("fail", userInfoStatus("bad" + tag));
    }

    private String file(String suffix) throws Exception {
        File f = File.createTempFile(tag, suffix);
        f.deleteOnExit();
        // The file's content is the tag itself, so downloading the uploaded URL must give the tag
        // back.
        return Files.writeString(f.toPath(), tag).toString();
    }

    private String get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @Test
    public void uploadsServeTheirBytesAndOnlyImagesOrVideosPass() throws Exception {
        signIn("user");
        assertEquals(tag, get(ServerConnector.uploadImageChat(app, file(".png")).getJSONArray("data").getString(0)));
        assertEquals(tag, get(ServerConnector.uploadVideoChat(app, file(".mp4")).getString("url")));
        // The image endpoint refuses a .txt file, and a missing path fails locally before any
        // request.
        assertEquals("fail", ServerConnector.uploadImageChat(app, file(".txt")).getString("status"));
        assertEquals("fail", ServerConnector.uploadVideoChat(app, "/missing/" + tag + ".mp4").getString("status"));
        // callGM returns an empty string on failure, which JSONObject would refuse to parse.
        assertEquals("success", new JSONObject(ServerConnector.callGM(Utils.getSoapAccessToken(app), "1001")).getString("status"));
    }

    @Test
    public void editAndDeleteReachTheOtherClient() {
        userListensAdminSignedIn();
        ChatApi api = new ChatApi(app);
        // The admin's own message, from a schedule already due.
        long now = System.currentTimeMillis() / 1000;
        // now is in seconds: e.g. 5,000,700 ms gives 5,000, so now - 1 is 4,999, already past.
        assertNull(await(res -> api.scheduleMessage("c2", "900", "hi " + tag, "text", now - 1, token(), res)).fail);
        String id = arrived("hi " + tag);
        assertNull(await(res -> api.editMessage(id, "edited " + tag, res)).fail);
        synced("edited_message", id, "edited " + tag);
        assertNull(await(res -> api.deleteMessage(id, res)).fail);
        synced("deleted_message", id, "edited " + tag);
        // Deleting the same id again must not report an empty failure message.
        assertNotEquals("", await(res -> api.deleteMessage(id, res)).fail);
    }

    private static Res await(java.util.function.Consumer<Res> call) {
        Res res = new Res();
        call.accept(res);
        return res.await();
    }

    @Test
    public void scheduledMessageArrivesWhenDue() {
        userListensAdminSignedIn();
        ChatApi api = new ChatApi(app);
        // at is in seconds; e.g. 5,000,700 ms gives 5,000 + 3 = 5,003, so the check below needs at
        // least 5,003,000 ms on arrival.
        long at = System.currentTimeMillis() / 1000 + 3;
        assertNull(await(res -> api.scheduleMessage("c2", "900", "later " + tag, "text", at, token(), res)).fail);
        assertEquals(true, await(res -> api.checkHasSchedule("c2", "900", token(), res)).data);
        arrived("later " + tag);
        assertTrue("not before its time", System.currentTimeMillis() >= at * 1000);
        // Once delivered the schedule is gone, so the same check now answers false.
        assertEquals(false, await(res -> api.checkHasSchedule("c2", "900", token(), res)).data);
    }

    private static List<String> ids(List<? extends MessageModel> list) {
        return list.stream().map(m -> m.id).collect(Collectors.toList());
    }

    @Test
    public void searchFindsAWordAndPagesAroundIt() throws Exception {
        ChatMQTT chat = userListensAdminSignedIn();
        List<String> sent = new ArrayList<>(); // ids, newest first
        for (int i = 0; i < 8; i++) {
            String text = i == 6 ? "find k" + tag : "filler " + i + " " + tag;
            assertNull(await(res -> chat.sendMessage("c2", "1001", text, "GAME_GROUP", "text", res)).fail);
            // Adding at index 0 keeps newest first: send i lands at index 7 - i, so the match (i =
            // 6) is sent[1] and fillers 1 and 0 are sent[6] and sent[7].
            sent.add(0, arrived(text));
            // Spaces the sends at least 2 ms apart.
            Thread.sleep(2);
        }
        API dev = RetrofitClient.createDevService(API.class);
        // The upper-case K still matches "find k" plus the tag, and only that one message.
        var hits = dev.searchText("c2", "K" + tag, token()).execute().body().getData();
        assertEquals(1, hits.size());
        assertEquals(sent.get(1), hits.get(0).getId());
        Long time = hits.get(0).getCreate_time();
        List<String> page = ids(dev.getMessageSearch(time, "c2", 0, 0, 20).execute().body().getData().getList_message());
        // The page's last five ids must be the match and the four sends before it, fillers 5 to 2,
        // newest first.
        assertEquals(sent.subList(1, 6), page.subList(page.size() - 5, page.size()));
        // With these arguments the page must be exactly the two oldest sends, fillers 1 then 0.
        assertEquals(sent.subList(6, 8), ids(dev.getMessageSearch(time, "c2", 2, 5, 2).execute().body().getData().getList_message()));
    }
}

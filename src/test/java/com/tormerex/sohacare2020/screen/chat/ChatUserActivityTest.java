/*
 * Runs ChatUserActivity under Robolectric against a live chat backend, reached over HTTP through
 * RetrofitClient and over MQTT. setUp signs in as admin and then as user, connects the app's
 * MQTTClient, and connects a second Paho client p that publishes requests carrying the admin
 * token. Each test opens a conversation through open, acts on the activity's views, and uses until
 * to wait for answers that arrive asynchronously. tearDown shuts the activity first, then the
 * extra client, the listener, the MQTT singletons and the connection.
 */
package com.tormerex.sohacare2020.screen.chat;

import static android.view.View.*;
import static com.tormerex.sohacare2020.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.*;
import com.tormerex.sohacare2020.mqtt.*;
import com.tormerex.sohacare2020.mqtt.chat.ChatMQTT;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;
import com.tormerex.sohacare2020.mqtt.notification.NotificationMQTT;
import com.tormerex.sohacare2020.screen.reportbug.ListChatGmFragment;
import com.tormerex.sohacare2020.utils.*;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChatUserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final API dev = RetrofitClient.createDevService(API.class);
    /**
     * Set by the connect callback of l; setUp polls it so no test starts before the app's MQTT
     * session is up.
     */
    private boolean on;
    /**
     * The same instance is passed to MQTTClient.connect and later to onDisListenerConnect, so
     * tearDown can remove exactly this listener.
     */
    private final OnConnectMQTTListener l = new OnConnectMQTTListener() {
        public void onConnect() { on = true; }
        public void onConnectionLost() { }
    };
    /**
     * The admin and user tokens are both read from ACCESS_TOKEN right after each signIn, because
     * the second signIn overwrites the first.
     */
    private String gm, token;
    private ActivityController<ChatUserActivity> c;
    private ChatUserActivity a;
    private MqttClient p;

    @Before
    public void setUp() throws Exception {
        // The user signs in last so that the token the activity finds stored is the user's, while
        // gm keeps the admin's for requests sent through p.
        signIn("admin");
        gm = PrefUtils.getString(app, "ACCESS_TOKEN");
        signIn("user");
        token = PrefUtils.getString(app, "ACCESS_TOKEN");
        MQTTClient.connect(app, null, l);
        until(() -> on);
        // u() gives p a random client id, so it runs beside the app's session; pushesAndConnection
        // reuses the app's id on purpose to take that session over.
        p = new MqttClient(Constant.MQTT_SERVER, u(), new MemoryPersistence());
        p.connect();
    }

    @After
    public void tearDown() throws Exception {
        close();
        p.disconnect();
        p.close();
        MQTTClient.onDisListenerConnect(l);
        ChatMQTT.instance(app).release();
        NotificationMQTT.instance(app).release();
        MQTTClient.disconnect();
    }

    /**
     * Polls b through TestSupport.waitFor with a 9000 ms limit; pushesAndConnection calls waitFor
     * directly when it needs 20000 ms.
     */
    private void until(BooleanSupplier b) { waitFor(b, 9000); }
    /**
     * Does nothing when no activity was opened, which tearDown relies on for any test that never
     * called open.
     */
    private void close() { if (c != null) c.pause().stop().destroy(); }
    /**
     * gmChat keeps the returned reference and waits for its size to grow, so the test relies on
     * reading the adapter's own list rather than a copy.
     */
    private List<MessageModel> list() { return a.chatAdapter.getList(); }
    /**
     * Advances the main looper's clock by ms and runs what falls due, so delayed posts such as
     * hiding the time label fire without real waiting.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    private String toast() { return ShadowToast.getTextOfLatestToast(); }
    private Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    private String text(View v) { return ((TextView) v).getText().toString(); }
    private boolean shows(View v) { return v.getVisibility() == VISIBLE; }
    /**
     * A fresh random string used for client ids, temp file names and unique message texts that
     * shown can find by suffix.
     */
    private String u() { return "" + UUID.randomUUID(); }

    /**
     * Fetches the user's conversations with token and returns the one with this id; get() throws
     * if the user is not a member. The IOException is wrapped so conv can be called inside lambdas
     * passed to until.
     */
    private ConversationModel conv(String id) {
        try {
            return RetrofitClient.create(API.class).getConversations(token).execute().body().getData()
                    .stream().filter(m -> m.id.equals(id)).findFirst().get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces any open activity, builds a new one from the conversation and mode, and waits until
     * at least one message has loaded. A conversation with no messages would time out here.
     */
    private void open(String id, String mode) {
        close();
        c = Robolectric.buildActivity(ChatUserActivity.class, new Intent(app, ChatUserActivity.class)
                .putExtra(ListChatGmFragment.CONVERSATION_MODEL, conv(id)).putExtra(ChatUserActivity.MODE_CHAT_NAME_USER, mode)).setup();
        a = c.get();
        until(() -> list().size() > 0);
    }

    private List<MessageModel> page(String conv, int from, int to) throws IOException {
        // Asks for count to - from starting at offset from; gmChat reverses the result, so it
        // comes back newest first.
        return dev.getMessageSearch(Long.MAX_VALUE, conv, 2, from, to - from).execute().body().getData().getList_message();
    }

    private void send(String topic, String json) throws Exception {
        p.publish(topic, json.getBytes(), 1, false);
    }

    /**
     * Publishes send_message with the admin token gm, so the message arrives as one from the GM.
     * The JSON is built by hand and puts text inside single quotes, so text must contain no single
     * quote.
     */
    private String says(String conv, String type, String text) throws Exception {
        send("soha/request", "{action:send_message,token:'" + gm + "',conversation_id:" + conv + ",type:" + type + ",message:'" + text + "'}");
        return text;
    }

    private MessageModel shown(String type, String text) {
        // Matches by suffix because photo and video messages hold an upload URL ending in the
        // picked file's name. The second lookup ignores type and returns the first message with
        // that suffix.
        until(() -> list().stream().anyMatch(m -> m.type.equals(type) && m.message.endsWith(text)));
        return list().stream().filter(m -> m.message.endsWith(text)).findFirst().get();
    }

    private View bubble(MessageModel m) {
        // A view holder exists only for a bound position, so the list is scrolled there and idled
        // for layout before the lookup.
        int pos = list().indexOf(m);
        a.reChat.scrollToPosition(pos);
        idle(99);
        return a.reChat.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.ll_bubble);
    }

    /** File button, permission granted, menu item `item`, a new file picked. */
    private String pick(int item, String ext, long size) throws IOException {
        File f = File.createTempFile(u(), ext);
        // setLength gives the file an exact size without writing data; videoOver30MbIsRefused asks
        // for 31 << 20 bytes this way.
        new RandomAccessFile(f, "rw").setLength(size);
        a.btnFile.performClick();
        var req = shadowOf(a).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, req.requestedPermissions[0]);
        // new int[2] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so the request
        // counts as granted.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[2]);
        ListView menu = ((AlertDialog) dialog()).getListView();
        assertEquals(a.getString(R.string.cancel), menu.getAdapter().getItem(2));
        // Position 0 picks a photo and 1 a video, as the tests use them; position 2 was checked to
        // be Cancel.
        menu.performItemClick(null, item, item);
        // Every column the activity reads from the resolver yields f's path, so the picked content
        // URI resolves to f.
        shadowOf(a.getContentResolver()).setCursor(new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String n) { return 0; }
            public String getString(int i) { return f.getPath(); }
            public void close() { }
        });
        // Must follow setCursor; any content URI will do, since the cursor maps it to f.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/1")));
        return f.getName();
    }

    @Test
    public void gmChat() throws Exception {
        // No message at offset 60 means there are at most 60, so 61 are posted, which makes the
        // second page of 30 full.
        if (page("c1", 60, 61).isEmpty())
            for (int k = 0; k < 61; k++) says("c1", "text", "page " + k);
        // The last_message check shows the server has stored t before the activity is opened.
        var t = says("c1", "text", u());
        until(() -> conv("c1").last_message.equals(t));
        Thread.sleep(300);
        idle(0); // its push reaches no screen
        open("c1", "GM");
        assertEquals("CSKH Võ Lâm Truyền Kỳ", text(a.tvNameGame));
        var list = list();
        idle(99);
        // After layout the last item is fully visible, so the chat opens at its newest message.
        assertEquals(list.size() - 1, ((LinearLayoutManager) a.reChat.getLayoutManager()).findLastCompletelyVisibleItemPosition());
        a.reChat.scrollBy(0, -300);
        int pos = ((LinearLayoutManager) a.reChat.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Scrolling up shows tvTime with the date of the first fully visible message, formatted by
        // the adapter.
        assertEquals(a.chatAdapter.convertLongToDateTime(list.get(pos).create_time), text(a.tvTime));
        idle(3000);
        assertEquals(GONE, a.tvTime.getVisibility());
        // Opening the conversation has to bring its unread count on the server down to zero.
        until(() -> conv("c1").total_unread == 0);
        assertEquals(30, a.indexMessage); // one page asked for
        int n = list.size();
        a.reChat.scrollToPosition(0);
        idle(99);
        a.reChat.scrollBy(0, 1);
        a.reChat.scrollBy(0, -1); // at the top again before the answer
        until(() -> list.size() > n);
        assertEquals(60, a.indexMessage);
        // The first list.size() messages, reversed to oldest first, must match the adapter by id
        // at every position, so paging neither drops, repeats nor reorders messages.
        var all = page("c1", 0, list.size());
        Collections.reverse(all);
        for (int k = 0; k < all.size(); k++) assertEquals(all.get(k).id, list.get(k).id);
    }

    @Test
    public void groupChat() throws Exception {
        send("soha/request", "{action:pin_message,token:'" + gm + "',conversation_id:c2,message_id:'1006'}"); // the seeded pin
        open("c2", "GAME_GROUP");
        a.llMessagePin.performClick();
        // The pin dialog shows the server's message_pin for c2.
        assertEquals(conv("c2").message_pin, text(dialog().findViewById(R.id.tv_message)));
        assertEquals(INVISIBLE, a.llBottom.getVisibility());
        assertEquals(INVISIBLE, a.btnCall.getVisibility());
        open("c3", "GAME_GROUP");
        // Opening c3 still waits for messages, so c3 must have some; the blocked user gets the
        // you_was_blocked toast.
        assertEquals(a.getString(R.string.you_was_blocked), toast());
    }

    @Test
    public void sendText() throws Exception {
        open("c1", "GM");
        var t = u();
        a.edMessage.setText(t);
        a.btnSend.performClick();
        shown("text", t);
        // searchText with the admin token shows that the server stored exactly the text typed.
        assertEquals(t, dev.searchText("c1", t, gm).execute().body().getData().get(0).getMessage());
        // 3001 NUL characters are one over the limit. The toast is checked without waiting, so the
        // length is refused before anything is sent.
        a.edMessage.setText(new String(new char[3001]));
        a.btnSend.performClick();
        assertEquals(a.getString(R.string.error_lenght_message), toast());
        open("c3", "GAME_GROUP");
        a.btnSend.performClick();
        // The toast carries the server's refusal text for a blocked member.
        until(() -> toast().contains("bị chặn trong cuộc"));
    }

    @Test
    public void liveMessages() throws Exception {
        open("c1", "GM");
        a.reChat.scrollBy(0, -300);
        shown("text", says("c1", "text", u()));
        // Scrolled away from the bottom, a new message in the open conversation raises the
        // llNewMessage banner.
        assertTrue(shows(a.llNewMessage));
        says("c2", "text", u());
        until(() -> shows(a.llNewMessageDiff));
        assertEquals("Võ Lâm Truyền Kỳ", text(a.tvGameDiff));
        // A message in another conversation raises a separate banner with its game name and the
        // unread count the server reports for c2.
        assertEquals(a.getString(R.string.new_message_diff, conv("c2").total_unread), text(a.tvCountNewMessageDiff));
        c.pause();
        says("c1", "text", u());
        // While the activity is paused, a new message is shown as a system notification.
        until(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
    }

    @Test
    public void photoAndVideo() throws Exception {
        open("c1", "GM");
        shown("photo", pick(0, ".png", 99));
        shown("video", pick(1, ".mp4", 99));
        // A video file sent through the photo item is refused by the upload and ends in the
        // error_upload toast.
        pick(0, ".mp4", 99);
        until(() -> a.getString(R.string.error_upload).equals(toast()));
    }

    @Test
    public void callGm() throws Exception {
        open("c1", "GM");
        a.btnCall.performClick();
        var d = dialog();
        assertTrue(shows(d.findViewById(R.id.ll_loading)));
        until(() -> shows(d.findViewById(R.id.ll_result)));
        // The call dialog first shows its loading view, then the result view with the gm_call_agin
        // text.
        assertEquals(a.getString(R.string.gm_call_agin), text(d.findViewById(R.id.tv_message)));
    }

    @Test
    public void copyAndPreviews() throws Exception {
        open("c1", "GM");
        var m = shown("text", says("c1", "text", u()));
        bubble(m).performLongClick();
        dialog().findViewById(R.id.tv_copy).performClick();
        // Long-press, then Copy, puts the message's text in the clipboard.
        assertEquals(m.message, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        var photo = bubble(shown("photo", pick(0, ".png", 99)));
        var video = shown("video", pick(1, ".mp4", 99));
        var play = bubble(video);
        photo.performClick();
        // The started intent is used to build the preview activity, whose image has to load.
        var i = Robolectric.buildActivity(PreviewImageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        until(() -> ((ImageView) i.findViewById(R.id.img_preview)).getDrawable() != null);
        play.performClick();
        var v = Robolectric.buildActivity(PreviewVideoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The video preview plays the message's text, which is the upload URL.
        assertEquals(video.message, shadowOf((VideoView) v.findViewById(R.id.video_preview)).getVideoURIString());
    }

    @Test
    public void pushesAndConnection() throws Exception {
        open("c2", "GAME_GROUP");
        // The topic names user id 101, so the signed-in user must have that id.
        send("soha/user/101/pin", "{type:pin_message,data:{conversation_id:c2,type:pin,content:P}}");
        until(() -> text(a.tvContentPin).equals("P"));
        send("soha/user/101/notification", "{type:loyalty,data:'+5'}");
        until(() -> dialog() != null && text(dialog().findViewById(android.R.id.message)).equals("+5"));
        var m = shown("text", says("c2", "text", u()));
        // The message was sent through says as the admin, so editing and deleting use gm. m is the
        // adapter's own object, which is why its message is seen to change in place.
        dev.editMessage(m.id, "edited", gm).execute();
        until(() -> m.message.equals("edited"));
        dev.deleteMessage(m.id, gm).execute();
        until(() -> !list().contains(m));
        // The app's Paho client is read by reflection from MQTTClient's private static field
        // client.
        var f = MQTTClient.class.getDeclaredField("client");
        f.setAccessible(true);
        var t = new MqttClient(Constant.MQTT_SERVER, ((MqttAsyncClient) f.get(null)).getClientId(), new MemoryPersistence());
        t.connect(); // takes over the app's session: its connection is lost
        until(() -> shows(a.tvNoInternet));
        t.disconnect();
        t.close();
        // After the takeover ends, the app has 20 s to reconnect and hide the banner.
        waitFor(() -> !shows(a.tvNoInternet), 20000);
    }

    @Test
    public void editMember() throws Exception {
        open("c1", "GM");
        var mi = dev.getMemberInfo("c1", token).execute().body().getData();
        String nick = u(), old = mi.nickName;
        a.openEditMemberFragment(mi);
        until(() -> a.findViewById(R.id.ed_nickname) != null);
        ((EditText) a.findViewById(R.id.ed_nickname)).setText(nick);
        a.findViewById(R.id.btn_save).performClick();
        until(() -> a.findViewById(R.id.ed_nickname) == null);
        assertEquals(nick, dev.getMemberInfo("c1", token).execute().body().getData().nickName);
        // Restores the old nickname so later runs start from the same data.
        dev.changeNickname("c1", old, token).execute();
        a.openEditMemberFragment(mi);
        until(() -> a.findViewById(R.id.ed_nickname) != null);
        a.onBackPressed();
        until(() -> a.findViewById(R.id.ed_nickname) == null);
        // Back closes only the fragment and leaves the activity running.
        assertFalse(a.isFinishing());
        mi.conversationId = null;
        // With no conversationId, a confirm dialog opens instead of the edit form.
        a.openEditMemberFragment(mi);
        assertNotNull(dialog().findViewById(R.id.tv_confirm));
    }

    @Test
    public void messageUpTo3000CharsIsSent() throws Exception {
        open("c1", "GM");
        // 36 UUID characters plus 2964 give exactly 3000 characters, the longest length allowed;
        // each '字' is 3 bytes in UTF-8, so the text is 36 + 8892 = 8928 bytes.
        var t = u() + new String(new char[2964]).replace('\0', '字'); // over 8 KB
        a.edMessage.setText(t);
        a.btnSend.performClick();
        shown("text", t);
    }

    @Test
    public void videoOver30MbIsRefused() throws Exception {
        open("c1", "GM");
        // 31 << 20 is 32,505,856 bytes. The toast is checked without waiting, so the size is
        // refused before any upload.
        pick(1, ".mp4", 31 << 20);
        assertEquals(a.getString(R.string.error_size_video), toast());
    }
}

/*
 * Opens ChatAdminActivity the way the chat list does for an admin, passing a ConversationModel
 * fetched from the server, and drives it under Robolectric against a live server and MQTT broker.
 * setUp signs in as admin and waits for the shared MQTTClient to connect. Each activity started
 * through start adds its teardown to opened. tearDown runs those teardowns, unregisters the
 * connect listener, disconnects, and releases the chat and notification singletons. Helpers find
 * views on a dialog, view or activity, read the adapter's message list, and open the long-press
 * option sheet; the dev service makes server-side changes, some under another user's token.
 * Message texts start with run so each test finds its own.
 */
package com.tormerex.sohacare2020.screen.chat;

import static android.Manifest.permission.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static com.tormerex.sohacare2020.R.id.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.*;

import com.tormerex.sohacare2020.*;
import com.tormerex.sohacare2020.api.*;
import com.tormerex.sohacare2020.model.chat.*;
import com.tormerex.sohacare2020.mqtt.*;
import com.tormerex.sohacare2020.mqtt.chat.*;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.*;
import com.tormerex.sohacare2020.mqtt.chat.model.message.*;
import com.tormerex.sohacare2020.mqtt.notification.*;
import com.tormerex.sohacare2020.screen.reportbug.*;
import com.tormerex.sohacare2020.utils.*;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

/** ChatAdminActivity as the chat list opens it for an admin, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatAdminActivityTest {
    Application ctx = RuntimeEnvironment.getApplication();
    /**
     * run is the current millisecond time in base 36, used as a per-run text prefix; token is set
     * in setUp.
     */
    String run = Long.toString(System.currentTimeMillis(), 36), token;
    API dev = RetrofitClient.createDevService(API.class);
    /**
     * Teardown actions for every activity started through start.
     */
    List<Runnable> opened = new ArrayList<>();
    ConversationModel m;
    /**
     * up is set by l's onConnect and polled in setUp.
     */
    boolean up;
    OnConnectMQTTListener l = new OnConnectMQTTListener() {
        public void onConnect() { up = true; }
        public void onConnectionLost() { }
    };

    @Before
    public void setUp() {
        TestSupport.signIn("admin");
        token = PrefUtils.getString(ctx, "ACCESS_TOKEN");
        MQTTClient.connect(ctx, null, l);
        w(() -> up);
    }

    @After
    public void tearDown() {
        // Activities are closed before the client they use is disconnected.
        opened.forEach(Runnable::run);
        MQTTClient.onDisListenerConnect(l);
        MQTTClient.disconnect();
        ChatMQTT.instance(ctx).release();
        NotificationMQTT.instance(ctx).release();
    }

    void w(BooleanSupplier c) { TestSupport.waitFor(c, 10000); }
    void idle(int ms) { ShadowLooper.idleMainLooper(ms); }
    Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    View v(Object o, int id) {
        // The lookup dispatches on type, and anything that is neither a Dialog nor a View is cast
        // to Activity.
        return o instanceof Dialog ? ((Dialog) o).findViewById(id) : o instanceof View ? ((View) o).findViewById(id) : ((Activity) o).findViewById(id);
    }

    void click(Object o, int id) { v(o, id).performClick(); }
    void type(Object o, int id, String t) { ((TextView) v(o, id)).setText(t); }
    String text(Object o, int id) { return ((TextView) v(o, id)).getText().toString(); }
    int vis(Object o, int id) { return v(o, id).getVisibility(); }
    /**
     * This is the ChatAdapter's list itself, so tests see rows as the screen changes them.
     */
    List<MessageModel> list(Activity a) { return ((ChatAdapter) ((RecyclerView) v(a, re_chat)).getAdapter()).getList(); }
    /**
     * This returns the first message whose text equals t exactly, or null if there is none.
     */
    MessageModel find(Activity a, String t) { return list(a).stream().filter(m -> t.equals(m.message)).findFirst().orElse(null); }

    ConversationModel conv(String id) throws Exception {
        // The list is fetched fresh with the admin token; get throws if no conversation has this
        // id.
        return RetrofitClient.create(API.class).getConversations(token).execute().body().getData().stream().filter(c -> c.id.equals(id)).findFirst().get();
    }

    <T extends Activity> T start(Intent i) throws Exception {
        // The class is loaded from the intent's component, and setup takes the activity through
        // create, start and resume.
        var c = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
        opened.add(() -> c.pause().stop().destroy());
        return c.get();
    }

    ChatAdminActivity open(String id) throws Exception {
        m = conv(id);
        return chat(new Intent(ctx, ChatAdminActivity.class).putExtra(ListChatGmFragment.CONVERSATION_MODEL, m)
                .putExtra(ChatAdminActivity.MODE_CHAT_NAME_ADMIN, m.type));
    }

    ChatAdminActivity chat(Intent i) throws Exception {
        ChatAdminActivity a = start(i);
        // The method returns only once the first page of messages has loaded.
        w(() -> list(a).size() > 0);
        return a;
    }

    MessageModel send(Activity a, String t) {
        type(a, ed_message, t);
        click(a, btn_send);
        // The model returned is the one in the adapter list, not a locally built copy.
        w(() -> find(a, t) != null); // distinct times
        return find(a, t);
    }

    /**
     * button1 is the dialog's positive button; idling 10 ms runs its click handling.
     */
    void ok() { click(dialog(), android.R.id.button1); idle(10); }

    View row(Object o, int list, int p) {
        var r = (RecyclerView) v(o, list);
        // Scrolling and then idling binds the holder at p; without this,
        // findViewHolderForAdapterPosition could return null.
        r.scrollToPosition(p);
        idle(10);
        return r.findViewHolderForAdapterPosition(p).itemView;
    }

    void sheet(Activity a, MessageModel m, int item) {
        // A long press on the message bubble opens the option sheet, and item is then clicked in
        // that sheet.
        row(a, re_chat, list(a).indexOf(m)).findViewById(ll_bubble).performLongClick();
        click(dialog(), item);
    }

    @Test
    public void gmHeaderHistoryTimeArrow() throws Exception {
        var b = open("c4");
        assertEquals(m.name + m.game_name, text(b, tv_user_name) + text(b, tv_game_name_info));
        // This sends messages until the list holds 31, counting up from its current size to 30.
        for (int i = list(b).size(); i <= 30; i++) send(b, run + i);
        RecyclerView r = b.findViewById(re_chat);
        r.scrollToPosition(0);
        // Scrolling to the top loads an older page, which takes the list past 31.
        w(() -> list(b).size() > 31); // 31 after sending
        row(b, re_chat, list(b).size() - 1);
        // The floating time label shows while scrolling and hides after about 2500 ms without
        // movement.
        r.scrollBy(0, -400);
        View time = getField(b, "tvTime");
        assertEquals(VISIBLE, time.getVisibility());
        r.scrollBy(0, -400);
        idle(2500);
        assertEquals(GONE, time.getVisibility());
        assertEquals(VISIBLE, vis(b, btn_down_arrow));
        click(b, btn_down_arrow);
        idle(100);
        // Once the down arrow is clicked, the list can no longer scroll down, so it is at the
        // bottom.
        assertFalse(r.canScrollVertically(1));
    }

    @Test
    public void infoPanelNicknameAndBack() throws Exception {
        var a = open("c4");
        click(a, imv_call);
        w(() -> v(a, tv_nickname) != null && text(a, tv_nickname).equals(m.name));
        click(a, btn_edit);
        idle(10);
        a.onBackPressed(); // panels close one at a time
        idle(10);
        // The first back closes only the edit panel, so its save button is gone.
        assertNull(v(a, btn_save));
        click(a, btn_edit);
        idle(10);
        type(a, ed_nickname, run);
        click(a, btn_save);
        w(() -> text(a, tv_user_name).equals(run));
        assertEquals(run, text(a, tv_nickname));
        click(a, btn_edit);
        idle(10);
        assertEquals(run, text(a, ed_nickname));
        a.onBackPressed();
        idle(10);
        // The server nickname is restored to the original name so later runs start from m.name.
        dev.changeNickname("c4", m.name, token).execute();
        a.onBackPressed();
        idle(10);
        // The second back closes the info panel without finishing the activity.
        assertNull(v(a, btn_edit));
        assertFalse(a.isFinishing());
        // With no active network, imv_call shows a no-connection toast, and the next back finishes
        // the activity.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(a, imv_call);
        assertEquals(ctx.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void groupHeaderPinAndSettings() throws Exception {
        var a = open("c2");
        assertEquals("Group " + m.game_name, text(a, tv_game_name));
        // The pinned bar is shown only when message_pin is non-empty.
        assertEquals(m.message_pin.isEmpty() ? GONE : VISIBLE, vis(a, ll_message_pinned));
        click(a, imv_call);
        // In group mode, imv_call starts a settings activity, which is started by hand through
        // start.
        var i = shadowOf(a).getNextStartedActivity();
        var s = start(i);
        click(s, sw_notification);
        // The switch flips the setting, so a value of 1 becomes 0 and 0 becomes 1.
        int n = 1 - m.chat_notification;
        w(() -> ((ConversationModel) getField(s, "conversationModel")).chat_notification == n);
        s.onBackPressed();
        // The settings result is passed back by hand, and the chat then returns it to its own
        // caller on back.
        shadowOf(a).receiveResult(i, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        a.onBackPressed();
        assertEquals(n, shadowOf(a).getResultIntent().getIntExtra("chat_notification", -1));
    }

    @Test
    public void textSendEditDeleteCopyPin() throws Exception {
        var a = open("c3");
        var e = run + "e";
        var t = send(a, run);
        // Copy places the message text on the clipboard.
        sheet(a, t, tv_copy);
        assertEquals(run, ctx.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        sheet(a, t, tv_edit);
        // After choosing edit, sending e replaces t's text instead of adding a new message.
        send(a, e);
        assertEquals(e, conv("c3").last_message); // as others load it
        sheet(a, t, tv_pin);
        // Pinning the edited message shows its new text in the pinned bar.
        w(() -> vis(a, ll_message_pinned) == VISIBLE && text(a, tv_content_pin).equals(e));
        click(a, btn_remove_pin);
        w(() -> vis(a, ll_message_pinned) == GONE);
        sheet(a, t, tv_delete);
        // Delete asks for confirmation, and ok accepts it.
        ok();
        w(() -> find(a, e) == null);
        assertNotEquals(e, conv("c3").last_message);
    }

    void pickTime(boolean far) {
        // The far case moves the date picker well into the future so the message stays pending;
        // the first ok confirms the date and the second confirms the next dialog.
        if (far) ((DatePickerDialog) dialog()).updateDate(2099, 0, 1);
        ok();
        ok();
    }

    @Test
    public void scheduleTextPhotoPending() throws Exception {
        var a = open("c3");
        // A long press with an empty message shows the invalid-message toast.
        v(a, btn_send).performLongClick();
        assertEquals("Vui lòng nhập tin nhắn hợp lệ", ShadowToast.getTextOfLatestToast());
        type(a, ed_message, run);
        assertTrue(v(a, btn_send).performLongClick()); // no click follows
        // Keeping the picker's current time lets the scheduled text arrive almost at once.
        pickTime(false);
        w(() -> find(a, run) != null);
        var png = run + ".png";
        // The storage permissions are granted before the file picker is used.
        shadowOf(ctx).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        sheet(a, find(a, run), tv_edit); // media is sent, not an edit
        click(a, btn_file);
        ((androidx.appcompat.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        // A one-column _data cursor maps the picked Uri to a real file in the cache directory.
        var c = new RoboCursor();
        c.setColumnNames(List.of("_data"));
        c.setResults(new Object[][]{{Files.writeString(Path.of(ctx.getCacheDir() + "/" + png), "1").toString()}});
        shadowOf(ctx.getContentResolver()).setCursor(Uri.parse(png), c);
        // -1 is RESULT_OK for the picker the screen started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), -1, new Intent().setData(Uri.parse(png)));
        // The test waits until the progress dialog has gone and a real dialog is showing; button2
        // is its negative button.
        w(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing());
        click(dialog(), android.R.id.button2);
        idle(10);
        pickTime(true);
        // The pending button appears once a future scheduled message exists.
        w(() -> vis(a, btn_pending) == VISIBLE);
        click(a, btn_pending);
        idle(10);
        // rows is the list object held in the fragment's schedules field at the moment it is read.
        List<ScheduleMessageModel> rows = getField(a.getSupportFragmentManager().findFragmentById(ll_fragment), "schedules");
        w(() -> rows.stream().anyMatch(x -> x.message.endsWith(png)));
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).message.endsWith(png)) click(row(a, re_schedule, i), btn_delete);
        w(() -> rows.stream().noneMatch(x -> x.message.endsWith(png)));
    }

    ChatAdminActivity searchHit(Activity a) throws Exception {
        // i from 0 to 15 gives run + "f0" to "f15", and i from 16 to 27 gives run + "s0" to "s11".
        for (int i = 0; i < 28; i++) send(a, run + (i < 16 ? "f" : "s") + (i % 16)); // a first page of 30 even on a new server
        click(a, imv_search);
        // The search for run + "s5" must return exactly one hit.
        type(a, search_text, run + "s5");
        click(a, search_search);
        var s = start(shadowOf(a).getNextStartedActivity());
        w(() -> ((RecyclerView) v(s, re_search)).getAdapter().getItemCount() == 1);
        row(s, re_search, 0).performClick();
        var b = chat(shadowOf(s).getNextStartedActivity());
        // The chat opened from the hit highlights that message's id.
        assertEquals(find(b, run + "s5").id, getField(((RecyclerView) v(b, re_chat)).getAdapter(), "highlightId"));
        row(b, re_chat, 0);
        return b;
    }

    /**
     * Jumping to the last row each time lets the next page load until both ends of the "s" run are
     * present.
     */
    boolean loaded(Activity b) {
        ((RecyclerView) v(b, re_chat)).scrollToPosition(list(b).size() - 1); // as pages come
        return find(b, run + "s0") != null && find(b, run + "s11") != null;
    }

    @Test
    public void searchOpensChatAroundHit() throws Exception {
        var a = open("c4");
        click(a, search_search);
        // Searching with an empty field sets an error on the search text.
        assertNotNull(((EditText) v(a, search_text)).getError());
        var b = searchHit(a);
        w(() -> loaded(b));
        click(b, btn_down_arrow);
        // The down arrow drops the search window and reloads the latest page of 30.
        w(() -> list(b).size() == 30);
        var c = chat(b.getIntent());
        send(c, run + "m");
        // Sending from a fresh chat keeps the list at 30.
        w(() -> list(c).size() == 30);
        idle(500);
        assertEquals(INVISIBLE, vis(c, btn_down_arrow)); // at the bottom
    }

    @Test
    public void searchPageOffsetsAndReset() throws Exception {
        var b = searchHit(open("c4"));
        // offsets move by page sizes
        w(() -> loaded(b) && (int) getField(b, "fromNext") == -16 + 2 && (int) getField(b, "fromPre") == -15 + list(b).size() - 11);
        // Expected values: fromNext is -14 once loaded, and with 40 rows fromPre is -15 + 40 - 11
        // = 14.
        click(b, btn_down_arrow);
        // After the down arrow, the two offsets add up to -31.
        assertEquals(-15 - 16, (int) getField(b, "fromPre") + (int) getField(b, "fromNext"));
    }

    String options(Activity a, String user, String type) {
        // A bare message with only an owner and a type is enough for the private
        // showOptionMessage, which is called by reflection.
        var m = new MessageModel();
        m.user_id = user;
        m.type = type;
        callInstanceMethod(a, "showOptionMessage", ClassParameter.from(MessageModel.class, m));
        // The result starts with "-" when no sheet is shown, followed by one digit each for pin,
        // copy, edit and delete; for example, "1100" means only pin and copy are visible.
        var s = dialog().isShowing() ? "" : "-";
        for (int id : new int[]{tv_pin, tv_copy, tv_edit, tv_delete}) s += vis(dialog(), id) == VISIBLE ? 1 : 0;
        dialog().dismiss();
        return s;
    }

    @Test
    public void optionSheetByTypeOwnerMode() throws Exception {
        var grp = open("c3");
        // In group c3, user 900's text shows all four options, user 101's text shows pin and copy,
        // a photo shows only delete, and user 101's video shows no sheet; in c4, pin is hidden.
        assertEquals("1111", options(grp, "900", "text"));
        assertEquals("1100", options(grp, "101", "text"));
        assertEquals("0001", options(grp, "900", "photo"));
        assertEquals("-0000", options(grp, "101", "video"));
        assertEquals("0111", options(open("c4"), "900", "text"));
    }

    MqttClient raw(String id) throws Exception {
        var p = new MqttClient(Constant.MQTT_SERVER, id, new MemoryPersistence());
        p.connect();
        return p;
    }

    @Test
    public void liveEventsLoyaltyNoInternet() throws Exception {
        TestSupport.signIn("user2");
        // The second user's token is kept for the edits below, and the session then returns to
        // admin.
        var other = PrefUtils.getString(ctx, "ACCESS_TOKEN");
        TestSupport.signIn("admin");
        var a = open("c4");
        dev.scheduleMessage("c4", "102", run, "text", 0, token).execute(); // user2 says it now
        w(() -> find(a, run) != null);
        var t = find(a, run);
        var e = run + "e";
        dev.editMessage(t.id, e, other).execute();
        // This waits on t itself, so the live edit must change that list object in place.
        w(() -> t.message.equals(e));
        dev.deleteMessage(t.id, other).execute();
        w(() -> find(a, e) == null);

        var p = raw(run);
        // A loyalty notification on this topic shows its dialog even inside the chat.
        p.publish("soha/user/900/notification", ("{\"type\":\"loyalty\",\"data\":\"" + run + "\"}").getBytes(), 1, false);
        w(() -> dialog() != null && text(dialog(), android.R.id.message).equals(run));
        p.disconnect();
        // a client with the screen's id takes its session
        p = raw(((MqttAsyncClient) getStaticField(MQTTClient.class, "client")).getClientId());
        // The MQTT broker drops an existing session when a client connects with the same id, so
        // the error view shows until p disconnects.
        w(() -> vis(a, tv_error) == VISIBLE);
        p.disconnect();
        w(() -> vis(a, tv_error) == INVISIBLE);
    }
}

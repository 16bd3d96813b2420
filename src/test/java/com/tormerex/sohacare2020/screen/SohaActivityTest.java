/*
 * Drives SohaActivity under Robolectric against a live server and MQTT broker, checking tabs,
 * badges, dialogs, points and system notifications. start signs in, builds the activity through
 * setup, and waits until its private chatMQTT field, read by reflection through field, is set.
 * Tests then publish JSON to the user's topics with push and note, and poll until the screen
 * reacts. Because the main looper is paused, frame idles it so that layout runs before
 * RecyclerView children are counted. tearDown destroys the activity, disconnects MQTT, and
 * restores the static Utils.isAdmin and Constant.CHECK_ACT_ADS that some tests change.
 */
package com.tormerex.sohacare2020.screen;

import static com.tormerex.sohacare2020.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.TestSupport;
import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnConnectMQTTListener;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.screen.profile.InformationAccountFragment;
import com.tormerex.sohacare2020.screen.chat.ChatAdminActivity;
import com.tormerex.sohacare2020.screen.chat.ChatUserActivity;
import com.tormerex.sohacare2020.screen.reportbug.ListChatGmFragment;
import com.tormerex.sohacare2020.screen.reportbug.ReportBugFragment;
import com.tormerex.sohacare2020.utils.Constant;
import com.tormerex.sohacare2020.utils.PrefUtils;
import com.tormerex.sohacare2020.utils.Utils;
import com.tormerex.sohacare2020.widget.SHBottomNavigationView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SohaActivityTest {
    private ActivityController<SohaActivity> controller;
    private SohaActivity a;
    /**
     * This text is unique per test instance, so assertions match only messages sent by this run.
     */
    private final String u = "t" + System.nanoTime();

    private void start() {
        TestSupport.signIn("user");
        controller = Robolectric.buildActivity(SohaActivity.class).setup();
        a = controller.get();
        // Waiting for the private chatMQTT field means later pushes find the activity's MQTT side
        // already in place.
        waitFor(() -> field("chatMQTT") != null, 10000);
    }

    @After
    public void tearDown() {
        // controller is still null if the test failed before start ran.
        if (controller != null) controller.pause().stop().destroy();
        MQTTClient.disconnect();
        // Both statics are reset because tests set isAdmin to true and CHECK_ACT_ADS to "2".
        Utils.isAdmin = false;
        Constant.CHECK_ACT_ADS = "1";
    }

    private Object field(String name) {
        try {
            // getDeclaredField sees only fields declared on SohaActivity itself; reflection
            // failures are rethrown unchecked so callers need no handling.
            Field f = SohaActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(a);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void push(String kind, String json) throws Exception {
        // A fresh client is used for each push, with a nanoTime id so that two pushes never share
        // a session.
        MqttClient c = new MqttClient(Constant.MQTT_SERVER, "t" + System.nanoTime(), new MemoryPersistence());
        c.connect();
        // The message is published at QoS 1 without the retained flag, so only clients already
        // subscribed receive it.
        c.publish("soha/user/101/" + kind, json.getBytes(StandardCharsets.UTF_8), 1, false);
        c.disconnect();
        c.close();
    }

    private static void note(String type, String data) throws Exception {
        // data is inserted raw: note("ticket", "2") sends {"type":"ticket","data":2}, while string
        // data must be wrapped with q first.
        push("notification", "{\"type\":\"" + type + "\",\"data\":" + data + "}");
    }

    private static String q(String text) {
        return "\"" + text + "\"";
    }

    /** Runs the layout frames that the paused looper holds back. */
    private static boolean frame() {
        // This returns true so it can be chained with && inside waitFor conditions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View home() {
        return a.getSupportFragmentManager().findFragmentByTag("homeFragment").getView();
    }

    private SHBottomNavigationView bar() {
        return a.findViewById(R.id.bottom_navigation);
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog, this gives an empty string, so comparisons do not need a null check.
        return d == null ? "" : text(d.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void startShowsHomeAndSubscribesOnce() throws Exception {
        start();
        assertEquals(R.id.page_1, bar().getSelectedItemId());
        waitFor(() -> text(home(), R.id.tv_point).contains("1250"), 5000);
        // The home avatar view must carry the stored user's avatar as its tag.
        assertEquals(PrefUtils.getObject(a, "USER_INFO", UserInfo.class).getData().getAvatar(),
                home().findViewById(R.id.img_avatar).getTag());
        ((OnConnectMQTTListener) field("onConnectMQTTListener")).onConnect();
        // onConnect is called again just above, as on a reconnect; the count of 1 below shows the
        // notification listener fires once, not once per connect.
        int[] heard = {0};
        a.setOnNotificationListener(m -> heard[0]++);
        note("notification", q(u));
        waitFor(() -> heard[0] > 0, 5000);
        assertEquals(1, heard[0]);
    }

    @Test
    public void tabsShowTheirScreensAndMasks() {
        start();
        bar().setSelectedItemId(R.id.page_3);
        // On the report tab, the bottom bar has no foreground mask.
        assertEquals(ReportBugFragment.TAG, a.activeFragment.getTag());
        assertNull(bar().getForeground());
        a.openInfoTab();
        assertEquals(R.id.page_4, bar().getSelectedItemId());
        View info = a.activeFragment.getView();
        waitFor(() -> text(info, R.id.tv_name).equals("Nguyễn Văn An"), 5000);
        // reloadInformation sets a mask on the bar, and the mask is removed once the reload
        // finishes.
        a.reloadInformation();
        assertNotNull(bar().getForeground());
        waitFor(() -> bar().getForeground() == null, 5000);
        bar().showMask(true);
        // Opening a sub fragment hides the active tab, and back removes it again along with the
        // mask set by showMask.
        a.loadSubFragment(new ListChatGmFragment(), ListChatGmFragment.TAG);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(ListChatGmFragment.TAG) != null, 1000);
        assertTrue(a.activeFragment.isHidden());
        a.onBackPressed();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(ListChatGmFragment.TAG) == null, 1000);
        assertNull(bar().getForeground());
        assertFalse(a.activeFragment.isHidden());
        a.loadSubFragment(new ListChatGmFragment(), ListChatGmFragment.TAG);
        waitFor(() -> a.activeFragment.isHidden(), 1000);
        // After recreate, the assertions require exactly three fragments in the manager, with only
        // one of them visible.
        a = controller.recreate().get(); // restored tabs are taken back
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count() == 1, 1000);
        assertEquals(3, a.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void chatListOpensChatsAndHearsNewMessages() throws Exception {
        start();
        bar().setSelectedItemId(R.id.page_3);
        a.activeFragment.getView().findViewById(R.id.btn_chat_gm).performClick();
        waitFor(() -> a.subFragment.getView() != null, 1000);
        RecyclerView rv = a.subFragment.getView().findViewById(R.id.rv_chat);
        // frame runs first because the rows are not laid out until the looper is idled.
        waitFor(() -> frame() && rv.getChildCount() >= 3, 5000);
        // The chat list adds exactly one connect listener to the activity.
        assertEquals(1, a.onConnectMQTTListenerList.size());
        push("new_message", "{\"id\":\"m\",\"conversation_id\":\"c1\",\"message\":\"" + u
                + "\",\"conversation\":{\"id\":\"c1\",\"type\":\"GM\",\"name\":\"An\",\"total_unread\":7}}");
        View[] row = {null};
        waitFor(() -> {
            frame();
            for (int i = 0; i < rv.getChildCount(); i++)
                if (text(rv.getChildAt(i), R.id.tv_last_message).equals(u)) row[0] = rv.getChildAt(i);
            return row[0] != null;
        }, 5000);
        // The row's unread badge shows total_unread from the pushed conversation, here 7.
        assertEquals("7", text(row[0], R.id.tv_unread));
        row[0].performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatUserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1", ((ConversationModel) intent.getSerializableExtra(ListChatGmFragment.CONVERSATION_MODEL)).id);
        assertEquals("GM", intent.getStringExtra(ChatUserActivity.MODE_CHAT_NAME_USER));
        // With isAdmin set, the same row opens ChatAdminActivity instead of ChatUserActivity.
        Utils.isAdmin = true;
        row[0].performClick();
        Intent admin = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatAdminActivity.class.getName(), admin.getComponent().getClassName());
        // The admin chat hands its notification setting back to the list.
        shadowOf(a).receiveResult(admin, Activity.RESULT_OK, new Intent().putExtra("chat_notification", 0));
        // The next launch must carry the chat_notification value of 0 handed back just above.
        row[0].performClick();
        assertEquals(0, ((ConversationModel) shadowOf(a).getNextStartedActivity().getSerializableExtra(ListChatGmFragment.CONVERSATION_MODEL)).chat_notification);
    }

    private boolean badge() {
        // getBadge may return null before any badge exists, so it is checked before isVisible.
        return bar().getBadge(R.id.page_3) != null && bar().getBadge(R.id.page_3).isVisible();
    }

    @Test
    public void reportBadgeFollowsChatCount() throws Exception {
        start();
        // A chat_private count of 3 shows the report tab badge, and a count of 0 hides it.
        note("chat_private", "3");
        waitFor(this::badge, 5000);
        note("chat_private", "0");
        waitFor(() -> !badge(), 5000);
    }

    @Test
    public void badgeShowsWhileEitherCountIsNonZero() throws Exception {
        start();
        // A ticket count alone also drives the same badge on and off.
        note("ticket", "2");
        waitFor(this::badge, 5000);
        note("ticket", "0");
        waitFor(() -> !badge(), 5000);
    }

    @Test
    public void loyaltyShowsDialogOnlyWhileResumedAndReloadsPoints() throws Exception {
        TestSupport.signIn("user");
        // The later start then covers an activity created after an earlier one was torn down.
        Robolectric.buildActivity(SohaActivity.class).create().destroy(); // closed before MQTT connects
        start();
        TextView point = home().findViewById(R.id.tv_point);
        waitFor(() -> !point.getText().toString().isEmpty(), 5000);
        // The points text is cleared so a reload can be seen when it fills again.
        point.setText("");
        note("loyalty", q(u));
        // A loyalty note shows its data in a dialog and reloads the points.
        waitFor(() -> dialog().equals(u) && point.getText().toString().contains("1250"), 5000);
        // While paused, points still reload but no new dialog appears, so the latest dialog still
        // shows u rather than u + "p".
        controller.pause();
        point.setText("");
        note("loyalty", q(u + "p"));
        waitFor(() -> !point.getText().toString().isEmpty(), 5000);
        assertEquals(u, dialog());
        // Resuming again lets tearDown's pause, stop and destroy start from the resumed state.
        controller.resume();
    }

    @Test
    public void userInfoUpdateReloadsInfoAndAvatar() throws Exception {
        start();
        InformationAccountFragment info = (InformationAccountFragment) a.getSupportFragmentManager()
                .findFragmentByTag(InformationAccountFragment.TAG);
        TextView name = info.getView().findViewById(R.id.tv_name);
        waitFor(() -> !name.getText().toString().isEmpty(), 5000);
        name.setText("");
        View avatar = home().findViewById(R.id.img_avatar);
        avatar.setTag(null);
        // An update_user_info note reloads both the account name and the home avatar.
        note("update_user_info", "0");
        waitFor(() -> name.getText().toString().equals("Nguyễn Văn An") && avatar.getTag() != null, 5000);
        assertTrue(avatar.getTag().toString().endsWith("avatar_101.png"));
        note("notification", q(u));
        waitFor(() -> text(home(), R.id.tv_notification).equals(u), 5000);
    }

    @Test
    public void newMessageWhilePausedPostsNotificationClearedOnResume() throws Exception {
        start();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // While paused, a new message becomes a system notification instead of appearing on
        // screen.
        controller.pause();
        push("new_message", "{\"id\":\"m\",\"conversation_id\":\"c1\",\"message\":\"" + u
                + "\",\"conversation\":{\"id\":\"c1\",\"game_name\":\"" + u + "\",\"total_unread\":5}}");
        waitFor(() -> shadowOf(nm).size() > 0, 5000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(u, n.extras.getString(Notification.EXTRA_TITLE));
        // The title comes from the conversation's game_name and the text from total_unread, here
        // 5.
        assertEquals("5 tin nhắn mới", n.extras.getString(Notification.EXTRA_TEXT));
        TextView point = home().findViewById(R.id.tv_point);
        point.setText("");
        controller.resume();
        // Resuming clears the posted notification and reloads the points.
        assertEquals(0, shadowOf(nm).size());
        waitFor(() -> !point.getText().toString().isEmpty(), 5000);
    }

    @Test
    public void checkActAdsSkipsOnePointsRefresh() {
        // With "2" set, start skips one points refresh and resets the constant to "1"; the next
        // pause and resume then loads the points.
        Constant.CHECK_ACT_ADS = "2";
        start();
        assertEquals("1", Constant.CHECK_ACT_ADS);
        TextView point = home().findViewById(R.id.tv_point);
        assertEquals("", point.getText().toString());
        controller.pause().resume();
        waitFor(() -> !point.getText().toString().isEmpty(), 5000);
    }
}

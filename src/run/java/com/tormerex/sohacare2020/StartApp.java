/*
 * Signs in as the user from the soha.user property, which defaults to user. It builds SohaActivity
 * under Robolectric and waits for MQTT and the home tab's points text before printing the visible
 * texts. It then selects page_3, taps the support-chat button and waits for the conversation
 * list's first rows. It prints again and finally tears the activity down and disconnects MQTT.
 */
package com.tormerex.sohacare2020;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.screen.SohaActivity;
import com.tormerex.sohacare2020.widget.SHBottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The program's start (run.sh): signs in, opens the main screen under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        String user = System.getProperty("soha.user", "user");
        TestSupport.signIn(user);
        System.out.println("== Đăng nhập: " + user);
        ActivityController<SohaActivity> controller = Robolectric.buildActivity(SohaActivity.class).setup();
        SohaActivity activity = controller.get();
        SHBottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        View home = activity.activeFragment.getView();
        // frame() runs first in each check, so the looper clock moves 20 ms per poll and delayed
        // main-thread tasks fire.
        TestSupport.waitFor(() -> frame() && MQTTClient.isConnected()
                && ((TextView) home.findViewById(R.id.tv_point)).length() > 0, 10000);
        System.out.println("MQTT: " + (MQTTClient.isConnected() ? "đã kết nối" : "chưa kết nối"));
        print(activity, bar);

        // page_3 makes the report tab active, and its btn_chat_gm puts the list into subFragment.
        bar.setSelectedItemId(R.id.page_3);
        activity.activeFragment.getView().findViewById(R.id.btn_chat_gm).performClick();
        TestSupport.waitFor(() -> activity.subFragment.getView() != null, 5000);
        RecyclerView list = activity.subFragment.getView().findViewById(R.id.rv_chat);
        TestSupport.waitFor(() -> frame() && list.getChildCount() > 0, 10000);
        print(activity, bar);

        // Destroyed first, so the list fragment drops its listeners before MQTT goes down.
        controller.pause().stop().destroy();
        MQTTClient.disconnect();
    }

    /**
     * Advances the main looper's clock by 20 ms; returns true only so it can lead an && condition.
     */
    private static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    private static void print(SohaActivity activity, SHBottomNavigationView bar) {
        System.out.println("== Tab: " + bar.getMenu().findItem(bar.getSelectedItemId()).getTitle());
        walk(activity.findViewById(R.id.container), "");
    }

    private static void walk(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent gains "- " only under a RecyclerView, so a chat row's texts print as
                // "- text", and a list nested in a list would give "- - ".
                walk(((ViewGroup) view).getChildAt(i), indent + (view instanceof RecyclerView ? "- " : ""));
            }
        }
    }
}

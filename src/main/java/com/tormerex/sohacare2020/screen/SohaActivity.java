/*
 * Hosts the main screen: a bottom navigation bar switches between three tab fragments that are
 * added once and then only shown or hidden, and sub-fragments are stacked above them on the back
 * stack. onCreate builds the fragments, then wires the navigation, then starts the MQTT
 * connection. Once connected, the notification and chat feeds are subscribed, and their messages
 * drive the report tab badge, dialogs and the listeners that other screens register through the
 * public setters. Pause and resume flags decide whether a dialog may show and whether a new chat
 * message also posts a system notification.
 */
package com.tormerex.sohacare2020.screen;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnConnectMQTTListener;
import com.tormerex.sohacare2020.mqtt.chat.ChatMQTT;
import com.tormerex.sohacare2020.mqtt.chat.model.message.NewMessageModel;
import com.tormerex.sohacare2020.mqtt.notification.NotificationMQTT;
import com.tormerex.sohacare2020.mqtt.notification.NotificationModel;
import com.tormerex.sohacare2020.screen.home.HomeFragment;
import com.tormerex.sohacare2020.screen.profile.InformationAccountFragment;
import com.tormerex.sohacare2020.screen.reportbug.ReportBugFragment;
import com.tormerex.sohacare2020.service.fcm.MyFirebaseMessagingService;
import com.tormerex.sohacare2020.shcinterface.OnNewMessageListener;
import com.tormerex.sohacare2020.shcinterface.OnNotificationListener;
import com.tormerex.sohacare2020.utils.Constant;
import com.tormerex.sohacare2020.utils.DialogUtils;
import com.tormerex.sohacare2020.utils.NetworkUtils;
import com.tormerex.sohacare2020.utils.PrefUtils;
import com.tormerex.sohacare2020.utils.Utils;
import com.tormerex.sohacare2020.widget.SHBottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SohaActivity extends AppCompatActivity {

	private SHBottomNavigationView bottomNavigationView;
	private HomeFragment homeFragment;

	private ReportBugFragment reportBugFragment;
	private InformationAccountFragment informationAccountFragment;
	/**
	 * The tab fragment now shown; loadFragment hides it before showing the next tab, and
	 * loadSubFragment hides it when no sub-fragment is stacked.
	 */
	public Fragment activeFragment;
	/**
	 * The last fragment passed to loadSubFragment; once it is no longer added, the next
	 * sub-fragment hides the tab instead of it.
	 */
	public Fragment subFragment;
	private NotificationMQTT notificationMQTT;
	private ChatMQTT chatMQTT;
	/**
	 * Receives the connect and connection-lost events relayed from the activity's own MQTT
	 * listener; screens join and leave it through addConnectListener and removeConnectListener.
	 */
	List<OnConnectMQTTListener> onConnectMQTTListenerList = new ArrayList<>();
	/**
	 * Kept so onConnect can retry with the same object and onDestroy can unregister it.
	 */
	private OnConnectMQTTListener onConnectMQTTListener;
	OnNewMessageListener onNewMessageListener;
	OnNotificationListener onNotificationListener;
	private FirebaseAnalytics mFirebaseAnalytics;
	private BadgeDrawable badgeDrawable;
	/**
	 * Latest values from chat_private and ticket notifications; the report tab badge stays visible
	 * while either is nonzero.
	 */
	private double dataChatPrivate = 0;
	private double dataTicket = 0;
	/**
	 * True only between onResume and onPause; a loyalty dialog is shown only then.
	 */
	private boolean isRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soha);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		mFirebaseAnalytics.logEvent("open_home_fragment", bundle);

		View root = findViewById(R.id.container);
		// Record the root size once, after the first layout pass
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				Utils.widthRoot = root.getWidth();
				Utils.heightRoot = root.getHeight();
			}
		});

		initFragmentView();
		initNavigation();
		initMQTT();
	}

	private void initMQTT() {
		MQTTClient.connect(this, null, onConnectMQTTListener = new OnConnectMQTTListener() {
			@Override
			public void onConnect() {
				// A callback while still disconnected retries with the same listener, so this
				// repeats until a connection holds.
				if (!MQTTClient.isConnected()) {
					MQTTClient.connect(SohaActivity.this, null, onConnectMQTTListener);
				} else {
					// Both feeds are subscribed only on the first successful connect; later
					// reconnects only relay onConnect to the registered listeners.
					if (notificationMQTT == null && chatMQTT == null) {
						initListenerData();

					}

					for (OnConnectMQTTListener listener : onConnectMQTTListenerList) {
						listener.onConnect();
					}
				}
			}

			@Override
			public void onConnectionLost() {
				for (OnConnectMQTTListener listener : onConnectMQTTListenerList) {
					listener.onConnectionLost();
				}
			}
		});
	}

	private void initListenerData() {
		if (MQTTClient.isConnected()) {
			// Notification models go to updateReceiverNotify and new chat messages to
			// updateReceiverNewMessage.
			notificationMQTT = NotificationMQTT.instance(this);
			notificationMQTT.subscribeNotifyListener(model -> updateReceiverNotify(model));
			chatMQTT = ChatMQTT.instance(this);
			chatMQTT.subscribeNewMessageListener(model -> updateReceiverNewMessage(model));
		}
	}

	/**
	 * Dispatches on model.type; a type matching no branch changes nothing, but the badge is still
	 * re-evaluated at the end.
	 */
	private void updateReceiverNotify(NotificationModel model) {
		if (model.type.equals("notification")) {
			if (onNotificationListener != null) {
				onNotificationListener.onNotificationReceiver(model);
			}
		} else if (model.type.equals("chat_private")) {
			// model.data must hold a Double here, or the cast throws ClassCastException.
			dataChatPrivate = (Double) model.data;
		} else if (model.type.equals("ticket")) {
			dataTicket = (Double) model.data;
		} else if (model.type.equals("loyalty")) {
			try {
				// The payload's "data" text becomes the dialog message; a parse error is
				// swallowed, and the home points are refreshed either way.
				String data = new JSONObject(model.jsonData).optString("data");
				if (!data.isEmpty() && isRunning) {
					DialogUtils.showDialogAccept(SohaActivity.this, data, getString(R.string.continue1), () -> {
					});
				}
			} catch (Exception e) {
			}
			if (homeFragment != null) {
				homeFragment.getPoint();
			}
		} else if (model.type.equals("update_user_info")) {
			// The avatar is refetched only when the account fragment exists, so home gets the new
			// picture together with the reloaded account screen.
			if (informationAccountFragment != null) {
				informationAccountFragment.reload();
				updateNewAvt();
			}
		}
		// Runs for every type, so the badge always reflects the latest chat_private and ticket
		// values.
		checkNotifyTabReport();
	}

	private void updateNewAvt() {
		// Fetches user info with the stored access token; only a body whose status is "success" is
		// parsed again with Gson for the avatar. Any exception, such as from a missing body, is
		// swallowed, and a failed call does nothing.
		RetrofitClient.create(API.class).getUserInfo("YOUR_APP_KEY", PrefUtils.getString(this, "ACCESS_TOKEN"))
				.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					String json = response.body().string();
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.optString("status").equals("success")) {
						UserInfo userInfo = new Gson().fromJson(json, UserInfo.class);
						if (homeFragment != null) {
							homeFragment.updateAvt(userInfo.getData().getAvatar());
						}
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {

			}
		});
	}

	private void checkNotifyTabReport() {
		// For example, chat_private 3.0 with ticket 0.0 shows the badge; only both at 0 hide it.
		if (dataChatPrivate == 0 && dataTicket == 0) {
			clearNotifyTabReport();
		} else {
			notifyTabReport();
		}
	}

	private void updateReceiverNewMessage(NewMessageModel model) {
		if (onNewMessageListener != null) {
			onNewMessageListener.onNewMessageReceiver(model);
		}
		// Utils.isPause is set in onPause, so while the screen is in the background the message
		// also becomes a system notification titled with the game name and showing the unread
		// count.
		if (Utils.isPause) {
			String content = getString(R.string.new_message_diff, model.conversation.total_unread);
			MyFirebaseMessagingService.generateNotification(this, model.conversation.game_name, content, null, "");
		}
	}

	public void notifyTabReport() {
		// getOrCreateBadge reuses the page_3 badge; it is stored so clearNotifyTabReport can hide
		// it, and clearing before any badge exists does nothing.
		badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.page_3);
		badgeDrawable.setVisible(true);
	}

	public void clearNotifyTabReport() {
		if (badgeDrawable != null) {
			badgeDrawable.setVisible(false);
		}
	}

	/**
	 * All three tab fragments are added once and then only hidden or shown. Home is added last
	 * without hide, so it is the one visible at start. A restored manager already holds them: they
	 * are taken back, and its back stack is emptied at once so that the tab left shown is active.
	 */
	private void initFragmentView() {
		FragmentManager manager = getSupportFragmentManager();
		if (manager.findFragmentByTag("homeFragment") != null) {
			manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			homeFragment = (HomeFragment) manager.findFragmentByTag("homeFragment");
			reportBugFragment = (ReportBugFragment) manager.findFragmentByTag(ReportBugFragment.TAG);
			informationAccountFragment = (InformationAccountFragment) manager.findFragmentByTag(InformationAccountFragment.TAG);
			// The first tab not hidden, checked as report, then account, becomes active; if both
			// are hidden, home is.
			activeFragment = !reportBugFragment.isHidden() ? reportBugFragment
					: !informationAccountFragment.isHidden() ? informationAccountFragment : homeFragment;
			return;
		}
		homeFragment = new HomeFragment();
		reportBugFragment = new ReportBugFragment();
		informationAccountFragment = new InformationAccountFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.container, informationAccountFragment,
				InformationAccountFragment.TAG).hide(informationAccountFragment).commit();
		getSupportFragmentManager().beginTransaction().add(R.id.container, reportBugFragment, ReportBugFragment.TAG)
				.hide(reportBugFragment).commit();
		// Home is the only fragment added without hide, so it is the one visible at start.
		getSupportFragmentManager().beginTransaction().add(R.id.container, homeFragment, "homeFragment").commit();
		activeFragment = homeFragment;
	}

	private void initNavigation() {
		bottomNavigationView = findViewById(R.id.bottom_navigation);
		bottomNavigationView.setItemIconTintList(null);
		bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
		bottomNavigationView.setSelectedItemId(R.id.page_1);
	}

	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
			= new BottomNavigationView.OnNavigationItemSelectedListener() {
		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			// Each tab logs its analytics event, swaps the visible fragment and hides the
			// keyboard; report and account also run checkMask. An unknown id returns false,
			// leaving the selection unchanged.
			switch (item.getItemId()) {
				case R.id.page_1:
					mFirebaseAnalytics.logEvent("open_home_fragment", new Bundle());
					loadFragment(homeFragment);
					Utils.hideKeyboard(SohaActivity.this);
					return true;
				case R.id.page_3:
					mFirebaseAnalytics.logEvent("open_report_fragment", new Bundle());
					loadFragment(reportBugFragment);
					reportBugFragment.checkMask();
					Utils.hideKeyboard(SohaActivity.this);
					return true;
				case R.id.page_4:
					mFirebaseAnalytics.logEvent("open_information_fragment", new Bundle());
					loadFragment(informationAccountFragment);
					informationAccountFragment.checkMask();
					Utils.hideKeyboard(SohaActivity.this);
					return true;
			}
			return false;
		}
	};

	public void setOnNewMessageListener(OnNewMessageListener onNewMessageListener) {
		this.onNewMessageListener = onNewMessageListener;
	}

	public void setOnNotificationListener(OnNotificationListener onNotificationListener) {
		this.onNotificationListener = onNotificationListener;
	}

	public void addConnectListener(OnConnectMQTTListener onConnectMQTTListener) {
		onConnectMQTTListenerList.add(onConnectMQTTListener);
	}

	public void removeConnectListener(OnConnectMQTTListener onConnectMQTTListener) {
		onConnectMQTTListenerList.remove(onConnectMQTTListener);
	}

	public void reloadInformation() {
		informationAccountFragment.reload();
	}

	private void loadFragment(Fragment fragment) {
		// popBackStack only queues a pop, so the count stays fixed during the loop and one pop is
		// queued per entry; they run before the hide/show transaction, so every sub-fragment is
		// dropped before the tab switches.
		for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
			getSupportFragmentManager().popBackStack();
		}
		getSupportFragmentManager().beginTransaction().hide(activeFragment)
				.show(fragment).commit();
		activeFragment = fragment;
	}

	/**
	 * The first sub-fragment hides the current tab. Each later one hides the previous
	 * sub-fragment, so back presses unwind the chain one at a time. Once the last one is popped,
	 * the next sub-fragment hides the tab again.
	 */
	public void loadSubFragment(Fragment subFragment, String tag) {
		if (this.subFragment == null || !this.subFragment.isAdded()) {
			// Adding to the back stack under the class name lets a back press undo both the add
			// and the hide.
			getSupportFragmentManager().beginTransaction().hide(activeFragment)
					.add(R.id.container, subFragment, tag).addToBackStack(subFragment.getClass().getName())
					.commit();
		} else {
			getSupportFragmentManager().beginTransaction().hide(this.subFragment)
					.add(R.id.container, subFragment, tag)
					.addToBackStack(subFragment.getClass().getName())
					.commit();
		}
		this.subFragment = subFragment;
	}

	@Override
	public void onBackPressed() {
		// The mask is cleared before the default handling pops a sub-fragment or closes the
		// screen.
		bottomNavigationView.showMask(false);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		if (homeFragment != null) {
			// A value of "2" is consumed once: it is reset to "1" and that resume skips the points
			// refresh; otherwise the points reload only when the internet is reachable.
			if (Constant.CHECK_ACT_ADS.equalsIgnoreCase("2")) {
				Constant.CHECK_ACT_ADS = "1";
			} else if (NetworkUtils.isInternetConnected(this)) {
				homeFragment.getPoint();
			}
		}
		Utils.isPause = false;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Returning to the screen clears all of the app's posted notifications, including those
		// raised by updateReceiverNewMessage.
		notificationManager.cancelAll();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read by updateReceiverNewMessage to decide whether to post a system notification.
		Utils.isPause = true;
		isRunning = false;
	}

	@Override
	protected void onDestroy() {
		// The connection is dropped first. The MQTT objects stay null if no connection ever
		// succeeded; the catch lets super.onDestroy run in that case.
		try {
			MQTTClient.onDisListenerConnect(onConnectMQTTListener);
			MQTTClient.disconnect();
			chatMQTT.release();
			notificationMQTT.release();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void openInfoTab() {
		// Goes through the navigation listener, so the tab switch is logged and masked like a tap.
		bottomNavigationView.setSelectedItemId(R.id.page_4);
	}

	public void showMask(Boolean show) {
		bottomNavigationView.showMask(show);
	}
}

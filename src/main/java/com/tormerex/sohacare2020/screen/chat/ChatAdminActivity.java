/*
 * A chat screen for one conversation, either a GM support chat or a game group, chosen by the
 * modeChat string from the intent. History is shown in a RecyclerView and live traffic arrives
 * over MQTT. onCreate reads the conversation and user from the intent and preferences, then builds
 * the list, wires the views and subscribes to MQTT. After the first layout, setDefault fills the
 * header. In CHAT_NORMAL mode, history is paged backward through chatMQTT. In CHAT_IN_SEARCH mode,
 * pages around a search hit come from a Retrofit dev service, with separate offsets for older and
 * newer pages, until clearSearch returns to normal. Text and uploaded media URLs are sent over
 * MQTT, while edits, deletes and scheduled messages go through ChatApi.
 */
package com.tormerex.sohacare2020.screen.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerex.sohacare2020.DataCallback;
import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.ChatApi;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.model.chat.MessageSearchResponse;
import com.tormerex.sohacare2020.model.chat.ScheduleMessageModel;
import com.tormerex.sohacare2020.model.chat.SearchTextResponse;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnConnectMQTTListener;
import com.tormerex.sohacare2020.mqtt.OnMqttPushMessageListener;
import com.tormerex.sohacare2020.mqtt.chat.ChatMQTT;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.SyncMessageModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageSentStatusResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.message.NewMessageModel;
import com.tormerex.sohacare2020.mqtt.member.MemberMQTT;
import com.tormerex.sohacare2020.mqtt.member.model.MemberInfoModel;
import com.tormerex.sohacare2020.mqtt.notification.NotificationMQTT;
import com.tormerex.sohacare2020.screen.chat.chat_setting.ChatSettingActivity;
import com.tormerex.sohacare2020.screen.chat.search.RecyclerViewManager;
import com.tormerex.sohacare2020.screen.chat.search.SearchActivity;
import com.tormerex.sohacare2020.screen.chatgm.EditInfoMemberFragment;
import com.tormerex.sohacare2020.screen.chatgm.InfoUserGameFragment;
import com.tormerex.sohacare2020.screen.pending_message.ScheduleMessageFragment;
import com.tormerex.sohacare2020.screen.reportbug.ListChatGmFragment;
import com.tormerex.sohacare2020.service.ServerConnector;
import com.tormerex.sohacare2020.service.fcm.MyFirebaseMessagingService;
import com.tormerex.sohacare2020.utils.DialogUtils;
import com.tormerex.sohacare2020.utils.NetworkUtils;
import com.tormerex.sohacare2020.utils.PrefUtils;
import com.tormerex.sohacare2020.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The annotation lets the permissions library supply ChatAdminActivityPermissionsDispatcher,
 * through which the file button reaches openGallery and which onRequestPermissionsResult feeds.
 */
@RuntimePermissions
public class ChatAdminActivity extends AppCompatActivity {
    private static final String TAG = "ChatAdminActivity";
    /**
     * Intent extra key whose value is the chat mode string; getData falls back to "GM", and
     * searchText forwards the same key to SearchActivity.
     */
    public static final String MODE_CHAT_NAME_ADMIN = "mode_chat_name";
    /**
     * Intent extra key for a SearchTextResponse; if getData finds one, the activity starts in
     * CHAT_IN_SEARCH and loads messages around that hit.
     */
    public static final String SEARCH_MODEL = "search_model";
    /**
     * Page length for search requests and also the step by which fromPre and fromNext advance per
     * page.
     */
    private static final int LIMIT = 20;
    public enum ModeChat {CHAT_NORMAL, CHAT_IN_SEARCH }
    /**
     * Request codes that onActivityResult matches to pick the upload path; 999 is the separate
     * code used for the chat settings screen.
     */
    private static final int IMAGE_REQUEST = 22;
    private static final int VIDEO_REQUEST = 23;
    /**
     * Normal-mode history, shared with the adapter. Each page is reversed and put in front at
     * index 0, so older pages end up above newer ones.
     */
    List<MessageModel> messageModelList = new ArrayList<>();
    /**
     * Offset of the next normal history page. getAllMessage advances it before the request, and
     * clearSearch resets it to 0.
     */
    int indexMessage = 0;
    /**
     * Normal page length. updateMessage compares the adapter count against it to tell the first
     * page from later ones.
     */
    int size = 30;
    ChatAdapter chatAdapter;
    @BindView(R.id.btn_file)
    View btnFile;
    @BindView(R.id.btn_send)
    View btnSend;
    @BindView(R.id.ed_message)
    EditText edMessage;
    @BindView(R.id.img_back)
    View btnBack;
    @BindView(R.id.imv_call)
    ImageView btnCall;

    @BindView(R.id.re_chat)
    RecyclerView reChat;
    UserInfo userInfo;
    @BindView(R.id.root)
    RelativeLayout llRoot;
    /**
     * Root height minus 136dp, measured once after the first layout; it stays 0 until then.
     * updateMessage scrolls by this amount after prepending a later page.
     */
    private int heightChat = 0;

    @BindView(R.id.tv_new_message)
    TextView tvNewMessage;
    @BindView(R.id.ll_new_message)
    View llNewMessage;
    @BindView(R.id.tv_count_new_message)
    TextView tvCountNewMessageDiff;
    @BindView(R.id.tv_game)
    TextView tvGameDiff;
    @BindView(R.id.ll_new_message_diff_game)
    View llNewMessageDiff;
    @BindView(R.id.tv_game_name)
    TextView tvNameGame;
    @BindView(R.id.ll_bottom)
    View llBottom;

    @BindView(R.id.tv_game_name_info)
    TextView tvGameNameInfo;
    @BindView(R.id.tv_user_name)
    TextView tvUserName;
    @BindView(R.id.ll_conversation_info_admin)
    View llConversationInfoAdmin;

    @BindView(R.id.ll_fragment)
    FrameLayout llFragment;
    @BindView(R.id.tv_error)
    View tvNoInternet;

    @BindView(R.id.tv_time)
    TextView tvTime;
    /**
     * Chat mode string. The code compares it with "GAME_GROUP" and "GM" to choose the header,
     * pinning, scheduling and the top-right button action.
     */
    String modeChat = "GM";
    @BindView(R.id.ll_message_pinned)
    View llMessagePin;
    @BindView(R.id.tv_content_pin)
    TextView tvContentPin;
    @BindView(R.id.btn_remove_pin)
    View btnRemovePin;
    @BindView(R.id.btn_down_arrow)
    AppCompatImageView btnDownArrow;

    @BindView(R.id.ll_edit_text)
    View llEditText;
    @BindView(R.id.tv_edit_preview)
    TextView tvEditPreview;
    @BindView(R.id.tv_close_edit)
    View tvCloseEdit;
    ProgressDialog progressDialog;

    /**
     * Shared easing curve for the down-arrow slide animations in showFab and hideFab.
     */
    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    ChatMQTT chatMQTT;
    /**
     * Running total of upward scroll (negative dy) since the down arrow was last shown; the scroll
     * listener resets it to 0 when it shows the arrow.
     */
    private int scrolledDistance = 0;
    private RecyclerViewManager linearLayoutManager;
    /**
     * True between enableEditText and disableEditText; while set, sendMessage sends text to the
     * edit API for messageModelSelected instead of as a new message.
     */
    private boolean isEditMessage = false;
    /**
     * Message last long-pressed in showOptionMessage, and the target of an edit.
     */
    private MessageModel messageModelSelected;
    /**
     * Mutable conversation for this screen. Its id may start empty and is then taken from the
     * first matching new message in insertNewMessage.
     */
    private ConversationModel conversationModel;
    /**
     * Set from each successful search response: 1 means the server has more newer (loadMoreNext)
     * or older (loadMorePre) messages. Scroll-triggered search loads and hideFab check these.
     */
    private int loadMoreNext = 0;
    private int loadMorePre = 0;
    /**
     * Starting search offsets. Each PAGE_PRE or PAGE_NEXT request first adds LIMIT, and
     * clearSearch restores these exact values.
     */
    private int fromPre = -15;
    private int fromNext = -16;
    /**
     * Set while a search page request is in flight, so repeated scroll events do not issue
     * overlapping requests.
     */
    private boolean isLoadingSearch = false;
    /**
     * Page kinds. They are sent to the server as the request type and also select how the reply is
     * merged into the adapter.
     */
    private static final int PAGE_PRE = 2;
    private static final int PAGE_NEXT = 1;
    private static final int PAGE_DEFAULT = 0;

    /**
     * True between onResume and onPause. History pages that arrive through the message
     * subscription while paused are dropped.
     */
    private boolean isActivityRunning = false;
//    INIT SEARCH
    @BindView(R.id.container_head)
    RelativeLayout relativeLayout;
    @BindView(R.id.imv_search)
    ImageView imvToolSearch;
    @BindView(R.id.search_container)
    RelativeLayout searchContainer;
    @BindView(R.id.search_search)
    ImageView imSearch;
    @BindView(R.id.search_cancel)
    TextView searchCancel;
    @BindView(R.id.search_text)
    EditText searchText;
    @BindView(R.id.search_delete)
    ImageView searchDelete;


//    Fragment
    private EditInfoMemberFragment editInfoMemberFragment;
    private InfoUserGameFragment infoUserGameFragment;
    private ScheduleMessageFragment scheduleMessageFragment;
    private NotificationMQTT notificationMQTT;

    private ModeChat currentModeChat = ModeChat.CHAT_NORMAL;
    private SearchTextResponse searchTextResponse;
    /**
     * Set when the send button is pressed in search mode. The next new message for this
     * conversation then leaves search instead of showing a popup.
     */
    private boolean isModeSearchSendMessage = false;
    private OnConnectMQTTListener onConnectMQTTListener;

//    Api
    private ChatApi chatApi;
    /**
     * Guards the timestamp label: popupTime sets it and clears it 1.5 s later, and the 2 s hide
     * check skips hiding while it is set.
     */
    private boolean isRequestShowTime;

    @BindView(R.id.btn_pending)
    View btnPendingMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_admin);
        ButterKnife.bind(this);

        // Shown while an image or video uploads. It cannot be cancelled, so the user waits until
        // the worker thread's result dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.setCancelable(false);
        // Order matters here. getData must run first, because buildReChat reads modeChat and
        // userInfo and the later calls read conversationModel. initChatListener creates chatApi,
        // which checkScheduleMessage needs.
        getData();
        buildReChat();
        initListenerView();
        initChatListener();
        checkScheduleMessage();

        // View heights are zero before layout, so heightChat is measured in the first
        // global-layout callback. The listener removes itself, so this runs once, and setDefault
        // runs only after the adapter exists.
        llRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                llRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                heightChat = (int) (llRoot.getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 136, getResources().getDisplayMetrics()));
                setDefault();
            }
        });
        searchDelete.setVisibility(View.GONE);
        btnPendingMessage.setOnClickListener(view -> openScheduleMessage());
        tvCloseEdit.setOnClickListener(view -> disableEditText());
    }

    /**
     * Asks the server whether this user has scheduled messages pending in the conversation and
     * shows or hides the pending button. On failure the button keeps its current state.
     */
    private void checkScheduleMessage() {
        String accessToken = PrefUtils.getString(this, "ACCESS_TOKEN");
        chatApi.checkHasSchedule(conversationModel.id, userInfo.getData().id, accessToken, new DataCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean hasSchedule) {
                if (hasSchedule) {
                    showSchedule();
                } else {
                    hideSchedule();
                }
            }

            @Override
            public void onFail(String error) {

            }
        });
    }

    /**
     * Leaves edit mode and clears the input, so the next send goes out as a new message. INVISIBLE
     * keeps the edit bar's space in the layout.
     */
    private void disableEditText() {
        isEditMessage = false;
        edMessage.setText("");
        llEditText.setVisibility(View.INVISIBLE);
        Utils.hideKeyboard(this);
    }

    /**
     * Enters edit mode, loading the chosen message into both the input and the preview.
     * sendMessage then routes the next text send to editMessage.
     */
    private void enableEditText(MessageModel messageModel) {
        isEditMessage = true;
        llEditText.setVisibility(View.VISIBLE);
        edMessage.setText(messageModel.message);
        tvEditPreview.setText(messageModel.message);
    }

    /**
     * Creates a new schedule fragment on each open and swaps it into the container. The field is
     * kept so MQTT schedule events and onBackPressed can reach the visible instance.
     */
    private void openScheduleMessage() {
        scheduleMessageFragment = new ScheduleMessageFragment();
        scheduleMessageFragment.setConversationID(conversationModel.id);
        scheduleMessageFragment.setUserID(userInfo.getData().id);
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, scheduleMessageFragment).commit();
    }

    /**
     * An empty query only marks the field with an error. Otherwise SearchActivity is opened with
     * the text, the conversation and the mode, and the search bar collapses back to the normal
     * toolbar.
     */
    private void searchText() {
        String keyTxt = searchText.getText().toString();
        if (keyTxt.isEmpty()) {
            searchText.setError("Vui lòng điền thông tin");
        } else {
            searchText.setError(null);
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra(SearchActivity.SEARCH_TEXT, keyTxt);
            intent.putExtra(SearchActivity.SEARCH_CONVERSATION, conversationModel);
            intent.putExtra(MODE_CHAT_NAME_ADMIN, modeChat);
            startActivity(intent);
            searchText.setText("");
            searchContainer.setVisibility(View.GONE);
            imvToolSearch.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The user info panel opens only when a connection is available; offline, only a toast is
     * shown. Replace swaps out any fragment already in the container.
     */
    private void openInfoUser() {
        if (NetworkUtils.isInternetConnected(getApplicationContext())) {
            infoUserGameFragment = new InfoUserGameFragment();
            infoUserGameFragment.setRequestFrom(2);
            infoUserGameFragment.setConversationModel(conversationModel);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.ll_fragment, infoUserGameFragment, "infoUserGameFragment")
                    .commit();

        } else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 999 is matched in onActivityResult, which reads chat_notification back from the
     * result.
     */
    private void openChatSetting() {
        Intent intent = new Intent(this, ChatSettingActivity.class);
        intent.putExtra("conversation", conversationModel);
        startActivityForResult(intent, 999);
    }

    /**
     * Shows the full pinned text in a rounded dialog; ScrollingMovementMethod lets long text
     * scroll inside the TextView. The window exists once show() has run, which the requireNonNull
     * relies on.
     */
    private void showPinMessage(String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_pin_message, null, false);
        b.setView(v);
        Dialog dialog = b.create();
        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);

        TextView tvMessage = v.findViewById(R.id.tv_message);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        tvMessage.setText(message);
        v.findViewById(R.id.btn_confirm).setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Runs after the first layout. GAME_GROUP shows the pin bar when message_pin is non-empty, a
     * settings button, a "Group" title and a toast when status is -1. GM shows the user and game
     * info panel, an info button, and listens for nickname changes. Any other mode keeps only the
     * default title.
     */
    private void setDefault() {
        tvNameGame.setText("Chat game");
        btnRemovePin.setVisibility(View.VISIBLE);
        if (modeChat.equals("GAME_GROUP")) {
            if (!conversationModel.message_pin.isEmpty()) {
                tvContentPin.setText(conversationModel.message_pin);
                llMessagePin.setVisibility(View.VISIBLE);
            } else {
                llMessagePin.setVisibility(View.GONE);
            }
            chatAdapter.notifyDataSetChanged();
            btnCall.setVisibility(View.VISIBLE);
            btnCall.setImageResource(R.drawable.ic_setting);
            tvNameGame.setText("Group " + conversationModel.game_name);
            if (conversationModel.status == -1) {
                Toast.makeText(this, getString(R.string.you_was_blocked), Toast.LENGTH_SHORT).show();
            }
        } else if (modeChat.equals("GM")) {
            llConversationInfoAdmin.setVisibility(View.VISIBLE);
            tvUserName.setText(conversationModel.name);
            tvGameNameInfo.setText(conversationModel.game_name);
            btnCall.setImageResource(R.drawable.ic_info);
            initChangeNicknameMqtt();
        }

    }

    /**
     * Renames the header when a nickname change arrives for this conversation; ids are compared
     * without case, and responses without data are ignored.
     */
    private void initChangeNicknameMqtt() {
        MemberMQTT.instance(this).subscribeChangeNicknameListener(nicknameResponse -> {
            if (nicknameResponse.data == null) return;
            if (nicknameResponse.data.conversationID.equalsIgnoreCase(conversationModel.id)) {
                tvUserName.setText(nicknameResponse.data.nickName);
            }
        });
    }

    /**
     * Must run after getData, because every subscription and the first load read conversationModel
     * and userInfo. chatApi is also created here for later API calls.
     */
    private void initChatListener() {
        chatApi = new ChatApi(this);
        chatMQTT = ChatMQTT.instance(this);

        // History pages requested by getAllMessage can also arrive on this subscription. They are
        // applied only while the activity is in the foreground.
        chatMQTT.subscribeMessageListener(messageResponse -> {
            if (isActivityRunning) {
                updateMessage(messageResponse.data);
            }});
        chatMQTT.subscribeNewMessageListener(newMessageModel -> {
            insertNewMessage(newMessageModel);
        });

        // A created schedule shows the pending button and is added to the schedule list when it is
        // open. A deleted one lets the open list decide whether any remain, then the server is
        // asked again, so the button matches the server even when the list is closed.
        chatMQTT.subscribeEditAnDelMessage(response -> {
            if (response.action.equals("created_schedule_message")) {
                showSchedule();
                if (scheduleMessageFragment != null && scheduleMessageFragment.isVisible()) {
                    scheduleMessageFragment.addSchedule(ScheduleMessageModel.mapFromSync(response.data));
                }
            } else if (response.action.equals("deleted_schedule_message")) {
                if (scheduleMessageFragment != null && scheduleMessageFragment.isVisible()) {
                    if (scheduleMessageFragment.checkDeleteSchedule(ScheduleMessageModel.mapFromSync(response.data))) {
                        showSchedule();
                    } else {
                        hideSchedule();
                    }
                }
                checkScheduleMessage();
            }
        });

        // First load: search mode asks for the default page around the hit, and normal mode asks
        // for the first history page at offset 0.
        if (currentModeChat == ModeChat.CHAT_IN_SEARCH) {
            getDataSearch(searchTextResponse.getCreate_time(), searchTextResponse.getConversation_id(), PAGE_DEFAULT);
        } else if (currentModeChat == ModeChat.CHAT_NORMAL) {
            getAllMessage();
        }


        // The listener is kept in a field so onDestroy can remove the same instance; it toggles
        // the offline banner with the connection state.
        MQTTClient.onConnectListener(onConnectMQTTListener = new OnConnectMQTTListener() {
            @Override
            public void onConnect() {
                hideNoInternet();
            }

            @Override
            public void onConnectionLost() {
                showNoInternet();
            }
        });
        chatMQTT.updateRead(conversationModel.id);
        chatMQTT.subscribePinMessageListener();
        chatMQTT.subscribeSentStatusMessage(response -> {
            handleSentMessage(response);
        });

        notificationMQTT = NotificationMQTT.instance(this);
        // In GAME_GROUP, a pin_message for this conversation with type "pin" shows the content and
        // stores it in message_pin so tapping the bar can show it; any other type hides the bar. A
        // loyalty notification shows its data text in a dialog. Parse errors are ignored.
        notificationMQTT.subscribeNotifyListener(notificationModel -> {
            if (notificationModel.type.equals("pin_message")) {
                if (modeChat.equals("GAME_GROUP")) {
                    try {
                        JSONObject jsonObject = new JSONObject(notificationModel.jsonData);
                        JSONObject data = jsonObject.optJSONObject("data");
                        String conversationId = data.optString("conversation_id");
                        String type = data.optString("type");
                        String content = data.optString("content");
                        if (conversationId.equals(conversationModel.id)) {
                            if (type.equals("pin")) {
                                llMessagePin.setVisibility(View.VISIBLE);
                                tvContentPin.setText(content);
                                conversationModel.message_pin = content;
                            } else {
                                llMessagePin.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            } else if (notificationModel.type.equals("loyalty")) {
                try {
                    JSONObject jsonObject = new JSONObject(notificationModel.jsonData);
                    String content = jsonObject.optString("data");

                    DialogUtils.showDialogAccept(this, content, getString(R.string.continue1), () -> {

                    });
                } catch (Exception ignored) {

                }

            }
        });


        // Second edit/delete subscription. Events from this user are skipped because the local
        // call already updated the adapter. deleted_message removes the message, and any other
        // action is passed to checkEditMess.
        chatMQTT.subscribeEditAnDelMessage(response -> {
            SyncMessageModel data = response.data;
            if (data.userId.equals(userInfo.getData().id)) return;
            if (response.action.equals("deleted_message")) {
                checkDelMess(response.data);
            } else {
                checkEditMess(response.data);
            }
        });

    }

    /**
     * Applies a remote edit only when it belongs to this conversation.
     */
    private void checkEditMess(SyncMessageModel syncMessageModel) {
        if (syncMessageModel.conversationId.equals(conversationModel.id)) {
            chatAdapter.updateEditMessage(syncMessageModel.id, syncMessageModel.message);
        }
    }

    /**
     * Removes a remotely deleted message only when it belongs to this conversation.
     */
    private void checkDelMess(SyncMessageModel syncMessageModel) {
        if (syncMessageModel.conversationId.equals(conversationModel.id)) {
            chatAdapter.deleteMess(syncMessageModel.id);
        }
    }

    /**
     * Only a "fail" status is shown, as a toast with the server's message; other statuses are
     * ignored.
     */
    private void handleSentMessage(MessageSentStatusResponse response) {
        if (response.status.equals("fail")) {
            Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the offline banner and also closes the keyboard.
     */
    private void showNoInternet() {
        tvNoInternet.setVisibility(View.VISIBLE);
        Utils.hideKeyboard(this);
    }

    private void hideNoInternet() {
        tvNoInternet.setVisibility(View.INVISIBLE);
    }

    /**
     * A conversation with an empty id adopts the id of the first new message whose app_id_chat
     * matches. From then on, messages with that id count as this conversation and everything else
     * goes to the other-conversation banner.
     */
    private void insertNewMessage(NewMessageModel newMessageModel) {
        if (conversationModel.id.isEmpty()) {
            if (newMessageModel.conversation.app_id_chat.equals(conversationModel.app_id_chat)) {
                conversationModel.id = newMessageModel.conversation_id;
            }
        }
        if (conversationModel.id.equals(newMessageModel.conversation_id)) {
            // In normal mode, a message from a GM-flagged sender (is_gm not 0) arriving while the
            // list can scroll further down shows a popup instead of moving the view. Otherwise the
            // list jumps to the end, and 500 ms later a large smooth scroll settles at the very
            // bottom after layout.
            if (currentModeChat == ModeChat.CHAT_NORMAL) {
                MessageModel messageModel = new MessageModel();
                messageModel.is_gm = newMessageModel.is_gm;
                messageModel.message = newMessageModel.message;
                messageModel.conversation_id = newMessageModel.conversation_id;
                messageModel.type = newMessageModel.type;
                messageModel.avatar = newMessageModel.avatar;
                messageModel.thumb = newMessageModel.thumb;
                messageModel.create_time = newMessageModel.create_time;
                messageModel.id = newMessageModel.id;
                messageModel.user_id = newMessageModel.user_id;

                chatAdapter.insertNewMessage(messageModel);

                if (reChat.canScrollVertically(1) && newMessageModel.is_gm != 0) {
                    showPopupNewMessage(newMessageModel.message);
                } else {
                    linearLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> reChat.smoothScrollBy(0, 100000), 500);
                }
            } else if (currentModeChat == ModeChat.CHAT_IN_SEARCH) {
                // In search mode, a pending send made in search, or a message that would not get a
                // popup, leaves search through clearSearch, which reloads the latest history.
                if (isModeSearchSendMessage) {
                    clearSearch();
                    isModeSearchSendMessage = false;
                } else if (reChat.canScrollVertically(1) &&
                        newMessageModel.is_gm != 0) {
                    showPopupNewMessage(newMessageModel.message);
                } else {
                    clearSearch();
                }
            }

            // Marks the conversation read after each message handled for it.
            chatMQTT.updateRead(conversationModel.id);

        } else {
            popupNewMessageDiff(newMessageModel);
        }

        // App không focus
        if (Utils.isPause) {
            MyFirebaseMessagingService.generateNotification(this, newMessageModel.conversation.game_name, getString(R.string.new_message_diff, newMessageModel.conversation.total_unread), null, "");
        }
    }

    /**
     * Shows the other-conversation banner with that conversation's name and unread count, then
     * fades it after 2 s. It must run on a thread with a Looper, or requireNonNull throws.
     */
    private void popupNewMessageDiff(NewMessageModel newMessageModel) {
        llNewMessageDiff.setVisibility(View.VISIBLE);
        tvGameDiff.setText(newMessageModel.conversation.name);
        tvCountNewMessageDiff.setText(getString(R.string.new_message_diff, newMessageModel.conversation.total_unread));
        new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(() -> animationFadeView(llNewMessageDiff), 2000);
    }


    /**
     * Prepends a history page after reversing it. Exactly size items (30) means this was the first
     * page, so the list goes to the bottom. Otherwise the view stays near the old top, then moves
     * by heightChat; with 30 then 60 items, only the second page takes the heightChat scroll.
     */
    private void updateMessage(List<MessageModel> data) {
        Log.e(TAG, "updateMessage: data size" + data.size());
        if (data.size() == 0) return;
        Collections.reverse(data);
        messageModelList.addAll(0, data);
        chatAdapter.setData(messageModelList);
        linearLayoutManager.scrollToPosition(data.size() - 1);
        if (chatAdapter.getItemCount() != size) {
            reChat.scrollBy(0, heightChat);
        } else {
            scrollToBottom(reChat);
        }
    }

    /**
     * Loads the next page of normal history on a worker thread. "from" is captured before
     * indexMessage moves so the callback can still tell whether this was the first page.
     * indexMessage advances by size on the calling thread before the request is issued, whatever
     * the result, so each call claims its own page. With size 30, the first call asks 0..30 and
     * the second 30..60.
     */
    private void getAllMessage() {
        int from = indexMessage;
        indexMessage += size;
        // The request runs on a worker thread, and the list and adapter are touched only inside
        // runOnUiThread.
        new Thread(() -> {
            chatMQTT.getListMessage(conversationModel.id, from, from + size, list -> {
                Collections.reverse(list);
                runOnUiThread(() -> {
                    messageModelList.addAll(0, list);
                    chatAdapter.setData(messageModelList);
                    // The first page lands at the bottom. Later pages scroll to the last prepended
                    // item, so the view stays at the join instead of jumping to the new top.
                    if (from == 0) {
                        scrollToBottom(reChat);
                    } else {
                        linearLayoutManager.scrollToPosition(list.size() - 1);
                    }
                });
            });
        }).start();
    }

    /**
     * Needs extras. Without them, conversationModel and userInfo stay null and the calls in
     * onCreate that read them throw.
     */
    private void getData() {

        if (getIntent() != null && getIntent().getExtras() != null) {
            conversationModel = (ConversationModel) getIntent().getExtras().getSerializable(ListChatGmFragment.CONVERSATION_MODEL);
            // Later code mutates the object returned by clone, namely its id, message_pin and
            // chat_notification.
            conversationModel = ConversationModel.clone(conversationModel);
            searchTextResponse = (SearchTextResponse) getIntent().getExtras().getSerializable(SEARCH_MODEL);
            if (searchTextResponse != null) {
                currentModeChat = ModeChat.CHAT_IN_SEARCH;
            }
            modeChat = getIntent().getExtras().getString(MODE_CHAT_NAME_ADMIN, "GM");
            userInfo = PrefUtils.getObject(this, "USER_INFO", UserInfo.class);
        }
    }

    private void initListenerView() {
        btnFile.setOnClickListener(v -> {
            // Goes through the dispatcher so storage permissions are requested before the gallery
            // chooser opens.
            ChatAdminActivityPermissionsDispatcher.openGalleryWithPermissionCheck(this);
        });

        // Sends the raw input text; only the long-press path trims. In search mode the flag makes
        // the next new message leave search.
        btnSend.setOnClickListener(v -> {
            if (currentModeChat == ModeChat.CHAT_IN_SEARCH) {
                isModeSearchSendMessage = true;
            }
            sendMessage(edMessage.getText().toString(), "text");
        });
        // Long-pressing send in GAME_GROUP opens the schedule picker for the trimmed text, and
        // returning true keeps the press from also sending it. Elsewhere it is a normal click.
        btnSend.setOnLongClickListener(v -> {
            if (modeChat.equals("GAME_GROUP")) {
                openPendingPickerTime(edMessage.getText().toString().trim(), "text");
                return true;
            }
            return false;
        });

        btnBack.setOnClickListener(v -> onBackPressed());

        // GAME_GROUP (ignoring case) opens chat settings; every other mode opens the user info
        // panel.
        btnCall.setOnClickListener(v -> {
            if (modeChat.equalsIgnoreCase("GAME_GROUP")) {
                openChatSetting();
            } else {
                openInfoUser();
            }
        });

        // In normal mode, it jumps to the second-to-last item and then smooth-scrolls one step to
        // the last, so the animation stays short on long lists.
        llNewMessage.setOnClickListener(v -> {
            if (currentModeChat == ModeChat.CHAT_IN_SEARCH) {
                clearSearch();
            } else if (currentModeChat == ModeChat.CHAT_NORMAL) {
                linearLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 2);
                linearLayoutManager.smoothScrollToPosition(reChat, null, chatAdapter.getItemCount() - 1);
            }
        });

        // Removing the pin goes through the same pin call with an empty message id. The bar itself
        // changes when the pin notification arrives.
        btnRemovePin.setOnClickListener(view -> {
            MessageModel messageModel = new MessageModel();
            messageModel.conversation_id = conversationModel.id;
            messageModel.id = "";
            pinMessage(messageModel);
        });

        llMessagePin.setOnClickListener(view -> showPinMessage(conversationModel.message_pin));

//        INIT SEARCH
        imvToolSearch.setOnClickListener(v -> {
            searchContainer.setVisibility(View.VISIBLE);
            imvToolSearch.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);
            searchText.requestFocus();
            showKeyboard(searchText);
        });

        searchCancel.setOnClickListener(v -> {
            searchContainer.setVisibility(View.GONE);
            imvToolSearch.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);
            hideKeyboardFrom(this,searchText);
        });
        imSearch.setOnClickListener(v -> {
            searchText();
        });
        // Only the keyboard's search action submits and is consumed; other actions pass through.
        searchText.setOnEditorActionListener((textView, actionId, keyEvent)-> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchText();
                return true;
            }
            return false;
        });

        // In search mode the arrow leaves search, reloading the latest history; otherwise it
        // scrolls to the bottom.
        btnDownArrow.setOnClickListener(view -> {
            btnDownArrow.setVisibility(View.INVISIBLE);
            if (currentModeChat == ModeChat.CHAT_IN_SEARCH) {
                clearSearch();
            } else {
                scrollToBottom(reChat);
            }
        });

    }

    /**
     * Closes the first visible fragment in order: edit member, then schedule, then user info. Only
     * when none is visible does it finish, returning chat_notification to the caller. The keyboard
     * is hidden in every case.
     */
    @Override
    public void onBackPressed() {
        if (editInfoMemberFragment != null && editInfoMemberFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().remove(editInfoMemberFragment).commit();
        } else if (scheduleMessageFragment != null && scheduleMessageFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().remove(scheduleMessageFragment).commit();
        } else if (infoUserGameFragment != null && infoUserGameFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().remove(infoUserGameFragment).commit();
        }else if (scheduleMessageFragment != null && scheduleMessageFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().remove(scheduleMessageFragment).commit();
        } else if (infoUserGameFragment != null && infoUserGameFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().remove(infoUserGameFragment).commit();
        }else {
            Intent intent = new Intent();
            intent.putExtra("chat_notification", conversationModel.chat_notification);
            setResult(RESULT_OK, intent);
            finish();
        }
        hideKeyboard(this);

    }

    /**
     * With no focused view, a new detached View supplies the window token to pass to the input
     * manager.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs only after the dispatcher has the storage permissions. Image and video open ACTION_PICK
     * with a MIME filter and their request code, and the pick returns to onActivityResult.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openGallery() {
        final CharSequence[] options = {getString(R.string.image), getString(R.string.video), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatAdminActivity.this);
        builder.setTitle(getString(R.string.selectMedia));
        builder.setItems(options, (dialog, item) -> {
            if (options[item].equals(getString(R.string.image))) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, IMAGE_REQUEST);
            } else if (options[item].equals(getString(R.string.video))) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                startActivityForResult(intent, VIDEO_REQUEST);
            } else if (options[item].equals(getString(R.string.cancel))) {
                dialog.dismiss();
            }
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Texts longer than 3000 characters are refused before anything is sent. In edit mode, a
     * text replaces the selected message through the edit API and is never sent as new. Media in
     * GAME_GROUP asks whether to send now or schedule. Text, and everything outside GAME_GROUP, is
     * sent at once.
     */
    private void sendMessage(String text, String type) {
        if (text.length() > 3000) {
            Toast.makeText(this, getString(R.string.error_lenght_message), Toast.LENGTH_SHORT).show();
            return;
        }
        // Edit mode applies only to text, so a photo or video upload finishing during an edit
        // still goes through the normal send path.
        if (isEditMessage && type.equals("text")) {
            chatApi.editMessage(messageModelSelected.id, text, new DataCallback<DevServiceBaseResponse>() {
                @Override
                public void onSuccess(DevServiceBaseResponse data) {
                    Toast.makeText(ChatAdminActivity.this, getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                    updateEditMessage(text);
                }

                @Override
                public void onFail(String message) {
                    Toast.makeText(ChatAdminActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (type.equals("text") || !modeChat.equals("GAME_GROUP")) {
            sendMessageNow(text, type);
        } else {
            showPopupScheduleMedia(text, type);
        }
    }

    /**
     * For media in GAME_GROUP: the positive button sends now, and the negative button opens the
     * date and time pickers. Dismissing the dialog sends nothing.
     */
    private void showPopupScheduleMedia(String text, String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Bạn có muốn gửi ngay?");
        builder.setPositiveButton("Gửi ngay", (dialogInterface, i) -> {
            sendMessageNow(text, type);
        });
        builder.setNegativeButton("Hẹn giờ", (dialogInterface, i) -> {
            openPendingPickerTime(text, type);
        });
        builder.show();
    }

    /**
     * Publishes over MQTT with empty callbacks; failures the user sees come from the sent-status
     * subscription handled by handleSentMessage.
     */
    private void sendMessageNow(String text, String type) {
        chatMQTT.sendMessage(conversationModel.id, conversationModel.app_id_chat, text, modeChat, type, new OnMqttPushMessageListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onNotConnect() {

            }
        });
        // The input is cleared right after publishing, whatever the outcome.
        edMessage.setText("");
        // In normal mode, if more than three items lie below the last visible one, the list jumps
        // to the end first. For example, 50 items with the last visible at 40 gives 49 - 40 = 9,
        // which is more than 3. Then a large scrollBy reaches the bottom.
        if (currentModeChat == ModeChat.CHAT_NORMAL) {
            int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            if (chatAdapter.getItemCount() - 1 - lastVisibleItemPosition > 3) {
                linearLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
            }
            reChat.scrollBy(0, 100000);
        }
    }

    /**
     * Leaves edit mode before updating the adapter entry for messageModelSelected with the new
     * text.
     */
    private void updateEditMessage(String text) {
        disableEditText();
        chatAdapter.updateEditMessage(messageModelSelected, text);
    }

    /**
     * Shows the new-message popup and fades it after 2 s. It needs a Looper on the calling thread,
     * like popupNewMessageDiff.
     */
    private void showPopupNewMessage(String message) {
        llNewMessage.setVisibility(View.VISIBLE);
        tvNewMessage.setText(message);
        new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(() -> animationFadeView(llNewMessage), 2000);
    }

    /**
     * Fades alpha from 1 to 0 over 500 ms. On end the view becomes INVISIBLE with alpha restored
     * to 1, so the next time it is shown it is fully opaque.
     */
    private void animationFadeView(View view) {
        ValueAnimator fadeAnim = ValueAnimator.ofFloat(1, 0);
        fadeAnim.setDuration(500);
        fadeAnim.addUpdateListener(valueAnimator -> {
            float progress = (float) valueAnimator.getAnimatedValue();
            view.setAlpha(progress);
        });
        fadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fadeAnim.start();
    }

    /**
     * The adapter receives messageModelList itself. The current user id is set only in GAME_GROUP
     * or for admins, and the long-press menu and media taps are routed here.
     */
    private void buildReChat() {
        chatAdapter = new ChatAdapter(messageModelList, modeChat);
        if (modeChat.equals("GAME_GROUP") || Utils.isAdmin) {
            chatAdapter.setUserId(userInfo.getData().getId());
        }
        chatAdapter.setOnMessageListener(new ChatAdapter.OnMessageListener() {
            @Override
            public void onLongPress(MessageModel messageModel) {
                showOptionMessage(messageModel);
            }

            @Override
            public void onMessageClick(MessageModel messageModel, ImageView imageView) {
                // Photo and video taps open a preview. For other taps, a null image view means a
                // tap outside media, which only closes the keyboard.
                if (messageModel.type.equals("photo") || messageModel.type.equals("video")) {
                    goToPreview(messageModel, imageView);
                } else if (imageView == null) {
                    Utils.hideKeyboard(ChatAdminActivity.this);
                }
            }
        });
        linearLayoutManager = new RecyclerViewManager(this, RecyclerView.VERTICAL, false);
        reChat.setLayoutManager(linearLayoutManager);
        reChat.setAdapter(chatAdapter);
        reChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Reaching the top loads older messages: a search page when loadMorePre is 1, or
                // the next history page in normal mode. If no item is fully visible (-1), the
                // first partially visible item counts as the top only when it is item 0 and its
                // visible rect starts at 0.
                int firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstVisibleItem == 0) {
                    if (currentModeChat == ModeChat.CHAT_IN_SEARCH && loadMorePre == 1) {
                        getDataSearch(searchTextResponse.getCreate_time(), searchTextResponse.getConversation_id(), PAGE_PRE);
                    } else if (currentModeChat == ModeChat.CHAT_NORMAL) {
                        getAllMessage();
                    }
                } else if (firstVisibleItem == -1) {

                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                    if (firstVisibleItem == 0) {
                        View firstVisibleItemView = linearLayoutManager.findViewByPosition(firstVisibleItem);

                        Rect rect = new Rect();
                        firstVisibleItemView.getLocalVisibleRect(rect);
                        if (rect.top == 0) {
                            if (currentModeChat == ModeChat.CHAT_NORMAL) {
                                getAllMessage();
                            }
                        }
                    }
                } else if (firstVisibleItem != -1) {
                    popupTime(firstVisibleItem);
                }


                // The check runs before this event's dy is added, so the arrow appears on the
                // event after the upward total passes the list height. For example, with a height
                // of 1000 and scrolls of -600 and -500, the total reaches -1100 and the arrow
                // shows on the next event.
                if (scrolledDistance < -reChat.getHeight()) {
                    showFab(btnDownArrow);
                    scrolledDistance = 0;
                }

                if (dy < 0) {
                    scrolledDistance += dy;
                }

                // When the last item is fully visible, the arrow is hidden, and in search mode,
                // when newer pages remain, the next newer page is requested.
                if (((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastCompletelyVisibleItemPosition() == Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() - 1) {
                    if (((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPosition() == Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() - 1) {
                        hideFab(btnDownArrow);
                    }
                    if (currentModeChat == ModeChat.CHAT_IN_SEARCH && loadMoreNext == 1) {
                        getDataSearch(searchTextResponse.getCreate_time(), searchTextResponse.getConversation_id(), PAGE_NEXT);
                    }
                }

            }
        });
    }

    /**
     * The arrow stays while newer search pages remain. Otherwise it slides down by its own height
     * and becomes INVISIBLE only if the slide was not cancelled, so a showFab that interrupts it
     * keeps the arrow visible.
     */
    private void hideFab(View fab) {
        if (loadMoreNext == 1) return;

        fab.animate().cancel();
        fab.animate().translationY(fab.getHeight()).
                setInterpolator(INTERPOLATOR).
                setDuration(200L).
                setListener(new AnimatorListenerAdapter() {
                    private boolean isCanceled;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        isCanceled = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isCanceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!isCanceled) {
                            fab.setVisibility(View.INVISIBLE);

                        }
                    }
                });
    }

    /**
     * Cancels any running slide, makes the arrow visible at the start and slides it back to its
     * resting place.
     */
    private void showFab(View fab) {
        fab.animate().cancel();
        fab.animate().translationY(0).
                setInterpolator(INTERPOLATOR).
                setDuration(200L).
                setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        fab.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
    }

    /**
     * Shows the top item's date. Each call sets the flag, clears it after 1.5 s and checks for
     * hiding at 2 s. With calls at 0 and 1.8 s, the first clear runs at 1.5 s, the second call
     * sets the flag again, the 2.0 s check skips hiding, and the 3.8 s check hides the label.
     */
    private void popupTime(int position) {
        isRequestShowTime = true;
        tvTime.setVisibility(View.VISIBLE);
        tvTime.setText(chatAdapter.convertLongToDateTime(chatAdapter.getList().get(position).create_time));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            isRequestShowTime = false;
        }, 1500);


        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (tvTime.getVisibility() == View.VISIBLE && !isRequestShowTime) {
                isRequestShowTime = false;
                tvTime.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Puts the text on the clipboard as plain text labelled "message" and confirms with a toast.
     */
    private void copyMessage(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("message", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.copyed), Toast.LENGTH_SHORT).show();
    }

    /**
     * The image view must be non-null: its transition name drives the shared-element animation
     * into the video or image preview, and the message travels as the "message" extra.
     */
    private void goToPreview(MessageModel model, ImageView imageView) {
        if (model.type.equals("video")) {
            Bundle options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, imageView, imageView.getTransitionName())
                    .toBundle();
            Intent intent = new Intent(this, PreviewVideoActivity.class);
            intent.putExtra("message", model);
            startActivity(intent, options);
        } else {
            Bundle options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, imageView, imageView.getTransitionName())
                    .toBundle();
            Intent intent = new Intent(this, PreviewImageActivity.class);
            intent.putExtra("message", model);
            startActivity(intent, options);
        }

    }

    /**
     * Empty text only shows a toast. Otherwise a date picker opens, then a 24-hour time picker,
     * both starting at now. Calendar.set keeps the current seconds and milliseconds, and dividing
     * by 1000 gives Unix seconds for scheduleMessage.
     */
    private void openPendingPickerTime(String text, String type) {
        if (text.isEmpty()) {
            Toast.makeText(this, "Vui lòng nhập tin nhắn hợp lệ", Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar myCalendar = Calendar.getInstance();
        new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            new TimePickerDialog(this, (timePicker, hourOfDay, minute) -> {
                myCalendar.set(year, month, dayOfMonth, hourOfDay, minute);

                scheduleMessage(text, myCalendar.getTimeInMillis() / 1000, type);

            }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Logs an analytics event with no parameters, then schedules through the API with the user's
     * access token. Success shows the pending button and clears the input; failure shows the
     * server message.
     */
    private void scheduleMessage(String message, long time, String type) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("schedule_message", bundle);
        String accessToken = PrefUtils.getString(this, "ACCESS_TOKEN");
        chatApi.scheduleMessage(conversationModel.id, userInfo.getData().id, message, type, time, accessToken, new DataCallback<DevServiceBaseResponse>() {
            @Override
            public void onSuccess(DevServiceBaseResponse data) {
                showSchedule();
                edMessage.setText("");
            }

            @Override
            public void onFail(String message) {
                Toast.makeText(ChatAdminActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSchedule() {
        btnPendingMessage.setVisibility(View.VISIBLE);
    }

    private void hideSchedule() {
        btnPendingMessage.setVisibility(View.INVISIBLE);
    }

    /**
     * The sheet is shown before items are hidden. Non-text messages lose pin, copy and edit, and
     * pin is only offered in GAME_GROUP. For someone else's message, edit and delete are hidden,
     * and for non-text only cancel would remain, so the sheet is dismissed at once.
     */
    private void showOptionMessage(MessageModel messageModel) {
        messageModelSelected = messageModel;
        View view = getLayoutInflater().inflate(R.layout.menu_bottom_message, null);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        TextView tvPin = view.findViewById(R.id.tv_pin);
        TextView tvCopy = view.findViewById(R.id.tv_copy);
        View tvEdit = view.findViewById(R.id.tv_edit);
        View tvDelete = view.findViewById(R.id.tv_delete);

        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        tvEdit.setOnClickListener(v -> {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("edit_message", bundle);

            enableEditText(messageModel);
            bottomSheetDialog.dismiss();
        });

        tvDelete.setOnClickListener(v -> {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("delete_message", bundle);

            showConfirmDelete(messageModel);
            bottomSheetDialog.dismiss();
        });

        tvPin.setOnClickListener(v -> {
            pinMessage(messageModel);
            bottomSheetDialog.dismiss();
        });

        tvCopy.setOnClickListener(v -> {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("copy_message", bundle);

            Utils.copyText(this, messageModel.message);
            Toast.makeText(this, getString(R.string.copyed), Toast.LENGTH_SHORT).show();
            bottomSheetDialog.dismiss();
        });


        tvCancel.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();

        if (!messageModel.type.equals("text")) {
            tvPin.setVisibility(View.GONE);
            tvCopy.setVisibility(View.GONE);
            tvEdit.setVisibility(View.GONE);
        }
        if (!modeChat.equals("GAME_GROUP")) {
            tvPin.setVisibility(View.GONE);
        }
        if (!userInfo.getData().id.equals(messageModel.user_id + "")) {
            tvEdit.setVisibility(View.GONE);
            tvDelete.setVisibility(View.GONE);
            if (!messageModel.type.equals("text")) {
                bottomSheetDialog.dismiss();
            }
        }
    }

    /**
     * After confirmation the message is deleted on the server and removed locally only on success.
     * A failure with an empty message shows a generic server-connection error.
     */
    private void showConfirmDelete(MessageModel messageModel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.ask_delete_mess));
        alert.setPositiveButton(getString(R.string.delete), (dialog, which) -> {
            chatApi.deleteMessage(messageModel.id, new DataCallback<DevServiceBaseResponse>() {
                @Override
                public void onSuccess(DevServiceBaseResponse data) {
                    chatAdapter.deleteMess(messageModel.id);
                    Toast.makeText(ChatAdminActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail(String message) {
                    if (message.isEmpty()) {
                        Toast.makeText(ChatAdminActivity.this, getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChatAdminActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
        alert.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        });

        alert.show();
    }


    /**
     * Publishes the pin over MQTT with empty callbacks; the pin bar updates only through the
     * pin_message notification handler.
     */
    private void pinMessage(MessageModel messageModel) {
        chatMQTT.pinMessage(conversationModel.id, messageModel.id, new OnMqttPushMessageListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onNotConnect() {

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked URI is resolved before the request code is checked, for every OK result. Code
        // 999 from chat settings updates chat_notification only for admins, and onBackPressed
        // returns it to the caller.
        if (resultCode == Activity.RESULT_OK) {
            String path = decodePath(data.getData());
            if (requestCode == IMAGE_REQUEST) {
                uploadImage(path);
            } else if (requestCode == VIDEO_REQUEST) {
                uploadVideo(path);
            } else if (requestCode == 999 && Utils.isAdmin && data != null && data.getExtras() != null) {
                conversationModel.chat_notification = data.getExtras().getInt("chat_notification", 0);
            }
        }
    }

    /**
     * Uploads on a worker thread and switches to the UI thread to dismiss the dialog. On success
     * the first URL in "data" goes through sendMessage as a photo, so GAME_GROUP still asks
     * whether to send now or schedule.
     */
    private void uploadImage(final String path) {
        progressDialog.show();
        new Thread(() -> {
            JSONObject result = ServerConnector.uploadImageChat(this, path);
            String status = result.optString("status", "");
            runOnUiThread(() -> {
                progressDialog.dismiss();
                if (status.equals("success")) {
                    try {
                        sendMessage(result.getJSONArray("data").getString(0), "photo");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_upload), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Refused before upload when Utils.getSizeFile reports more than 30. Otherwise "url" is sent
     * as a video on success, a "fail" status shows the server message, and any other status only
     * closes the dialog.
     */
    void uploadVideo(final String path) {
        if (Utils.getSizeFile(path) > 30) {
            Toast.makeText(this, getString(R.string.error_size_video), Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        new Thread(() -> {
            JSONObject result = ServerConnector.uploadVideoChat(this, path);
            runOnUiThread(() -> {
                progressDialog.dismiss();
                try {
                    if (result.getString("status").equals("success")) {
                        sendMessage(result.getString("url"), "video");
                    } else if (result.getString("status").equals("fail")) {
                        Toast.makeText(this, result.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }).start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the connection listener and drops the latest notification, new-message, history
        // and sent-status subscriptions made in initChatListener.
        MQTTClient.onDisListenerConnect(onConnectMQTTListener);
        notificationMQTT.unsubscribeNotifyLatest();
        chatMQTT.unsubscribeNewMessageLatestListener();
        chatMQTT.unsubscribeMessageListenerLatest();
        chatMQTT.unsubscribeSentLatest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which calls openGallery when the permissions were
        // granted.
        ChatAdminActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Looks up the file path in the MediaStore data column. A null URI, a null cursor or any
     * exception leaves the empty string, and the cursor is closed in every case.
     */
    private String decodePath(Uri uri) {
        String res = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            if (uri != null) {
                cursor = getContentResolver().query(uri, proj, null, null, null);
            }

            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(proj[0]);
                res = cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }

        return res;
    }

    /**
     * Clearing Utils.isPause stops insertNewMessage from posting system notifications, and
     * isActivityRunning lets history pages be applied. All of the app's shown notifications are
     * cancelled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.isPause = false;
        isActivityRunning = true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Marks the app paused, so new messages also raise system notifications, and stops applying
     * incoming history pages.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils.isPause = true;
        isActivityRunning = false;
    }

    /**
     * A missing or empty conversationId shows an error dialog instead. The fragment is added over
     * whatever the container holds rather than replacing it, and onBackPressed checks it first.
     */
    public void openEditMemberFragment(MemberInfoModel memberInfoModel) {
        if (memberInfoModel.conversationId == null || memberInfoModel.conversationId.isEmpty()) {
            showDialogCannotEdit();
            return;
        }
        editInfoMemberFragment = new EditInfoMemberFragment();
        editInfoMemberFragment.setMemberInfoModel(memberInfoModel);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.ll_fragment, editInfoMemberFragment, "editInfoMemberFragment")
                .show(editInfoMemberFragment)
                .commit();
    }

    private void showDialogCannotEdit() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_error_edit, null, false);
        b.setView(v);
        Dialog dialog = b.create();
        Utils.transparentDialog(dialog);
        dialog.show();
        v.findViewById(R.id.tv_confirm).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Asks for the soft keyboard without forcing it, for the freshly focused search field.
     */
    private void showKeyboard(View v) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Loads one page of messages around a search hit. PAGE_DEFAULT always starts at offset 0.
     * PAGE_PRE and PAGE_NEXT first move their own offset forward by LIMIT and keep the new value.
     * From the starting values, the first older page asks from -15 + 20 = 5 and the first newer
     * page from -16 + 20 = 4. One page is asked for at a time: calls before it answers do nothing.
     */
    private void getDataSearch(Long create_time, String conversationID, int type) {
        if (isLoadingSearch) return;
        isLoadingSearch = true;
        int from = 0;

        if (type == PAGE_PRE) {
            from = fromPre + LIMIT;
            fromPre = from;
        } else if (type == PAGE_NEXT) {
            from = fromNext + LIMIT;
            fromNext = from;
        }

        // A new service client is created for each page request.
        API devServiceApi = RetrofitClient.createDevService(API.class);
        devServiceApi.getMessageSearch(create_time, conversationID, type, from, LIMIT).enqueue(new Callback<DevServiceBaseResponse<MessageSearchResponse>>() {
            @Override
            public void onResponse(Call<DevServiceBaseResponse<MessageSearchResponse>> call, Response<DevServiceBaseResponse<MessageSearchResponse>> response) {
                // The in-flight flag is cleared first in both callbacks, so another page can be
                // requested after any reply or failure.
                isLoadingSearch = false;
                if (response.code() == 200 && response.body() != null) {
                    if (response.body().getStatus().equals("success")) {

                        MessageSearchResponse data = response.body().getData();

                        loadMoreNext = data.getNext();
                        loadMorePre = data.getPre();

                        List<MessageModel> list_message = data.getList_message();
                        if (list_message.size() > 0) {
                            Collections.reverse(list_message);
                            Log.e(TAG, "onResponse: " + "type" + type + " from next" + fromNext + " from pre " + fromPre);
                            switch (type) {
                                // The default page is appended, position 5 is brought into view,
                                // the hit is highlighted by id, and the down arrow is shown.
                                case PAGE_DEFAULT:
                                    chatAdapter.addData(list_message);
                                    reChat.smoothScrollToPosition(5);
                                    chatAdapter.animationMessage(searchTextResponse.getId());
                                    btnDownArrow.setVisibility(View.VISIBLE);
                                    break;
                                case PAGE_NEXT:
                                    chatAdapter.addData(list_message);
                                    // The offset already moved by LIMIT, so a short page pulls it
                                    // back by the shortfall. From 4 with 12 returned, 4 + (12 -
                                    // 20) = -4, and the next request starts at -4 + 20 = 16, which
                                    // is 4 + 12.
                                    fromNext = fromNext + (list_message.size() - LIMIT);
                                    break;
                                case PAGE_PRE:
                                    // Older messages go in front of the current list, and fromPre
                                    // gets the same shortfall correction.
                                    chatAdapter.addDataPre(list_message);
                                    fromPre = fromPre + (list_message.size() - LIMIT);
                                    break;
                            }
                        } else {
                            // An empty page rolls the offset back, so the next scroll asks the
                            // same range again.
                            resetIndexFromAPI(type);
                        }
                    }
                } else {
                    resetIndexFromAPI(type);

                }
            }

            @Override
            public void onFailure(Call<DevServiceBaseResponse<MessageSearchResponse>> call, Throwable t) {
                isLoadingSearch = false;
                t.printStackTrace();
                resetIndexFromAPI(type);
            }
        });
    }

    /**
     * Undoes the LIMIT step that getDataSearch made for older or newer pages; the default page has
     * no stored offset to undo.
     */
    private void resetIndexFromAPI(int type) {
        if (type == PAGE_PRE) {
            fromPre = fromPre - LIMIT;
        } else if (type == PAGE_NEXT) {
            fromNext = fromNext - LIMIT;
        }
    }

    /**
     * Returns to normal mode: it drops the hit, clears the adapter, restores the start offsets and
     * flags, and reloads history from offset 0, which lands at the bottom.
     */
    private void clearSearch() {
        searchTextResponse = null;
        currentModeChat = ModeChat.CHAT_NORMAL;
        chatAdapter.clearData();
        fromNext = -16;
        fromPre = -15;
        loadMoreNext = 0;
        loadMorePre = 0;
        indexMessage = 0;
        getAllMessage();
    }

    /**
     * First places the last item at the top. After layout, it shifts by the list height minus the
     * item height so the item's bottom meets the list's bottom; for example, a 1600 px list and a
     * 200 px item give an offset of 1400. If the item has no view yet, the first step stands.
     */
    private void scrollToBottom(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int position = Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() - 1;
        layoutManager.scrollToPositionWithOffset(position, 0);
        recyclerView.post(() -> {
            View target = layoutManager.findViewByPosition(position);
            if (target != null) {
                int yOffset = recyclerView.getMeasuredHeight() - target.getMeasuredHeight();
                layoutManager.scrollToPositionWithOffset(position, yOffset);
            }
        });
    }
}

/*
 * Shows one chat conversation over MQTT, in "GM" mode or "GAME_GROUP" mode, as the launching
 * intent chooses. onCreate reads the conversation and mode in getData, then builds the list and
 * adapter, wires the buttons and subscribes to ChatMQTT and NotificationMQTT; most later methods
 * read the conversationModel and modeChat that getData sets, so getData has to run first. Older
 * messages come in page by page through getAllMessage into updateMessage, which prepends them to
 * messageModelList, the list shared with ChatAdapter; live messages come in through
 * insertNewMessage. Typed text and media URLs returned by uploads go out through sendMessage, and
 * onDestroy removes the connection listener and several MQTT subscriptions.
 */
package com.tormerex.sohacare2020.screen.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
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
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.model.UserInfo;
import com.tormerex.sohacare2020.mqtt.MQTTClient;
import com.tormerex.sohacare2020.mqtt.OnConnectMQTTListener;
import com.tormerex.sohacare2020.mqtt.OnMqttPushMessageListener;
import com.tormerex.sohacare2020.mqtt.OnReceiveMqttPushMessageListener;
import com.tormerex.sohacare2020.mqtt.chat.ChatMQTT;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.SyncMessageModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageSentStatusResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.message.NewMessageModel;
import com.tormerex.sohacare2020.mqtt.member.model.MemberInfoModel;
import com.tormerex.sohacare2020.mqtt.notification.NotificationMQTT;
import com.tormerex.sohacare2020.screen.chatgm.EditInfoMemberFragment;
import com.tormerex.sohacare2020.screen.reportbug.ListChatGmFragment;
import com.tormerex.sohacare2020.service.ServerConnector;
import com.tormerex.sohacare2020.service.fcm.MyFirebaseMessagingService;
import com.tormerex.sohacare2020.utils.DialogUtils;
import com.tormerex.sohacare2020.utils.PrefUtils;
import com.tormerex.sohacare2020.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Makes PermissionsDispatcher generate ChatUserActivityPermissionsDispatcher; btnFile calls it to
 * reach openGallery, and onRequestPermissionsResult forwards permission results to it.
 */
@RuntimePermissions
public class ChatUserActivity extends AppCompatActivity {
    /**
     * Intent extra key for the chat mode; when the extra is absent, getData falls back to "GM".
     */
    public static final String MODE_CHAT_NAME_USER = "mode_chat_name";

    @BindView(R.id.tv_user_name)
    TextView tvUserName;

    @BindView(R.id.ed_message)
    EditText edMessage;

    @BindView(R.id.root)
    RelativeLayout llRoot;

    @BindView(R.id.btn_send)
    View btnSend;

    @BindView(R.id.btn_file)
    View btnFile;

    @BindView(R.id.img_back)
    View btnBack;

    @BindView(R.id.ll_new_message)
    View llNewMessage;

    /**
     * Request codes for the media pickers that openGallery starts; onActivityResult uses them to
     * choose between uploadImage and uploadVideo.
     */
    private static final int IMAGE_REQUEST = 22;
    private static final int VIDEO_REQUEST = 23;

    private LinearLayoutManager linearLayoutManager;
    /**
     * Created in buildReChat around messageModelList, so later changes to that list reach the
     * adapter through setData.
     */
    ChatAdapter chatAdapter;

    @BindView(R.id.re_chat)
    RecyclerView reChat;

    @BindView(R.id.tv_time)
    TextView tvTime;

    UserInfo userInfo;

    ProgressDialog progressDialog;

    /**
     * Holds loaded history with the oldest row first; each older page is inserted at index 0.
     */
    List<MessageModel> messageModelList = new ArrayList<>();

    /**
     * indexMessage is the offset of the next page to request, and size is both the page length and
     * the count that updateMessage compares against to spot the first page.
     */
    int indexMessage = 0;
    int size = 30;
    private boolean isLoadingPage = false;
    /**
     * Stays zero until the first global layout, so a scroll by heightChat that runs before then
     * moves nothing.
     */
    private int heightChat = 0;

    private OnConnectMQTTListener onConnectMQTTListener;

    @BindView(R.id.tv_error)
    View tvNoInternet;

    @BindView(R.id.ll_conversation_info_admin)
    View llConversationInfoAdmin;

    @BindView(R.id.tv_game_name_info)
    TextView tvGameNameInfo;

    @BindView(R.id.tv_game_name)
    TextView tvNameGame;

    @BindView(R.id.ll_bottom)
    View llBottom;

    @BindView(R.id.ll_fragment)
    FrameLayout llFragment;

    @BindView(R.id.imv_call)
    ImageView btnCall;

    @BindView(R.id.tv_new_message)
    TextView tvNewMessage;

    @BindView(R.id.ll_new_message_diff_game)
    View llNewMessageDiff;

    @BindView(R.id.tv_count_new_message)
    TextView tvCountNewMessageDiff;

    @BindView(R.id.tv_game)
    TextView tvGameDiff;

    @BindView(R.id.ll_message_pinned)
    View llMessagePin;

    @BindView(R.id.tv_content_pin)
    TextView tvContentPin;

    ChatMQTT chatMQTT;

    private NotificationMQTT notificationMQTT;

    private ConversationModel conversationModel;

    /**
     * Default mode; "GAME_GROUP" is the only other value this class tests for.
     */
    String modeChat = "GM";

    /**
     * Set by every popupTime call and cleared 1.5 s later; the delayed hide in popupTime only runs
     * when it is clear.
     */
    private boolean isRequestShowTime;

    private EditInfoMemberFragment editInfoMemberFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user);
        ButterKnife.bind(this);
        // Shared by both upload paths; it cannot be cancelled, so it stays up until the upload
        // callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.setCancelable(false);
        // Must come before buildReChat and initChatListener, which read modeChat, userInfo and
        // conversationModel.id.
        getData();
        buildReChat();
        initListenerView();
        initChatListener();
        btnCall.setOnClickListener(view -> {
            showDialogCallRequest();
        });

        llNewMessage.setOnClickListener(v -> {
            // Jumps to the second-to-last row first, so the smooth scroll that follows only
            // travels one row to the end.
            linearLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 2);
            linearLayoutManager.smoothScrollToPosition(reChat, null, chatAdapter.getItemCount() - 1);
        });

        llRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener inside the callback makes this block run once, on the
                // first layout pass.
                llRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Visible chat height: root height minus the fixed header and input bar (136dp)
                heightChat = (int) (llRoot.getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 136, ChatUserActivity.this.getResources().getDisplayMetrics()));
                // Runs after heightChat is known and applies the mode-specific header, pin bar and
                // input bar.
                setDefault();
            }
        });

        llMessagePin.setOnClickListener(view -> {
            // Shows the current pin text, which the pin_message notification handler may have
            // replaced since the screen opened.
            showPinMessage(conversationModel.message_pin);
        });
    }

    /**
     * Shows the full pinned text in a dialog whose text view scrolls, since the bar in the header
     * only holds a short preview.
     */
    private void showPinMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_pin_message, null, false);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.show();

        // The transparent drawable is replaced at once by the rounded background resource on the
        // next line.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);

        TextView tvMessage = view.findViewById(R.id.tv_message);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        tvMessage.setText(message);
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Opens the dialog in its loading state and calls ServerConnector.callGM on a worker thread
     * with the SOAP access token and the conversation's app_id_chat. The result is posted back to
     * the main thread, which swaps loading for the result text.
     */
    private void showDialogCallRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_call_game, null);
        builder.setView(view);
        Dialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dialog.show();

        View llResult = view.findViewById(R.id.ll_result);
        TextView tvMessage = view.findViewById(R.id.tv_message);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        View llLoading = view.findViewById(R.id.ll_loading);

        Thread thread = new Thread(() -> {
            String data = ServerConnector.callGM(Utils.getSoapAccessToken(this), conversationModel.app_id_chat);
            try {
                JSONObject jsonObject = new JSONObject(data);
                String message;
                // A "success" status shows one message and any other status shows the error text;
                // a missing "status" key throws JSONException and goes to the catch branch
                // instead.
                if (jsonObject.getString("status").equals("success")) {
                    message = getString(R.string.gm_call_agin);
                } else {
                    message = getString(R.string.error_content_call);
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    llLoading.setVisibility(View.INVISIBLE);
                    llResult.setVisibility(View.VISIBLE);
                    tvMessage.setText(message);
                });
            } catch (JSONException e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A reply that cannot be parsed shows a connection hint when offline,
                    // otherwise the parser's message, and then closes the dialog.
                    if (!Utils.isNetworkConnected(this)) {
                        Toast.makeText(this, getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                });
            }
        });
        thread.start();

        // The confirm button only closes the dialog and has no effect on the request running in
        // the background.
        tvConfirm.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * GAME_GROUP: the pin bar shows only when message_pin is non-empty, and the call button is
     * hidden. The input bar is made invisible with its height set to 1 pixel, and a conversation
     * status of -1 shows the blocked toast. GM: the header reads the cskh label followed by the
     * game name.
     */
    private void setDefault() {
        if (modeChat.equals("GAME_GROUP")) {
            if (!conversationModel.message_pin.isEmpty()) {
                tvContentPin.setText(conversationModel.message_pin);
                llMessagePin.setVisibility(View.VISIBLE);
            } else {
                llMessagePin.setVisibility(View.GONE);
            }
            btnCall.setVisibility(View.INVISIBLE);
            tvNameGame.setText(conversationModel.game_name);

            llBottom.setVisibility(View.INVISIBLE);
            llBottom.getLayoutParams().height = 1;

            if (conversationModel.status == -1) {
                Toast.makeText(this, getString(R.string.you_was_blocked), Toast.LENGTH_SHORT).show();
            }

        } else if (modeChat.equals("GM")) {
            tvNameGame.setText(getString(R.string.cskh) + " " + conversationModel.game_name);
        }
    }

    private void initChatListener() {
        // Two paths feed updateMessage: this subscription and the reply callback in getAllMessage.
        chatMQTT = ChatMQTT.instance(this);
        chatMQTT.subscribeMessageListener(messageResponse -> {
            updateMessage(messageResponse.data);
        });

        chatMQTT.subscribeNewMessageListener(message -> {
            insertNewMessage(message);
        });

        // Requests the first page, from 0 to 30, as soon as the listeners are in place.
        getAllMessage();

        onConnectMQTTListener = new OnConnectMQTTListener() {
            @Override
            public void onConnect() {
                hideNoInternet();
            }

            @Override
            public void onConnectionLost() {
                showNoInternet();
            }
        };

        // Paired with MQTTClient.onDisListenerConnect in onDestroy; the no-internet banner follows
        // the connection state.
        MQTTClient.onConnectListener(onConnectMQTTListener);

        // Marks the conversation as read when it opens; insertNewMessage repeats this for each
        // message shown here.
        chatMQTT.updateRead(conversationModel.id);

        chatMQTT.subscribePinMessageListener();
        chatMQTT.subscribeSentStatusMessage(this::handleSentMessage);

        notificationMQTT = NotificationMQTT.instance(this);

        // pin_message is handled only in GAME_GROUP mode and only for this conversation's id. Type
        // "pin" shows the content and stores it in message_pin so a tap on the bar shows the new
        // text; any other type hides the bar.
        notificationMQTT.subscribeNotifyListener(notificationModel -> {
            if (notificationModel.type.equals("pin_message")) {
                if (modeChat.equals("GAME_GROUP")) {
                    try {
                        JSONObject jsonObject = new JSONObject(notificationModel.jsonData);
                        JSONObject data = jsonObject.optJSONObject("data");
                        // If the payload has no "data" object, data is null, the exception is
                        // caught below, and the notification is ignored.
                        String id = data.optString("conversation_id");
                        String type = data.optString("type");
                        String content = data.optString("content");

                        if (id.equals(conversationModel.id)) {
                            if (type.equals("pin")) {
                                llMessagePin.setVisibility(View.VISIBLE);
                                tvContentPin.setText(content);
                                conversationModel.message_pin = content;
                            } else {
                                llMessagePin.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            } else if (notificationModel.type.equals("loyalty")) {
                // A loyalty notification shows its "data" string in a dialog whose accept action
                // does nothing.
                try {
                    JSONObject jsonObject = new JSONObject(notificationModel.jsonData);
                    String data = jsonObject.optString("data");
                    DialogUtils.showDialogAccept(ChatUserActivity.this, data, getString(R.string.continue1), () -> {

                    });
                } catch (Exception e) {

                }
            }
        });

        chatMQTT.subscribeEditAnDelMessage(action -> {
            // Only "deleted_message" removes a row; every other action is treated as an edit.
            if (action.action.equals("deleted_message")) {
                checkDelMess(action.data);
            } else {
                checkEditMess(action.data);
            }
        });
    }

    private void checkEditMess(SyncMessageModel data) {
        // Edit and delete events arrive for every conversation, so those whose conversationId
        // differs from this screen's are dropped.
        if (data.conversationId.equals(conversationModel.id)) {
            chatAdapter.updateEditMessage(data.id, data.message);
        }
    }

    private void checkDelMess(SyncMessageModel data) {
        if (data.conversationId.equals(conversationModel.id)) {
            chatAdapter.deleteMess(data.id);
        }
    }

    private void handleSentMessage(MessageSentStatusResponse response) {
        // Only a "fail" status is reported, using the server's message; any other status is
        // ignored.
        if (response.status.equals("fail")) {
            Toast.makeText(ChatUserActivity.this, response.message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showNoInternet() {
        tvNoInternet.setVisibility(View.VISIBLE);
        // Hides the keyboard while the connection is down, since messages cannot be sent then.
        Utils.hideKeyboard(ChatUserActivity.this);
    }

    private void hideNoInternet() {
        tvNoInternet.setVisibility(View.INVISIBLE);
    }

    private void insertNewMessage(NewMessageModel message) {
        // When the screen was opened with an empty conversation id, the first incoming message for
        // the same app_id_chat supplies the id. Later paging, read updates and sends then use that
        // id.
        if (conversationModel.id.isEmpty() && message.conversation.app_id_chat.equals(conversationModel.app_id_chat)) {
            conversationModel.id = message.conversation_id;
        }

        if (conversationModel.id.equals(message.conversation_id)) {
            // Copies the fields the adapter uses from the incoming NewMessageModel into a
            // MessageModel row.
            MessageModel messageModel = new MessageModel();
            messageModel.is_gm = message.is_gm;
            messageModel.message = message.message;
            messageModel.conversation_id = message.conversation_id;
            messageModel.type = message.type;
            messageModel.avatar = message.avatar;
            messageModel.thumb = message.thumb;
            messageModel.create_time = message.create_time;
            messageModel.id = message.id;
            messageModel.user_id = message.user_id;

            chatAdapter.insertNewMessage(messageModel);

            // If the list can still scroll down, the user is reading older rows, so a message with
            // non-zero is_gm only shows the popup. A message with is_gm 0, or any message when
            // already at the bottom, jumps to the end.
            if (reChat.canScrollVertically(1) && message.is_gm != 0) {
                showPopupNewMessage(message.message);
            } else {
                linearLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // 100000 px is larger than any remaining offset, so this reaches the very
                    // bottom; the 500 ms delay lets the new row lay out first.
                    reChat.smoothScrollBy(0, 100000);
                }, 500);
            }

            chatMQTT.updateRead(conversationModel.id);

        } else {
            // A message for another conversation is not added here; it only shows the banner with
            // that game's name and unread count.
            popupNewMessageDiff(message);
        }

        // Utils.isPause is set by onPause and cleared by onResume. While this screen is paused,
        // every new message posts a system notification, whether or not it belongs to this
        // conversation.
        if (Utils.isPause) {
            MyFirebaseMessagingService.generateNotification(this, message.conversation.game_name, getString(R.string.new_message_diff, message.conversation.total_unread), null, "");
        }
    }

    private void popupNewMessageDiff(NewMessageModel message) {
        llNewMessageDiff.setVisibility(View.VISIBLE);
        tvGameDiff.setText(message.conversation.game_name);
        tvCountNewMessageDiff.setText(getString(R.string.new_message_diff, message.conversation.total_unread));
        // Looper.myLooper() is the calling thread's looper, so this must run on a thread that has
        // one; otherwise requireNonNull throws.
        new Handler(Objects.requireNonNull(Looper.myLooper()))
                .postDelayed(() -> animationFadeView(llNewMessageDiff), 2000);
    }

    private void updateMessage(List<MessageModel> messageModels) {
        // An empty page leaves the list as it is, but indexMessage has already moved past it in
        // getAllMessage.
        if (messageModels.size() == 0) {
            return;
        }

        // The page is reversed so it reads oldest to newest before it goes in front of the rows
        // already loaded. For example, a second page of 30 rows fills positions 0 to 29, and the
        // first page moves to 30 to 59.
        Collections.reverse(messageModels);

        messageModelList.addAll(0, messageModels);
        chatAdapter.setData(messageModelList);

        // Places the last row of the new page, the one just above the earlier top row, in view.
        // For a 30-row page that is position 29.
        linearLayoutManager.scrollToPosition(messageModels.size() - 1);

        // When the item count equals `size`, only the first page is loaded, so the list jumps to
        // the bottom. For example, 30 rows with size 30 scrolls to the bottom. After a later page
        // (for example 60 rows), it only scrolls down one chat height so the user stays near where
        // they were. The scroll is posted so that it follows the list's layout, even its first.
        if (chatAdapter.getItemCount() != size) {
            reChat.post(() -> reChat.scrollBy(0, heightChat));
        } else {
            reChat.post(() -> reChat.scrollBy(0, 100000));
        }

    }

    private void getAllMessage() {
        // One page at a time: calls before its answer do nothing. Its offset is claimed here.
        // The offset advances as soon as the request is issued, not when the reply arrives.
        // Ranges go [0,30), then [30,60), and so on. Every call moves the offset, even one
        // whose reply fails or is empty.
        if (isLoadingPage) return;
        isLoadingPage = true;
        int from = indexMessage;
        indexMessage = indexMessage + size;
        Thread thread = new Thread(() -> {
            // The request covers messages from "from" up to from + size in this conversation.
            chatMQTT.getListMessage(conversationModel.id, from, (from + size), new OnReceiveMqttPushMessageListener() {
                @Override
                public void onResponseSuccess(String result) {
                    // The reply is handled on the main thread, so isLoadingPage and the list
                    // change only there.
                    runOnUiThread(() -> {
                        isLoadingPage = false;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A status other than "success" leaves the list unchanged; a missing
                            // key throws JSONException, which is only printed.
                            if (jsonObject.getString("status").equals("success")) {
                                String data = jsonObject.getString("hits");
                                Type listType = new TypeToken<List<MessageModel>>() {
                                }.getType();
                                List<MessageModel> messageModels = new Gson().fromJson(data, listType);
                                updateMessage(messageModels);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onResponseFailure(String result) {
                    // A failure only clears the flag; the offset stays advanced, so the next call
                    // asks for the page after it.
                    runOnUiThread(() -> isLoadingPage = false);
                }
            });
        });
        thread.start();
    }

    private void getData() {
        // Without extras, conversationModel stays null and userInfo is never loaded, and both are
        // used later without a check.
        if (getIntent() != null && getIntent().getExtras() != null) {
            conversationModel = ConversationModel.clone((ConversationModel) getIntent().getExtras().getSerializable(ListChatGmFragment.CONVERSATION_MODEL));
            modeChat = getIntent().getExtras().getString(MODE_CHAT_NAME_USER, "GM");

            // The stored "USER_INFO" object provides the user id that buildReChat gives to the
            // adapter.
            userInfo = PrefUtils.getObject(this, "USER_INFO", UserInfo.class);
        }
    }

    private void initListenerView() {
        btnFile.setOnClickListener(v -> {
            ChatUserActivityPermissionsDispatcher.openGalleryWithPermissionCheck(ChatUserActivity.this);
        });

        btnSend.setOnClickListener(v -> {
            // Sends the editor text as typed; sendMessage checks only its 3000-character limit.
            String content = edMessage.getText().toString();
            sendMessage(content, "text");
        });

        btnBack.setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // While the member edit fragment is visible, Back removes the fragment and stays here.
        // Otherwise it returns RESULT_OK with an empty intent and finishes. The keyboard is hidden
        // in both cases.
        if (editInfoMemberFragment != null && editInfoMemberFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction()
                    .remove(editInfoMemberFragment)
                    .commit();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }

        hideKeyboard(this);
    }

    /**
     * Uses the focused view's window token, and falls back to a new unattached View when nothing
     * has focus.
     */
    public static void hideKeyboard(Activity context) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = context.getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs through the dispatcher only once both storage permissions are granted. Options are
     * matched by their label text; any choice closes the dialog, and a pick starts ACTION_PICK
     * filtered to images or videos.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openGallery() {
        final CharSequence[] options = {getString(R.string.image), getString(R.string.video), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

    private void sendMessage(String content, String messageType) {
        // Content longer than 3000 characters is refused with a toast and is not sent. For
        // example, 3000 characters pass and 3001 do not.
        if (content.length() > 3000) {
            Toast.makeText(this, getString(R.string.error_lenght_message), Toast.LENGTH_SHORT).show();
            return;
        }

        // Publishes to the conversation id and app_id_chat with the current mode and a type of
        // "text", "photo" or "video". The listener's callbacks do nothing, so the only failure
        // shown here comes from the sent-status subscription in handleSentMessage.
        chatMQTT.sendMessage(conversationModel.id, conversationModel.app_id_chat, content, modeChat, messageType, new OnMqttPushMessageListener() {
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

        // The editor is cleared as soon as the message is published, whatever the outcome.
        edMessage.setText("");

        int lastIndex = linearLayoutManager.findLastVisibleItemPosition();
        // More than three rows below the last visible one means a jump to the end first. For
        // example, with 50 rows and row 40 last visible, 49 - 40 = 9 > 3. The large scrollBy then
        // reaches the bottom edge of the last row.
        if (chatAdapter.getItemCount() - 1 - lastIndex > 3) {
            linearLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
        }

        reChat.scrollBy(0, 100000);
    }

    private void showPopupNewMessage(String message) {
        llNewMessage.setVisibility(View.VISIBLE);
        tvNewMessage.setText(message);

        // The popup text stays for 2 s and then fades out.
        new Handler(Objects.requireNonNull(Looper.myLooper()))
                .postDelayed(() -> animationFadeView(llNewMessage), 2000);
    }

    private void animationFadeView(View view) {
        // Fades alpha from 1 to 0 over 500 ms. When it ends, the view becomes invisible and alpha
        // goes back to 1, so the next VISIBLE shows it fully opaque.
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        anim.setDuration(500);
        anim.addUpdateListener(animation -> {
            float alpha = (Float) animation.getAnimatedValue();
            view.setAlpha(alpha);
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        anim.start();
    }

    private void buildReChat() {
        chatAdapter = new ChatAdapter(messageModelList, modeChat);
        // In GAME_GROUP mode or for admins, the adapter gets the logged-in user id; userInfo is
        // dereferenced here, so it must have been loaded by getData.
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
                // Photo and video rows open a full-screen preview. For other rows, a tap that has
                // no image view hides the keyboard.
                if (messageModel.type.equals("photo") || messageModel.type.equals("video")) {
                    goToPreview(messageModel, imageView);
                } else {
                    if (imageView == null) {
                        Utils.hideKeyboard(ChatUserActivity.this);
                    }
                }
            }
        });

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        reChat.setLayoutManager(linearLayoutManager);
        reChat.setAdapter(chatAdapter);

        reChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int pos = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

                // Reaching the top of the list loads the next page of older messages
                if (pos == 0) {
                    getAllMessage();
                } else if (pos == -1) {
                    // -1 means no row is fully visible, for example when one tall row fills the
                    // screen. Row 0 still counts as the top when its visible rectangle starts at
                    // its own top edge.
                    int firstItem = linearLayoutManager.findFirstVisibleItemPosition();
                    if (firstItem == 0) {
                        View view = Objects.requireNonNull(linearLayoutManager.findViewByPosition(firstItem));
                        Rect bounds = new Rect();
                        view.getLocalVisibleRect(bounds);
                        if (bounds.top == 0) {
                            getAllMessage();
                        }
                    }
                } else {
                    // Otherwise the timestamp of the first fully visible row is shown while
                    // scrolling.
                    popupTime(pos);
                }
            }
        });
    }

    /**
     * Each call shows the time and sets the flag, which is cleared 1.5 s later; the 2 s check
     * hides the label only while the flag is clear. For example, calls at 0 s and 1.6 s: at 2 s
     * the flag from the second call keeps the label up, and it hides at 3.6 s.
     */
    private void popupTime(int position) {
        isRequestShowTime = true;
        tvTime.setVisibility(View.VISIBLE);
        // The position comes from the layout manager and indexes the adapter's list, so both must
        // describe the same rows.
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

    private void goToPreview(MessageModel messageModel, ImageView imageView) {
        if (messageModel.type.equals("video")) {
            // Uses the tapped thumbnail as a shared element under its transition name; videos open
            // PreviewVideoActivity and everything else opens PreviewImageActivity, with the
            // message as the "message" extra.
            final Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    imageView,
                    imageView.getTransitionName()).toBundle();

            Intent intent = new Intent(this, PreviewVideoActivity.class);
            intent.putExtra("message", messageModel);
            startActivity(intent, bundle);
        } else {
            final Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    imageView,
                    imageView.getTransitionName()).toBundle();

            Intent intent = new Intent(this, PreviewImageActivity.class);
            intent.putExtra("message", messageModel);
            startActivity(intent, bundle);
        }
    }

    private void showOptionMessage(MessageModel messageModel) {
        View view = getLayoutInflater().inflate(R.layout.menu_bottom_message, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        // Pin, edit and delete are hidden, which leaves only Copy and Cancel.
        view.findViewById(R.id.tv_pin).setVisibility(View.GONE);
        view.findViewById(R.id.tv_edit).setVisibility(View.GONE);
        view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
        TextView tvCopy = view.findViewById(R.id.tv_copy);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        tvCopy.setOnClickListener(v -> {
            // Below Honeycomb the older android.text.ClipboardManager is used; newer versions put
            // a plain-text ClipData on the primary clip.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setText(messageModel.message);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", messageModel.message);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(this, getString(R.string.copyed), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        tvCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();

        // For non-text messages the sheet is dismissed right after it is shown, so only text
        // messages can be copied.
        if (!messageModel.type.equals("text"))
            dialog.dismiss();
    }

    private void pinMessage(MessageModel messageModel) {
        // Publishes a pin request for the message in this conversation; the callbacks do nothing.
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
        // Only a RESULT_OK return is handled; the picked content URI is turned into a file path
        // before upload.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String path = decodePath(uri);
            if (requestCode == IMAGE_REQUEST) {
                uploadImage(path);
            } else if (requestCode == VIDEO_REQUEST) {
                uploadVideo(path);
            }
        }
    }

    private void uploadImage(String path) {
        // The dialog is shown on the main thread before the worker starts, and is dismissed in the
        // main-thread callback.
        progressDialog.show();

        Thread thread = new Thread(() -> {
            JSONObject jsonObject = ServerConnector.uploadImageChat(this, path);
            // optString returns "" when "status" is missing, which falls to the upload-error
            // toast.
            String status = jsonObject.optString("status", "");

            runOnUiThread(() -> {
                progressDialog.dismiss();
                if (status.equals("success")) {
                    try {
                        // On success, the first entry of the "data" array is the URL sent as a
                        // photo message.
                        String url = jsonObject.getJSONArray("data").getString(0);
                        sendMessage(url, "photo");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_upload), Toast.LENGTH_SHORT).show();
                }
            });
        });

        thread.start();
    }

    void uploadVideo(String path) {
        // Files whose Utils.getSizeFile value exceeds 30 are refused before any upload starts.
        if (Utils.getSizeFile(path) > 30) {
            Toast.makeText(this, getString(R.string.error_size_video), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        Thread thread = new Thread(() -> {
            JSONObject jsonObject = ServerConnector.uploadVideoChat(this, path);

            runOnUiThread(() -> {
                progressDialog.dismiss();
                try {
                    // "success" sends the returned "url" as a video message, and "fail" shows the
                    // server's message; any other status does nothing.
                    if (jsonObject.getString("status").equals("success")) {
                        String url = jsonObject.getString("url");
                        sendMessage(url, "video");
                    } else if (jsonObject.getString("status").equals("fail")) {
                        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        });

        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in initChatListener: the connection listener plus the
        // notification, new-message, message and sent-status subscriptions.
        MQTTClient.onDisListenerConnect(onConnectMQTTListener);
        notificationMQTT.unsubscribeNotifyLatest();
        chatMQTT.unsubscribeNewMessageLatestListener();
        chatMQTT.unsubscribeMessageListenerLatest();
        chatMQTT.unsubscribeSentLatest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the generated dispatcher, which runs openGallery when the
        // permissions were granted.
        ChatUserActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Reads the MediaStore DATA column for the URI. A null URI, a null cursor or an exception
     * during the lookup leaves the result as "". The cursor is closed after the try block in every
     * case.
     */
    private String decodePath(Uri uri) {
        String data = "";
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            if (uri != null) {
                cursor = getContentResolver().query(uri, proj, null, null, null);
            }
            if (cursor != null) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(proj[0]);
                data = cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null)
            cursor.close();

        return data;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag stops insertNewMessage from posting notifications while this screen is
        // in front. cancelAll removes every notification this app has posted.
        Utils.isPause = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, insertNewMessage posts a system notification for each new message.
        Utils.isPause = true;
    }

    public void openEditMemberFragment(MemberInfoModel memberInfoModel) {
        // A member with a null or empty conversationId cannot be edited, so a dialog is shown
        // instead. Otherwise the fragment is added into ll_fragment and kept in
        // editInfoMemberFragment, which lets onBackPressed remove it.
        if (memberInfoModel.conversationId == null || memberInfoModel.conversationId.isEmpty()) {
            showDialogCannotEdit();
        } else {
            editInfoMemberFragment = new EditInfoMemberFragment();
            editInfoMemberFragment.setMemberInfoModel(memberInfoModel);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ll_fragment, editInfoMemberFragment, "editInfoMemberFragment")
                    .show(editInfoMemberFragment)
                    .commit();
        }
    }

    private void showDialogCannotEdit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_error_edit, null, false);
        builder.setView(view);
        Dialog dialog = builder.create();
        // Utils.transparentDialog styles the dialog's window before it is shown.
        Utils.transparentDialog(dialog);
        dialog.show();
        view.findViewById(R.id.tv_confirm).setOnClickListener(v -> dialog.dismiss());
    }
}

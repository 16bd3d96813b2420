/*
 * Lists the user's support conversations and keeps them current. The list is fetched when the view
 * is created and again on each MQTT connect. Chat messages pushed through the activity update a
 * row or insert one. The fragment registers with SohaActivity as the new-message listener and adds
 * a connect listener in onViewCreated, and drops both in onDestroyView. Tapping a row opens the
 * admin or user chat screen according to Utils.isAdmin, and openedChat takes back the notification
 * setting the chat returns.
 */
package com.tormerex.sohacare2020.screen.reportbug;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.mqtt.OnConnectMQTTListener;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.mqtt.chat.model.message.NewMessageModel;
import com.tormerex.sohacare2020.screen.SohaActivity;
import com.tormerex.sohacare2020.screen.chat.ChatAdminActivity;
import com.tormerex.sohacare2020.screen.chat.ChatUserActivity;
import com.tormerex.sohacare2020.shcinterface.OnNewMessageListener;
import com.tormerex.sohacare2020.utils.PrefUtils;
import com.tormerex.sohacare2020.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The support chat list of the report tab; it opens the chat screens. */
public class ListChatGmFragment extends Fragment implements OnNewMessageListener {
    public static final String TAG = "ListChatGmFragment";
    /** Extra carrying the ConversationModel that a chat screen opens. */
    public static final String CONVERSATION_MODEL = "conversation_model";
    /**
     * Matched in onActivityResult to tell the chat screen's result apart from others.
     */
    private static final int REQUEST_CHAT = 1;

    /**
     * Rows of the adapter; every change to it is followed by a matching notify call.
     */
    private final List<ConversationModel> list = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private TextView tvStatus;
    /**
     * Hides the status line and refetches the list on each MQTT connect; while the connection is
     * down the status line shows.
     */
    private final OnConnectMQTTListener connectListener = new OnConnectMQTTListener() {
        @Override
        public void onConnect() {
            tvStatus.setVisibility(View.GONE);
            loadConversations();
        }

        @Override
        public void onConnectionLost() {
            tvStatus.setVisibility(View.VISIBLE);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_chat_gm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        tvStatus = view.findViewById(R.id.tv_status);
        RecyclerView rvChat = view.findViewById(R.id.rv_chat);
        rvChat.setLayoutManager(new LinearLayoutManager(getContext()));
        rvChat.setAdapter(adapter);
        SohaActivity activity = (SohaActivity) requireActivity();
        activity.setOnNewMessageListener(this);
        activity.addConnectListener(connectListener);
        loadConversations();
    }

    @Override
    public void onDestroyView() {
        SohaActivity activity = (SohaActivity) requireActivity();
        // Cleared before the view goes, so pushes and reconnects stop touching the adapter and
        // tvStatus of a destroyed view.
        activity.setOnNewMessageListener(null);
        activity.removeConnectListener(connectListener);
        super.onDestroyView();
    }

    private void loadConversations() {
        RetrofitClient.create(API.class).getConversations(PrefUtils.getString(requireContext(), "ACCESS_TOKEN"))
                .enqueue(new Callback<DevServiceBaseResponse<List<ConversationModel>>>() {
            @Override
            public void onResponse(Call<DevServiceBaseResponse<List<ConversationModel>>> call,
                                   Response<DevServiceBaseResponse<List<ConversationModel>>> response) {
                // A null body, as with an error status, or null data keeps the current rows;
                // otherwise the list is replaced whole. Failures change nothing.
                if (response.body() != null && response.body().getData() != null) {
                    list.clear();
                    list.addAll(response.body().getData());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<DevServiceBaseResponse<List<ConversationModel>>> call, Throwable t) {
            }
        });
    }

    /** Updates the conversation's row; a conversation not listed yet goes on top. */
    @Override
    public void onNewMessageReceiver(NewMessageModel model) {
        // The pushed conversation object replaces the listed one whole, so fields such as
        // total_unread come from the push; only last_message is filled in here from the message.
        ConversationModel conversation = model.conversation;
        conversation.last_message = model.message;
        // Rows match by id; e.g. with rows [A, B] a message for B replaces index 1, and one for C
        // gives [C, A, B].
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(conversation.id)) {
                list.set(i, conversation);
                adapter.notifyItemChanged(i);
                return;
            }
        }
        list.add(0, conversation);
        adapter.notifyItemInserted(0);
    }

    private ConversationModel openedChat;

    /**
     * The type goes in as the chat mode extra, and the whole model travels under
     * CONVERSATION_MODEL.
     */
    private void openChat(ConversationModel model) {
        Intent intent;
        if (Utils.isAdmin) {
            intent = new Intent(requireContext(), ChatAdminActivity.class).putExtra(ChatAdminActivity.MODE_CHAT_NAME_ADMIN, model.type);
        } else {
            intent = new Intent(requireContext(), ChatUserActivity.class).putExtra(ChatUserActivity.MODE_CHAT_NAME_USER, model.type);
        }
        intent.putExtra(CONVERSATION_MODEL, model);
        // Remembered so onActivityResult writes the returned setting into the same object the list
        // holds.
        openedChat = model;
        startActivityForResult(intent, REQUEST_CHAT);
    }

    /** The admin chat returns the conversation's notification setting. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result carrying chat_notification changes the model; the current value is kept if
        // the extra isn't an int.
        if (requestCode == REQUEST_CHAT && data != null && data.hasExtra("chat_notification")) {
            openedChat.chat_notification = data.getIntExtra("chat_notification", openedChat.chat_notification);
        }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An anonymous ViewHolder is enough because binding looks the row's views up by id
            // each time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_gm, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ConversationModel model = list.get(position);
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.tv_name)).setText(model.name + " - " + model.game_name);
            ((TextView) view.findViewById(R.id.tv_last_message)).setText(model.last_message);
            TextView tvUnread = view.findViewById(R.id.tv_unread);
            tvUnread.setText(String.valueOf(model.total_unread));
            // The badge hides at zero or below; e.g. total_unread 3 shows "3", 0 hides it.
            tvUnread.setVisibility(model.total_unread > 0 ? View.VISIBLE : View.GONE);
            // Rebound on each bind, so a recycled row opens its current conversation.
            view.setOnClickListener(v -> openChat(model));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}

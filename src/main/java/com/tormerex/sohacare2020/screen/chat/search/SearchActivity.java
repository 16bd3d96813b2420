/*
 * Runs a single text search within one conversation when the screen is created, and lists the
 * hits. The search text, the conversation and the chat mode come from the intent. The text is
 * shown as the title and sent to the server together with the conversation id. Hits accumulate in
 * one list that an inline adapter draws, and the empty label is updated only after a successful
 * reply. Tapping a hit opens ChatAdminActivity with the same conversation and mode plus that hit
 * under SEARCH_MODEL.
 */
package com.tormerex.sohacare2020.screen.chat.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.model.chat.SearchTextResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.screen.chat.ChatAdminActivity;
import com.tormerex.sohacare2020.screen.reportbug.ListChatGmFragment;
import com.tormerex.sohacare2020.utils.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The messages of a conversation that hold the searched text; a hit opens the chat around it. */
public class SearchActivity extends AppCompatActivity {
    /**
     * Intent keys under which a caller passes the text to search for and the conversation to
     * search in.
     */
    public static final String SEARCH_TEXT = "search_text";
    public static final String SEARCH_CONVERSATION = "search_conversation";
    /**
     * Filled once from the server reply. It starts empty, so the list shows nothing until the call
     * succeeds.
     */
    private final List<SearchTextResponse> hits = new ArrayList<>();
    private ConversationModel conversationModel;
    private String modeChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        String text = getIntent().getStringExtra(SEARCH_TEXT);
        conversationModel = (ConversationModel) getIntent().getSerializableExtra(SEARCH_CONVERSATION);
        // Passed on unchanged to the chat that a hit opens.
        modeChat = getIntent().getStringExtra(ChatAdminActivity.MODE_CHAT_NAME_ADMIN);
        ((TextView) findViewById(R.id.tv_search_title)).setText(text);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        RecyclerView reSearch = findViewById(R.id.re_search);
        reSearch.setLayoutManager(new LinearLayoutManager(this));
        reSearch.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                SearchTextResponse hit = hits.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tv_message)).setText(hit.getMessage());
                ((TextView) holder.itemView.findViewById(R.id.tv_time)).setText(new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(new Date(hit.getCreate_time())));
                holder.itemView.setOnClickListener(v -> openHit(hit));
            }

            @Override
            public int getItemCount() {
                return hits.size();
            }
        });

        RetrofitClient.createDevService(API.class).searchText(conversationModel.id, text, PrefUtils.getString(this, "ACCESS_TOKEN"))
                .enqueue(new Callback<DevServiceBaseResponse<List<SearchTextResponse>>>() {
                    @Override
                    public void onResponse(Call<DevServiceBaseResponse<List<SearchTextResponse>>> call, Response<DevServiceBaseResponse<List<SearchTextResponse>>> response) {
                        DevServiceBaseResponse<List<SearchTextResponse>> body = response.body();
                        if (body != null && "success".equals(body.getStatus())) {
                            // Appends rather than replaces, which is enough because the search
                            // runs only once per screen.
                            hits.addAll(body.getData());
                            reSearch.getAdapter().notifyDataSetChanged();
                            // The empty label is touched only on success. After an error it keeps
                            // whatever visibility the layout gave it.
                            findViewById(R.id.tv_empty).setVisibility(hits.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            Toast.makeText(SearchActivity.this, body != null ? body.getMessage() : getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DevServiceBaseResponse<List<SearchTextResponse>>> call, Throwable t) {
                        Toast.makeText(SearchActivity.this, getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * This screen is not finished, so Back from the opened chat returns to the hit list.
     */
    private void openHit(SearchTextResponse hit) {
        Intent intent = new Intent(this, ChatAdminActivity.class);
        intent.putExtra(ListChatGmFragment.CONVERSATION_MODEL, conversationModel);
        intent.putExtra(ChatAdminActivity.MODE_CHAT_NAME_ADMIN, modeChat);
        intent.putExtra(ChatAdminActivity.SEARCH_MODEL, hit);
        startActivity(intent);
    }
}

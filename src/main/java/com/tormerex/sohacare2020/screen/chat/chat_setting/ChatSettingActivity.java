/*
 * Shows the notification switch of the conversation passed as the "conversation" extra, starting
 * checked when chat_notification is 1. Each toggle sends 1 or 0 to the server. Only a "success"
 * reply copies that value into the model; any other reply or a failure shows a toast and leaves
 * the model as it was, while the switch stays where the user moved it. finish always returns
 * RESULT_OK carrying the model's value, so a save that did not succeed reports the previous
 * setting.
 */
package com.tormerex.sohacare2020.screen.chat.chat_setting;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.api.API;
import com.tormerex.sohacare2020.api.RetrofitClient;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.utils.PrefUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Settings of one conversation; on leaving, the saved chat_notification goes back to the chat. */
public class ChatSettingActivity extends AppCompatActivity {
    private ConversationModel conversationModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        conversationModel = (ConversationModel) getIntent().getSerializableExtra("conversation");
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        CompoundButton swNotification = findViewById(R.id.sw_notification);
        // Checked is set before the listener is attached, so showing the stored state does not
        // send a request.
        swNotification.setChecked(conversationModel.chat_notification == 1);
        swNotification.setOnCheckedChangeListener((button, checked) -> saveNotification(checked ? 1 : 0));
    }

    private void saveNotification(int value) {
        RetrofitClient.createDevService(API.class).updateChatSetting(conversationModel.id, value, PrefUtils.getString(this, "ACCESS_TOKEN"))
                .enqueue(new Callback<DevServiceBaseResponse>() {
                    @Override
                    public void onResponse(Call<DevServiceBaseResponse> call, Response<DevServiceBaseResponse> response) {
                        DevServiceBaseResponse body = response.body();
                        if (body != null && "success".equals(body.getStatus())) {
                            // The model changes only after the server confirms, so finish reports
                            // the server's state rather than the switch's.
                            conversationModel.chat_notification = value;
                        } else {
                            // Shows the server's message when a body came back, otherwise the
                            // generic connection error.
                            Toast.makeText(ChatSettingActivity.this, body != null ? body.getMessage() : getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DevServiceBaseResponse> call, Throwable t) {
                        Toast.makeText(ChatSettingActivity.this, getString(R.string.error_connect_server), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Back navigation and the back icon both end here, so the caller gets the value in every
        // case where the screen is closed through finish.
        intent.putExtra("chat_notification", conversationModel.chat_notification);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}

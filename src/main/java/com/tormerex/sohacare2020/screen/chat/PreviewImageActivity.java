/*
 * Shows a photo message's picture. It reads the serialisable "message" extra, gives the image view
 * the same "media_" + id transition name that ChatAdapter sets on the thumbnail, and loads
 * message.message as the picture URL through ChatAdapter.loadImage. The activity cannot start
 * without that extra.
 */
package com.tormerex.sohacare2020.screen.chat;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;

/** Shows the picture of a photo message (extra "message"). */
public class PreviewImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);
        MessageModel message = (MessageModel) getIntent().getSerializableExtra("message");
        ImageView imageView = findViewById(R.id.img_preview);
        imageView.setTransitionName("media_" + message.id);
        ChatAdapter.loadImage(imageView, message.message);
    }
}

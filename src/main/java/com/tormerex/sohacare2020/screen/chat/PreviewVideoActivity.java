/*
 * Plays a video message: reads the serialisable "message" extra, uses the thumbnail's "media_" +
 * id transition name, and streams message.message as a URI with standard playback controls.
 */
package com.tormerex.sohacare2020.screen.chat;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormerex.sohacare2020.R;
import com.tormerex.sohacare2020.mqtt.chat.model.message.MessageModel;

/** Plays the video of a video message (extra "message") from its URL. */
public class PreviewVideoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_video);
        MessageModel message = (MessageModel) getIntent().getSerializableExtra("message");
        VideoView videoView = findViewById(R.id.video_preview);
        videoView.setTransitionName("media_" + message.id);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(message.message));
        // Playback begins only once the player reports that it is prepared; before then there is
        // nothing to start.
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
    }
}

package com.zennerex.check.ui.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;

/**
 * Plays the video of the "path" extra (an http URL or a local file path) with media controls.
 */
public class VideoPlayActivity extends BaseActivity {

    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        videoView = findViewById(R.id.video_play);
        videoView.setMediaController(new MediaController(this));
        // setVideoPath takes both forms: a URL, or a file path
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.requestFocus();
        videoView.start();
    }
}

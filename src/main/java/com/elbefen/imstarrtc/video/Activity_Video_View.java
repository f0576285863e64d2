/*
 * Sets up a VideoView with a MediaController, then starts the videoUrl extra at once when it is
 * non-empty; with no extra the empty player is shown.
 */
package com.elbefen.imstarrtc.video;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elbefen.imstarrtc.R;

/**
 * Plays one video (extra videoUrl: a local path or an address) with the system's controls.
 */
public class Activity_Video_View extends Activity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        String url = getIntent().getStringExtra("videoUrl");
        if (url != null && !url.isEmpty()) {
            videoView.setVideoPath(url);
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the activity finishes tearing down.
        videoView.stopPlayback();
        super.onDestroy();
    }
}

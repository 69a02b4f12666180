/*
 * Plays the video at "video_url" and finishes itself when playback completes or fails, which
 * returns the user to the calling screen.
 */
package com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.leu.leutankapp.R;

/**
 * Plays the LNG safety instructions at "video_url", then returns.
 */
public class InstructionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        VideoView video = findViewById(R.id.instructions_video);
        video.setOnCompletionListener(player -> finish());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the activity simply closes.
        video.setOnErrorListener((player, what, extra) -> {
            finish();
            return true;
        });
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
        video.start();
    }
}

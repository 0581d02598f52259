/*
 * Plays the video whose link comes in the intent, sending the token as a request header; once the
 * player is prepared the loading view is hidden and playback starts on its own.
 */
package com.fenrotia;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a video of the server in a VideoView, sending the user's token with the request.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		final View loading = findViewById(R.id.loadingVideo);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(Configuration.HEADERS_XWSSE, getIntent().getStringExtra(Configuration.EXTRA_XWSSE));
		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loading.setVisibility(View.GONE);
				mp.start();
			}
		});
		// Set last, after the prepared listener, so the listener is in place before preparation of
		// this URI begins.
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(Configuration.EXTRA_VIDEO_LINK)), headers);
	}
}

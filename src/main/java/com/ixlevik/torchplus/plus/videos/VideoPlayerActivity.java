/*
 * Plays one video full screen from the link passed in the VIDEO_LINK intent extra, using the
 * platform MediaController for playback controls; the home button closes the screen.
 */
package com.ixlevik.torchplus.plus.videos;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

public class VideoPlayerActivity extends Activity {
	String videoLink;
	VideoView videoView;

	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {

	    super.onConfigurationChanged(newConfig);
	        System.out.println("IN onConfigurationChanged()");
	  }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyAppLocale(this);
		setContentView(R.layout.plus_video_player_activity);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			videoLink = extras.getString("VIDEO_LINK");
		}
		videoView = findViewById(R.id.videoView);
		MediaController controller = new MediaController(VideoPlayerActivity.this);
		// The controller is anchored to the VideoView so it is drawn over it, and it drives that
		// view as its media player; setMediaController below links the view back to the
		// controller.
		controller.setAnchorView(videoView);
		controller.setMediaPlayer(videoView);

		Uri result = Uri.parse(videoLink);
		videoView.setMediaController(controller);

		videoView.setVideoURI(result);

		// Playback is requested right after setting the URI; VideoView starts playing once the
		// source has been prepared.
		videoView.start();


	}


@Override
public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	  case android.R.id.home:
	   finish();
	   return true;
	  default:
	   return super.onOptionsItemSelected(item);
	  }
}
}

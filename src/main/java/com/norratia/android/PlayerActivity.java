/*
 * Plays a locally stored video and leaves when it finishes or the back button is pressed. onCreate
 * resolves the layout and view ids by resource name, builds the file path from the "localVideoId"
 * intent extra, and registers listeners before starting playback. Controls attach only after the
 * player is prepared; on completion a viewing event goes to Norratia.track, then the activity
 * backs out the same way the back button does.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayerActivity extends Activity {
    
    private ImageView backButton;
    /**
     * Package-private so the inner listeners can reach it through their PlayerActivity reference.
     */
    VideoView videoView;
    private String localVideoId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids are resolved by name at runtime, so the layout and views must exist under these
        // exact names in the app's package.
        int layoutId = Util.getResourceIdByName(getPackageName(), "layout", "z_norratia_activity_player");
        int backButtonId = Util.getResourceIdByName(getPackageName(), "id", "title_back_button");

        setContentView(layoutId);

        backButton = findViewById(backButtonId);
        // The touch listener dims the button and the click listener goes back; both run because
        // the touch listener returns false.
        backButton.setOnTouchListener(new TouchAlphaListener());
        backButton.setOnClickListener(new BackClickListener(this));

        Intent startingIntent = getIntent();
        // A missing extra leaves this null, and string concatenation then puts "null" into the
        // path.
        localVideoId = startingIntent.getStringExtra("localVideoId");

        final String vidUUID = localVideoId;

        // Video
        final String path = Video.getBaseDirectory() + "/" + vidUUID +"/video.mp4";
        // With base directory D and id abc, the path above is D/abc/video.mp4.
        int videoViewId = Util.getResourceIdByName(getPackageName(), "id", "videoView1");
        videoView = findViewById(videoViewId);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(path);

        // Put media controller on video.
        videoView.setOnPreparedListener(new ShowControlsListener(this, this));

        // Leave the player once playback finishes.
        videoView.setOnCompletionListener(new LeaveOnCompletionListener(this));

        // Requested before preparation finishes; VideoView begins playing once the file is
        // prepared.
        videoView.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
    /**
     * Builds the MediaController only once the file is prepared and positions it against the video
     * view.
     */
    final class ShowControlsListener implements MediaPlayer.OnPreparedListener {
        private PlayerActivity playerActivity;
        private final Activity activity;

        ShowControlsListener(PlayerActivity playerActivity, final Activity activity) {
            this.playerActivity = playerActivity;
            this.activity = activity;
        }

        @Override
        public final void onPrepared(MediaPlayer m) {
            MediaController mediaController = new MediaController(activity);
            mediaController.setAnchorView(playerActivity.videoView);
            playerActivity.videoView.setMediaController(mediaController);
        }
    }
    final class LeaveOnCompletionListener implements MediaPlayer.OnCompletionListener {
        private PlayerActivity playerActivity;

        LeaveOnCompletionListener(PlayerActivity playerActivity) {
            this.playerActivity = playerActivity;
        }

        @Override
        public final void onCompletion(MediaPlayer arg0) {
            // Sent under the viewing category, so it reaches Mixpanel only if this device is
            // sampled for viewing; the name isn't one of the five that NorratiaAnalytics counts.
            Norratia.track("EntireReplayViewed", null, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_VIEWING);
            // Reuses the back path so finishing playback and tapping back leave the same way.
            playerActivity.onBackPressed();
        }
    }
    final class BackClickListener implements View.OnClickListener {
        private Activity activity;
        BackClickListener(Activity activity){
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            activity.onBackPressed();
        }
    }
    final class TouchAlphaListener implements View.OnTouchListener {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Halves the background alpha while pressed and restores full opacity on release or
            // cancel; other actions leave it unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Drawable btnDrawable = v.getBackground();
                    btnDrawable.setAlpha(128);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    Drawable btnDrawable = v.getBackground();
                    btnDrawable.setAlpha(255);
                    v.invalidate();
                    break;
                }
            }
            // Returning false lets the click listener still receive the tap.
            return false;
        }
    }

}

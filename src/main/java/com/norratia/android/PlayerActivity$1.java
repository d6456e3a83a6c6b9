package com.norratia.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.MediaController;

/**
 * Adds playback controls only once the player is prepared. They are anchored to the activity's
 * VideoView so they appear over the video.
 */
final class PlayerActivity$1 implements MediaPlayer.OnPreparedListener {

    // Instance fields
    private PlayerActivity playerActivity;
    private final Activity activity;

    // Actual constructor
    PlayerActivity$1(PlayerActivity playerActivity, final Activity activity) {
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
// End defn PlayerActivity$1

package com.norratia.android;

import android.media.MediaPlayer;

/**
 * When playback finishes, logs a full-replay viewing event, then leaves the player as Back would.
 */
final class PlayerActivity$2 implements MediaPlayer.OnCompletionListener {

    // Instance fields
    private PlayerActivity playerActivity;

    // Actual constructor
    PlayerActivity$2(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public final void onCompletion(MediaPlayer arg0) {
        Norratia.track("EntireReplayViewed", null, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_VIEWING);
        playerActivity.onBackPressed();
    }

}
// End defn PlayerActivity$2

/*
 * Drives PlayerActivity under Robolectric, opened on one local recording id, and checks which file
 * it plays, how it ends and how its back button reacts. A last test checks
 * Util.getResourceIdByName. Each test gets a fresh activity from play(), which prepares the device
 * and starts Norratia before the activity is built.
 */
package com.norratia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Runs the activity through create, start and resume, so its video view and listeners exist
     * before a test reads them.
     */
    private PlayerActivity play() {
        TestDevice.setUp();
        Norratia.start(RuntimeEnvironment.getApplication(), "devkey1", "devsecret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("localVideoId", "abc123");
        return Robolectric.buildActivity(PlayerActivity.class, intent).create().start().resume().get();
    }

    @Test
    public void playsTheRecordingAndLeavesWhenItEnds() throws Exception {
        PlayerActivity activity = play();
        // Analytics rates are set before any playback callback fires, since the test then reads
        // back the newest tracked event.
        NorratiaAnalytics.setRates(0, 1, 0, 0);
        ShadowVideoView video = shadowOf(activity.videoView);
        // The path is the base directory, then the id passed as the localVideoId extra, then
        // video.mp4.
        assertEquals(Video.getBaseDirectory() + "/abc123/video.mp4", video.getVideoPath());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The shadow never plays, so prepared and then completion are fired by hand; completion
        // should track EntireReplayViewed as the newest event and finish the activity.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        List<JSONObject> events = Norratia.getMixpanel().getTrackedEvents();
        assertEquals("EntireReplayViewed", events.get(events.size() - 1).getString("event"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonDimsWhilePressedAndLeaves() {
        PlayerActivity activity = play();
        View back = activity.findViewById(R.id.title_back_button);
        // Pressing dims the back button's background to alpha 128 of 255, lifting restores 255,
        // and a click then finishes the activity.
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(128, back.getBackground().getAlpha());
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(255, back.getBackground().getAlpha());
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownResourceNameGivesZero() {
        // An unknown name gives 0 instead of throwing, while a known id name resolves to the
        // generated R constant.
        assertEquals(0, Util.getResourceIdByName("com.norratia.android", "layout", "no_such_layout"));
        assertEquals(R.id.videoView1, Util.getResourceIdByName("com.norratia.android", "id", "videoView1"));
    }
}

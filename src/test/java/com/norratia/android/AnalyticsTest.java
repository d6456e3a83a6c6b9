/*
 * Checks, through Norratia.track, what NorratiaAnalytics sends: the daily counts posted to the
 * local server and the sampled events handed to Mixpanel. Each test starts its own server and
 * clears the analytics singleton, so that the singleton is made again for this test's device.
 */
package com.norratia.android;

import static org.junit.Assert.*;

import com.norratia.android.NorratiaAnalytics.KC_ANALYTICS_TYPE;
import com.norratia.stubs.NorratiaServer;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private NorratiaServer server;

    @Before
    public void setUp() throws Exception {
        server = NorratiaServer.start(0);
        System.setProperty("norratia.server", server.url());
        // Without this, an instance left by an earlier test would keep its counts, day and device
        // id.
        ReflectionHelpers.setStaticField(NorratiaAnalytics.class, "instance", null);
        TestDevice.setUp();
        Norratia.start(RuntimeEnvironment.getApplication(), "devkey1", "devsecret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> counts(int expected) throws Exception {
        // Waits up to 500 × 10 ms = 5 s for the expected number of posts, which are sent off the
        // main thread, then returns whatever arrived; too few makes the caller's get fail.
        for (int i = 0; i < 500 && server.received("api/analytics/counts/").size() < expected; i++)
            Thread.sleep(10);
        return server.received("api/analytics/counts/");
    }

    private JSONObject lastEvent() {
        List<JSONObject> events = Norratia.getMixpanel().getTrackedEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void trackSendsCountsAndSampledEvents() throws Exception {
        // The day's first event sends the counts at once; UploadStarting is not a counted name, so
        // start_recording_count is 0.
        Norratia.track("UploadStarting", new JSONObject().put("Video Id", "v1"), KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
        JSONObject sent = new JSONObject(counts(1).get(0));
        assertEquals(TestDevice.ANDROID_ID, sent.getString("device_id"));
        assertEquals(0, sent.getInt("start_recording_count"));
        assertEquals("UploadStarting", lastEvent().getString("event"));
        assertEquals(1, lastEvent().getJSONObject("properties").getInt("Sample Rate"));
        assertEquals("v1", lastEvent().getJSONObject("properties").getString("Video Id"));

        // Under the rates in effect this recording event does not reach Mixpanel, so the last
        // event is still the upload one.
        Norratia.track("StartRecording", null, KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
        assertEquals("UploadStarting", lastEvent().getString("event"));
    }

    @Test
    public void onlyNamedEventsCountAndANewDaySendsThemOnce() throws Exception {
        String[] names = {"StartRecording", "StartRecording", "Other", "ReplayClicked", "UploadSucceeded"};
        for (String name : names)
            Norratia.track(name, null, KC_ANALYTICS_TYPE.KC_ANALYTICS_RECORDING);
        // Only the first of the five events sends counts, and that post already includes the
        // StartRecording that sent it.
        assertEquals(1, counts(1).size());
        assertEquals(1, new JSONObject(counts(1).get(0)).getInt("start_recording_count"));

        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Moving the stored day back makes the next event the first of a new day. Its post holds
        // everything since the start: 2 StartRecording, and 1 each of ReplayClicked,
        // UploadSucceeded and the viewed event itself, while Other is not counted. Sending
        // therefore does not clear the counts.
        ReflectionHelpers.setField(NorratiaAnalytics.sharedInstance(), "dayCalendar", yesterday);
        Norratia.track("NorratiaVideoViewed", null, KC_ANALYTICS_TYPE.KC_ANALYTICS_VIEWING);
        JSONObject sent = new JSONObject(counts(2).get(1));
        assertEquals(2, sent.getInt("start_recording_count"));
        assertEquals(1, sent.getInt("replay_clicked_count"));
        assertEquals(1, sent.getInt("upload_succeeded_count"));
        assertEquals(1, sent.getInt("video_viewed_count"));
        assertEquals(0, sent.getInt("view_presented_count"));

        // After the reset only the new day's own event is counted: 0 recordings, 1 view presented.
        NorratiaAnalytics.resetCounts();
        ReflectionHelpers.setField(NorratiaAnalytics.sharedInstance(), "dayCalendar", yesterday);
        Norratia.track("NorratiaViewPresented", null, KC_ANALYTICS_TYPE.KC_ANALYTICS_VIEWING);
        sent = new JSONObject(counts(3).get(2));
        assertEquals(0, sent.getInt("start_recording_count"));
        assertEquals(1, sent.getInt("view_presented_count"));
    }

    @Test
    public void aRateOfZeroOrLessKeepsTheOldOne() throws Exception {
        // The third rate is the UI actions' rate; at 1 each such event is tracked.
        NorratiaAnalytics.setRates(0, 0, 1, 0);
        Norratia.track("ReplayClicked", null, KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
        assertEquals("ReplayClicked", lastEvent().getString("event"));
        // Rates of 0, -5 and -1 leave the UI rate at 1, so the event goes through with Sample Rate
        // 1.
        NorratiaAnalytics.setRates(0, -5, -1, 0);
        Norratia.track("LoginPresented", null, KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
        assertEquals(1, lastEvent().getJSONObject("properties").getInt("Sample Rate"));
        // At 10 the default test device is sampled out, so Dismissed never reaches Mixpanel.
        NorratiaAnalytics.setRates(0, 0, 10, 0);
        Norratia.track("Dismissed", null, KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
        assertEquals("LoginPresented", lastEvent().getString("event"));
    }

    @Test
    public void theDeviceIdDecidesSampling() throws Exception {
        TestDevice.setAndroidId("9f3c2a71b0d4e850"); // its hash is a multiple of 10
        // Cleared again because setUp already made the instance with the old device id.
        ReflectionHelpers.setStaticField(NorratiaAnalytics.class, "instance", null);
        NorratiaAnalytics.setRates(0, 0, 10, 0);
        Norratia.track("Dismissed", null, KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
        assertEquals(10, lastEvent().getJSONObject("properties").getInt("Sample Rate"));
        assertEquals("9f3c2a71b0d4e850", new JSONObject(counts(1).get(0)).getString("device_id"));
    }
}

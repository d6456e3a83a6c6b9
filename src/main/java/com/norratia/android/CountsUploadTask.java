package com.norratia.android;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends the device id and the five daily event counts to the Norratia server, off the main
 * thread. A failed send is only logged; the counts go again on the next day's first event.
 */
class CountsUploadTask extends AsyncTask<Void, Void, Integer> {

    private final JSONObject counts = new JSONObject();

    CountsUploadTask(String deviceId, int startRecordingCount, int viewPresentedCount,
            int replayClickedCount, int uploadSucceededCount, int videoViewedCount) {
        try {
            counts.put("device_id", deviceId);
            counts.put("start_recording_count", startRecordingCount);
            counts.put("view_presented_count", viewPresentedCount);
            counts.put("replay_clicked_count", replayClickedCount);
            counts.put("upload_succeeded_count", uploadSucceededCount);
            counts.put("video_viewed_count", videoViewedCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the server's status code, or -1 when the request could not be made.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        try {
            HttpPost request = new HttpPost(Uploader.serverUrl() + "api/analytics/counts/");
            request.setHeader("Content-Type", "application/json");
            request.setEntity(new StringEntity(counts.toString()));
            HttpResponse response = new DefaultHttpClient().execute(request);
            EntityUtils.consume(response.getEntity());
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Norratia.debugLog("Counts upload failed: " + e);
            return -1;
        }
    }
}

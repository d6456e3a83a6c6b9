/*
 * Drives one whole session of the SDK under Robolectric against a local server: it records 180
 * frames with audio, finds the saved session through the manifest, replays it in PlayerActivity,
 * logs in to YouTube through WebActivity, then uploads and prints what the server and Mixpanel
 * received. The listener callbacks only push their names onto a queue, and run polls that queue
 * with a timeout at each step, so a step whose callback never came prints null. Each step needs
 * the one before it: the replay needs the session id, and the upload needs the login's YouTube
 * token.
 */
package com.norratia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.norratia.android.Norratia;
import com.norratia.android.PlayerActivity;
import com.norratia.android.R;
import com.norratia.android.Sharer;
import com.norratia.android.TestDevice;
import com.norratia.android.Video;
import com.norratia.android.VideoStatusListener;
import com.norratia.android.WebActivity;
import com.norratia.stubs.NorratiaServer;
import com.norratia.stubs.SignInService;
import com.norratia.stubs.YoutubeApi;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.scribe.builder.ServiceBuilder;

/**
 * Plays a game's part on Robolectric against the stand-ins: records, replays, logs in to YouTube
 * and uploads, printing what came back at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements VideoStatusListener {

    /**
     * Unbounded, so a callback never blocks on add; poll returns the names in the order they
     * arrived.
     */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();

    @Test
    public void run() throws Exception {
        NorratiaServer server = NorratiaServer.start(0);
        System.setProperty("norratia.server", server.url());
        System.setProperty("norratia.s3", server.s3Url());
        SignInService.register("my-game", "my-game-secret");
        TestDevice.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Must come before newVideo: it keeps the application context, sets the developer
        // credentials and makes the base directory the recording is saved under.
        Norratia.start(app, "devkey1", "devsecret1");

        // Record six seconds at 30 fps: 32 KiB frames and 1/30 s of audio each.
        Video video = Norratia.newVideo(320, 240, true);
        video.setListener(this);
        video.setLevel("3");
        video.setScore(1250);
        video.startRecording();
        for (int i = 0; i < 180; i++) {
            byte[] frame = new byte[32 * 1024];
            java.util.Arrays.fill(frame, (byte) i);
            Norratia.recordFrame(frame);
            // 3200 bytes is 1/30 s of 16-bit stereo at 24 kHz, which is 96,000 bytes a second
            // divided by 30 frames. Audio handed in before the first video sample is encoded is
            // not kept.
            Norratia.writeAudio(new byte[3200], 3200);
            Thread.sleep(2);
        }
        video.stopRecording(true);
        File base = new File(Environment.getExternalStorageDirectory(), "Movies");
        List<String> manifest = Files.readAllLines(new File(base, "norratia-manifest.txt").toPath());
        // The session id is the second space-separated field of the manifest's last line; an empty
        // manifest, or a last line without a space, throws here.
        String sessionId = manifest.get(manifest.size() - 1).split(" ")[1];
        File session = new File(base, sessionId);
        // File.length gives 0 for a file that was not written, so a failed save shows as 0 bytes,
        // not as an exception.
        System.out.println("Recording: " + heard.poll(10, TimeUnit.SECONDS) + ", " + session + "/video.mp4 "
                + new File(session, "video.mp4").length() + " bytes, thumbnail.jpg "
                + new File(session, "thumbnail.jpg").length() + " bytes");

        // Replay it.
        Intent play = new Intent(app, PlayerActivity.class).putExtra("localVideoId", sessionId);
        Activity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        ShadowVideoView videoView = shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView1));
        System.out.println("Replay: plays " + videoView.getVideoPath());
        // Robolectric plays no video, so completion is fired by hand, with no MediaPlayer, to see
        // whether the player closes.
        videoView.getOnCompletionListener().onCompletion(null);
        System.out.println("Replay: ended, player closing: " + player.isFinishing());

        // Log in to YouTube; the stand-in's page approves at once and sends the WebView on.
        String callback = "http://127.0.0.1/logged-in";
        String url = new ServiceBuilder().provider(YoutubeApi.class).apiKey("my-game").apiSecret("my-game-secret")
                .scope("upload").callback(callback).build().getAuthorizationUrl(null);
        Intent login = new Intent(app, WebActivity.class).putExtra("url", url).putExtra("oauth", "2")
                .putExtra("class", YoutubeApi.class).putExtra("apiKey", "my-game")
                .putExtra("apiSecret", "my-game-secret").putExtra("scope", "upload").putExtra("callback", callback);
        Activity web = Robolectric.buildActivity(WebActivity.class, login).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        System.out.println("Login: page " + shadowOf(webView).getLastLoadedUrl());
        // The authorization URL is fetched directly with redirects off. The approving response's
        // Location header, the callback carrying the code, can then be handed to the WebView's
        // client as if the page had navigated there.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
        // waitForLogin gives true or false by whether a token came, or null after 10 s.
        // getYoutubeAuth(false) reads the token without dropping it, so the upload below can still
        // use it.
        System.out.println("Login: succeeded " + Norratia.getAuthCenter().waitForLogin("Youtube", 10000)
                + ", YouTube token " + Norratia.getAuthCenter().getYoutubeAuth(false) + ", closing " + web.isFinishing());

        // Upload and share.
        Sharer sharer = new Sharer();
        sharer.message = "Level 3 in one go";
        sharer.youtubeEnabled = true;
        video.upload(sharer);
        // Two callbacks are awaited, up to 60 s each, and printed in the order they arrive; a null
        // means nothing came in time.
        System.out.println("Upload: " + heard.poll(60, TimeUnit.SECONDS) + ", then " + heard.poll(60, TimeUnit.SECONDS));
        List<String> completed = server.received("api/video/upload/completed/");
        if (!completed.isEmpty()) {
            JSONObject told = new JSONObject(completed.get(0));
            String videoId = told.getString("video_id");
            // optString gives an empty string when no access token was sent, while getString above
            // throws when the video id is missing.
            System.out.println("Server was told: video " + videoId + ", access_token " + told.optString("access_token"));
            System.out.println("S3 holds: video " + server.object("norratia-videos", videoId).length
                    + " bytes, thumbnail " + server.object("norratia-thumbnails", videoId + "-thumbnail").length + " bytes");
        }
        System.out.println("Mixpanel got: " + Norratia.getMixpanel().getTrackedEvents().size() + " events");
        server.stop();
    }

    @Override
    public void onRecordingSaved(Video video) {
        heard.add("onRecordingSaved");
    }

    @Override
    public void onRecordingFailed(Video video) {
        heard.add("onRecordingFailed");
    }

    @Override
    public void onVideoIdReceived(Video video) {
        heard.add("onVideoIdReceived");
    }

    @Override
    public void onUploadCompleted(Video video) {
        heard.add("onUploadCompleted");
    }

    @Override
    public void onUploadFailed(Video video) {
        heard.add("onUploadFailed");
    }
}

/*
 * Uploads a recorded video against a local NorratiaServer that answers the SDK's API and runs an
 * in-memory S3, then checks what each side received. setUp points the norratia.server and
 * norratia.s3 properties at it before Norratia.start, writes 11 MiB of seeded random bytes as the
 * video, and attaches a proxy listener that queues each callback's name. upload() writes the
 * thumbnail, starts the upload and waits for the expected callbacks in order, and refuse() makes
 * chosen requests fail so the retry paths can be checked.
 */
package com.norratia.android;

import static org.junit.Assert.*;

import com.norratia.org.scribe.model.Token;
import com.norratia.stubs.NorratiaServer;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private NorratiaServer server;
    private Video video;
    /**
     * 11 << 20 is 11 MiB, which the upload sends as three multipart parts, so a single middle part
     * can be refused and retried.
     */
    private final byte[] mp4 = new byte[11 << 20], jpg = new byte[3000];
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        server = NorratiaServer.start(0);
        System.setProperty("norratia.server", server.url());
        System.setProperty("norratia.s3", server.s3Url());
        TestDevice.setUp();
        Norratia.start(RuntimeEnvironment.getApplication(), "devkey1", "devsecret1");
        video = new Video(new VideoWriter());
        // The proxy turns every listener call into its method name on the queue that upload()
        // polls.
        video.setListener((VideoStatusListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoStatusListener.class}, (p, m, a) -> heard.add(m.getName())));
        // Fixed seeds make the content repeatable, and a wrong byte in S3 fails the array
        // comparison.
        new Random(7).nextBytes(mp4);
        new Random(8).nextBytes(jpg);
        Files.write(video.getVideoFile().toPath(), mp4);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each expected name must arrive in order within 60 seconds; a timed-out poll gives null and
     * fails the equals.
     */
    private void upload(String... expected) throws Exception {
        Files.write(video.getThumbnailFile().toPath(), jpg);
        Sharer sharer = new Sharer();
        sharer.message = "Beat level 3";
        sharer.youtubeEnabled = sharer.facebookEnabled = true;
        video.upload(sharer);
        for (String name : expected)
            assertEquals(name, heard.poll(60, TimeUnit.SECONDS));
    }

    @Test
    public void uploadSendsBothFilesToS3AndTellsTheServer() throws Exception {
        assertFalse(video.filesExist() || video.isReady());
        // A finished YouTube login supplies the token that the completed call must carry as
        // access_token.
        Norratia.getAuthCenter().loginFinished("Youtube", new Token("yt-token", ""));
        upload("onVideoIdReceived", "onUploadCompleted");
        assertTrue(video.filesExist() && video.isReady());

        // The server keeps request bodies by path, oldest first.
        JSONObject params = new JSONObject(server.received("api/video/upload/params/").get(0));
        assertEquals("Beat level 3", params.getJSONObject("video_params").getString("message"));
        assertTrue(params.getJSONObject("video_params").getJSONObject("share_on").getBoolean("youtube"));
        JSONObject told = new JSONObject(server.received("api/video/upload/completed/").get(0));
        assertEquals("yt-token", told.getString("access_token"));
        String id = told.getString("video_id");
        // The thumbnail is stored under the video id plus "-thumbnail" in its bucket, and the
        // video under the bare id.
        assertArrayEquals(jpg, server.object("norratia-thumbnails", id + "-thumbnail"));
        assertArrayEquals(mp4, server.object("norratia-videos", id));
        assertEquals(Arrays.asList("1", "2", "3"), server.received("uploadMultipartPart"));
    }

    @Test
    public void aStageFailingFourTimesFailsTheUpload() throws Exception {
        // Four refusals of the STS call use up the retries: the id still arrives, then the upload
        // fails and the server is never told it completed.
        server.refuse("api/auth/sts/", 4);
        upload("onVideoIdReceived", "onUploadFailed");
        assertEquals(4, server.received("api/auth/sts/").size());
        assertTrue(server.received("api/video/upload/completed/").isEmpty());
    }

    @Test
    public void aRetrySendsOnlyThePartsNotYetSent() throws Exception {
        // With part 2 refused once, parts go 1, 2, 2, 3, the thumbnail is put only once, and STS
        // is asked twice.
        server.refuse("uploadMultipartPart 2", 1);
        upload("onVideoIdReceived", "onUploadCompleted");
        assertEquals(Arrays.asList("1", "2", "2", "3"), server.received("uploadMultipartPart"));
        assertEquals(1, Collections.frequency(server.received("putBlob"), "norratia-thumbnails"));
        assertEquals(2, server.received("api/auth/sts/").size());
        String id = new JSONObject(server.received("api/video/upload/completed/").get(0)).getString("video_id");
        assertArrayEquals(mp4, server.object("norratia-videos", id));
    }

    @Test
    public void aRetryAfterTheLastPartCompletesAndTellsTheServer() throws Exception {
        // With the multipart completion and then the completed call each failing once, no part is
        // sent again, completion runs twice, and the id comes from the second completed body since
        // the first was refused.
        server.refuse("completeMultipartUpload", 1);
        server.refuse("api/video/upload/completed/", 1);
        upload("onVideoIdReceived", "onUploadCompleted");
        assertEquals(Arrays.asList("1", "2", "3"), server.received("uploadMultipartPart"));
        assertEquals(2, server.received("completeMultipartUpload").size());
        String id = new JSONObject(server.received("api/video/upload/completed/").get(1)).getString("video_id");
        assertArrayEquals(mp4, server.object("norratia-videos", id));
    }
}

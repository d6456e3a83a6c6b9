/*
 * Records short videos through Norratia with the TestDevice encoders, which pass input through
 * unchanged, so the written file can be compared byte for byte with the frames and audio fed in.
 * The test class is itself each video's listener and appends "saved" or "failed" to heard, so one
 * string shows which callbacks came and how many. Other tests check that frames are refused
 * outside an active recording, that making a video prunes listed session folders unless they are
 * uploading, and that a file or thumbnail that cannot be made is reported.
 */
package com.norratia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest implements VideoStatusListener {
    /**
     * Each saved or failed callback appends here; the string stays empty if none fired.
     */
    private String heard = "";

    public void onRecordingSaved(Video v) { heard += "saved"; }
    public void onRecordingFailed(Video v) { heard += "failed"; }
    public void onVideoIdReceived(Video v) {}
    public void onUploadCompleted(Video v) {}
    public void onUploadFailed(Video v) {}

    @Before
    public void setUp() {
        TestDevice.setUp();
        Norratia.start(RuntimeEnvironment.getApplication(), "devkey1", "devsecret1");
    }

    /**
     * Fills n bytes with one ASCII character, so each frame's bytes can be told apart in the
     * output.
     */
    private static byte[] bytes(int n, char c) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) c);
        return b;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so lengths and contents match the raw file.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /**
     * Back-to-back calls, as in newVideoPrunesSessionsNotUploading, need different session ids,
     * hence the wait for the millisecond to change.
     */
    private Video video(boolean audio) throws Exception {
        for (long t = new Date().getTime(); t == new Date().getTime(); ) ; // ids are seeded by the clock
        Video v = Norratia.newVideo(64, 48, audio);
        v.setListener(this);
        return v;
    }

    @Test
    public void recordsFramesAndAudioIntoVideoAndThumbnail() throws Exception {
        Norratia.setDefaultYoutubeDescription("yt");
        Norratia.setDefaultFacebookDescription("fb");
        Norratia.setDefaultTwitterDescription("tw");
        Norratia.setDefaultYoutubeKeywords("kw");
        Video v = video(true);
        // Defaults set on Norratia are copied into each new video; the setters below then override
        // them per video.
        assertEquals("yt fb tw kw", v.getYoutubeDescription() + " " + v.getFacebookDescription() + " "
                + v.getTwitterDescription() + " " + v.getYoutubeKeywords());
        v.setMetadata("mode", "duel");
        v.setTwitterDescription("mine");
        v.setLevel("7");
        v.setScore(42.5);
        assertEquals("duel mine 7 42.5", v.getMetadataString("mode") + " " + v.getTwitterDescription() + " "
                + v.getLevel() + " " + v.getScore());

        v.startRecording();
        // Frames a to f are fed, with a pause before c and a resume before e, so only a, b, e and
        // f should reach the file.
        for (int i = 0; i < 6; i++) {
            if (i == 2) v.pauseRecording();
            if (i == 4) v.resumeRecording();
            Norratia.recordFrame(bytes(100, (char) ('a' + i)));
            // let the encoder drain: audio is kept from the first video sample written on
            shadowOf(((EncoderThread) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(
                    Norratia.class, "writer"), "encoderThread")).getLooper()).idle();
            // Each round writes 400 bytes of 'U'; stripping every U leaves only the video bytes in
            // order. The 1600 total below is 4 frames of 100 plus 1200 audio bytes, so three of
            // the six audio writes are kept.
            Norratia.writeAudio(bytes(400, 'U'), 400);
        }
        // Stopping with true should finish the file, take its thumbnail through the shadowed
        // metadata retriever, and call onRecordingSaved once.
        v.stopRecording(true);
        String mp4 = read(v.getVideoFile());
        assertEquals(new String(bytes(100, 'a')) + new String(bytes(100, 'b')) + new String(bytes(100, 'e'))
                + new String(bytes(100, 'f')), mp4.replace("U", ""));
        assertEquals(1600, mp4.length());
        assertTrue(v.getThumbnailFile().length() > 0);
        assertEquals("saved", heard);
    }

    @Test
    public void pausedOrStoppedRecordingTakesNoFrames() throws Exception {
        Video v = video(false);
        // recordFrame returns false before start, while paused and after stop, and true while
        // recording; only the ten c bytes land in the file.
        assertFalse(Norratia.recordFrame(bytes(10, 'a')));
        v.startRecording();
        v.pauseRecording();
        assertFalse(Norratia.recordFrame(bytes(10, 'b')));
        v.resumeRecording();
        assertTrue(Norratia.recordFrame(bytes(10, 'c')));
        v.stopRecording(false);
        assertFalse(Norratia.recordFrame(bytes(10, 'd')));
        assertEquals("cccccccccc", read(v.getVideoFile()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newVideoPrunesSessionsNotUploading() throws Exception {
        // a is an old session, b is marked as uploading through Uploader's static activeUploadIds,
        // and a manifest line points at ../keep, outside the base directory.
        Video a = video(false), b = video(false);
        File base = new File(Video.getBaseDirectory()), outside = new File(base.getParentFile(), "keep");
        outside.mkdir();
        Files.write(new File(base, "norratia-manifest.txt").toPath(), "2 ../keep\n".getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        ((Set<String>) ReflectionHelpers.getStaticField(Uploader.class, "activeUploadIds")).add(b.sessionId);
        // Making c deletes a's folder but keeps b's and the outside folder, and rewrites the
        // manifest to list only c after a leading number that the check strips.
        Video c = video(false);
        assertFalse(new File(base, a.sessionId).exists());
        assertTrue(new File(base, b.sessionId).exists() && outside.exists());
        assertEquals(" " + c.sessionId + "\n", read(new File(base, "norratia-manifest.txt")).replaceAll("^\\d+", ""));
    }

    @Test
    public void newVideoFailsWhenItsFileCannotBeMade() throws Exception {
        // A base directory whose parent does not exist makes newVideo throw IOException, and
        // recordFrame must still refuse frames; the finally passes null back to setBaseDirectory
        // so the change does not reach other tests.
        Video.setBaseDirectory(new File(Video.getBaseDirectory(), "missing/Movies").getPath());
        try {
            Norratia.newVideo(64, 48, true);
            fail();
        } catch (java.io.IOException e) {
            assertFalse(Norratia.recordFrame(bytes(10, 'a')));
        } finally {
            Video.setBaseDirectory(null);
        }
    }

    @Test
    public void recordingWithoutThumbnailFails() throws Exception {
        Video v = video(false);
        // Makes the metadata retriever throw for this video's file, so no thumbnail can be taken
        // and stopping with true reports onRecordingFailed.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(v.getVideoFile().getAbsolutePath()),
                new IllegalArgumentException());
        v.startRecording();
        Norratia.recordFrame(bytes(10, 'a'));
        v.stopRecording(true);
        assertEquals("failed", heard);
    }
}

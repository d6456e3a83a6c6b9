/*
 * Sets up the device pieces the SDK touches under Robolectric: a fixed ANDROID_ID in secure
 * settings, pass-through H.264 and AAC encoders, and an AAC entry in the codec list. When a
 * video's input runs out, the H.264 encoder registers thumbnail metadata and a frame for every
 * recording directory, so the retriever later finds them. Tests call setUp before Norratia.start.
 */
package com.norratia.android;

import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The device under Robolectric: its ANDROID_ID, H.264 and AAC encoders that pass their input
 * through, and a 64x48 thumbnail frame for each recording under the base directory once its video
 * ends.
 */
public class TestDevice {
    public static final String ANDROID_ID = "9f3c2a71b0d4e856";

    public static void setUp() {
        setAndroidId(ANDROID_ID);
        String aac = "audio/mp4a-latm";
        // Video buffers are 1 << 18 = 262144 bytes; input is copied to output unchanged, and an
        // empty input, which comes when the video ends, first registers the thumbnails.
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(1 << 18, 1 << 18, (in, out) -> {
            if (!in.hasRemaining()) thumbnails();
            out.put(in);
        }));
        ShadowMediaCodec.addEncoder(aac, new CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Lists an AAC encoder with a 24000 Hz stereo format, so a codec-list lookup for an AAC
        // encoder finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(aac).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(aac, 24000, 2)).build()).build());
    }

    static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * For each directory under the base directory, registers 64x48 size and a 1000 ms duration for
     * its video.mp4, plus a blank ARGB frame at 500000 µs, which is 0.5 s, the middle of that
     * duration.
     */
    private static void thumbnails() {
        for (File dir : new File(Video.getBaseDirectory()).listFiles(File::isDirectory)) {
            String path = new File(dir, "video.mp4").getAbsolutePath();
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
    }
}

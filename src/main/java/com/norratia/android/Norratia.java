package com.norratia.android;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * The SDK's entry point. A game calls start() once, then makes recordings with newVideo(),
 * hands each frame to recordFrame() and its audio to writeAudio().
 */
public class Norratia {

	private static final String VERSION = "1.0";
	private static final String MIXPANEL_TOKEN = "norratia-sdk";

	private static Context context;
	private static MixpanelAPI mixpanel;
	private static final AuthCenter authCenter = new AuthCenter();
	private static AndroidVideoWriter writer;
	private static final int VIDEO_BITRATE = 2000000;

	private static String defaultYoutubeDescription, defaultFacebookDescription,
			defaultTwitterDescription, defaultYoutubeKeywords;

	/**
	 * Set while the current recording takes audio. Audio handed in is kept only while the
	 * circular buffer is enabled, from the first encoded video sample until the recording stops.
	 */
	static boolean circularBufferMode;
	private static boolean circularBufferEnabled;
	// 16-bit stereo PCM at 24 kHz is 96,000 bytes a second; the buffer holds two seconds.
	private static final byte[] audioBuffer = new byte[2 * 4 * VideoWriter.KC_AUDIO_SAMPLING_FREQUENCY];
	private static int audioReadPos, audioCount;

	/**
	 * Keeps the context, sets the developer credentials, makes the base directory and the
	 * Mixpanel instance, and applies the default sample rates.
	 */
	public static void start(Context ctx, String developerKey, String developerSecret) {
		context = ctx.getApplicationContext();
		Video.setDeveloperCredentials(developerKey, developerSecret);
		new File(Video.getBaseDirectory()).mkdirs();
		mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
		NorratiaAnalytics.setRates(0, 0, 0, 0);
	}

	public static void track(String eventName, JSONObject properties, NorratiaAnalytics.KC_ANALYTICS_TYPE type) {
		NorratiaAnalytics.sharedInstance().track(eventName, properties, type);
	}

	public static MixpanelAPI getMixpanel() {
		return mixpanel;
	}

	public static Context getContext() {
		return context;
	}

	public static String version() {
		return VERSION;
	}

	static void debugLog(String message) {
		Log.d("Norratia", message);
	}

	public static AuthCenter getAuthCenter() {
		return authCenter;
	}

	/**
	 * Makes a new recording of frames of the given size, with the game's audio when audio is
	 * true. Throws IOException when the video encoder or the file can't be had.
	 */
	public static Video newVideo(int width, int height, boolean audio) throws IOException {
		AndroidVideoWriter videoWriter = new AndroidVideoWriter();
		videoWriter.setupEncoders(width, height, audio, false);
		if (videoWriter.videoEncoder == null)
			throw new IOException("Norratia: video codec could not construct.");
		circularBufferMode = videoWriter.audioEncoder != null;
		writer = videoWriter;
		try {
			return new Video(videoWriter);
		} catch (IOException e) {
			videoWriter.releaseCodecs();
			throw e;
		}
	}

	/**
	 * Hands one frame of the game to the current recording. Returns false when the frame was
	 * not taken, as when the recording is paused or stopped.
	 */
	public static boolean recordFrame(byte[] frame) {
		AndroidVideoWriter videoWriter = writer;
		return videoWriter != null && videoWriter.encodeFrame(new FrameEvent(new FrameData(videoWriter, frame)));
	}

	/**
	 * Takes the game's audio, 16-bit stereo PCM at 24 kHz, except while the recording is paused.
	 * When the buffer is full the oldest bytes are overwritten.
	 */
	public static synchronized void writeAudio(byte[] pcm, int length) {
		if (!circularBufferEnabled || writer.paused)
			return;
		for (int i = 0; i < length; i++) {
			audioBuffer[(audioReadPos + audioCount) % audioBuffer.length] = pcm[i];
			if (audioCount < audioBuffer.length)
				audioCount++;
			else
				audioReadPos = (audioReadPos + 1) % audioBuffer.length;
		}
	}

	static synchronized int availableAudioBytes() {
		return audioCount;
	}

	/**
	 * Fills buf from its start with length bytes of buffered audio, and with silence past what
	 * is buffered.
	 */
	static synchronized void obtainAudioBytes(ByteBuffer buf, int length) {
		buf.clear();
		for (int i = 0; i < length; i++) {
			if (audioCount > 0) {
				buf.put(audioBuffer[audioReadPos]);
				audioReadPos = (audioReadPos + 1) % audioBuffer.length;
				audioCount--;
			} else {
				buf.put((byte) 0);
			}
		}
	}

	/**
	 * Disabling drops what is buffered, so a new recording starts without the old audio.
	 */
	static synchronized void setCircularBufferEnabled(boolean enabled) {
		circularBufferEnabled = enabled;
		if (!enabled)
			audioReadPos = audioCount = 0;
	}

	static int getVideoBitrate() {
		return VIDEO_BITRATE;
	}

	public static void setDefaultYoutubeDescription(String description) {
		defaultYoutubeDescription = description;
	}

	public static void setDefaultFacebookDescription(String description) {
		defaultFacebookDescription = description;
	}

	public static void setDefaultTwitterDescription(String description) {
		defaultTwitterDescription = description;
	}

	public static void setDefaultYoutubeKeywords(String keywords) {
		defaultYoutubeKeywords = keywords;
	}

	static String getDefaultYoutubeDescription() {
		return defaultYoutubeDescription;
	}

	static String getDefaultFacebookDescription() {
		return defaultFacebookDescription;
	}

	static String getDefaultTwitterDescription() {
		return defaultTwitterDescription;
	}

	static String getDefaultYoutubeKeywords() {
		return defaultYoutubeKeywords;
	}
}

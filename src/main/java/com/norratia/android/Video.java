package com.norratia.android;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single recorded video. It can also upload that video
 * to the Norratia server.
 */
public class Video {

	/**
	 * Stages of an upload. A new Video starts at KC_UPLOAD_READY with uploadedPart and
	 * uploadRetryCount at 0.
	 */
	public static enum VideoUploadStatus {
		KC_UPLOAD_READY,
		KC_UPLOAD_STARTED,
		KC_UPLOAD_S3_CREDENTIALS,
		KC_UPLOAD_S3_THUMBNAIL,
		KC_UPLOAD_S3_UPLOADED,
		KC_UPLOAD_POST_S3_POST,
		KC_UPLOAD_COMPLETED
	}

	private VideoWriter videoWriter;
	private MediaMuxer muxer; // guarded by synchronized (muxer) when
	// manipulated from multiple threads
	private boolean muxerStarted;
	private int videoTrackIndex, audioTrackIndex;
	private boolean hasAudioTrack;
	private Uploader uploader;

	public int uploadedPart;
	public VideoUploadStatus uploadStatus;
	public int uploadRetryCount;

	String title;

	String videoUrl;

	// random id that names this recording's directory
	String sessionId;

	public String uploadId;

	String videoBucketName;

	String thumbnailUrl;
	String addedAt;
	String thumbnailBucketName;

	public String[] etags;

	String appId;

	boolean finished;
	boolean recordingSaved;

	String appName;
	String videoId;

	JSONObject metadata;

	String youtubeDescription, facebookDescription, twitterDescription, youtubeKeywords;
	String level;
	double score;
	public boolean thumbnailUploaded;

	public void setMetadataDict(String metadataDict) throws JSONException {
		metadata = new JSONObject(metadataDict);
	}

	public void setMetadata(String key, long value) throws JSONException {
		metadata.put(key, value);
	}

	public void setMetadata(String key, int value) throws JSONException {
		metadata.put(key, value);
	}

	public void setMetadata(String key, double value) throws JSONException {
		metadata.put(key, value);
	}

	public void setMetadata(String key, String value) throws JSONException {
		metadata.put(key, value);
	}

	public void setMetadata(String key, boolean value) throws JSONException {
		metadata.put(key, value);
	}

	public void setYoutubeDescription(String decsription) {
		youtubeDescription = decsription;
	}

	public void setYoutubeKeywords(String words) {
		youtubeKeywords = words;
	}

	public void setFacebookDescription(String description) {
		facebookDescription = description;
	}

	public void setTwitterDescription(String description) {
		twitterDescription = description;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public int getMetadataInt(String key) throws JSONException {
		return metadata.getInt(key);
	}

	public long getMetadataLong(String key) throws JSONException {
		return metadata.getLong(key);
	}

	public double getMetadataDouble(String key) throws JSONException {
		return metadata.getDouble(key);
	}

	public String getMetadataString(String key) throws JSONException {
		return metadata.getString(key);
	}

	public boolean getMetadataBoolean(String key) throws JSONException {
		return metadata.getBoolean(key);
	}

	public String getYoutubeDescription() {
		return youtubeDescription;
	}

	public String getYoutubeKeywords() {
		return youtubeKeywords;
	}

	public String getFacebookDescription() {
		return facebookDescription;
	}

	public String getTwitterDescription() {
		return twitterDescription;
	}

	public String getLevel() {
		return level;
	}

	public double getScore() {
		return score;
	}

	double duration;

	VideoStatusListener listener;

	private static String developerKey, developerSecret;

	public static String getDeveloperKey() {
		return developerKey;
	}

	static void setDeveloperCredentials(String key, String secret) {
		developerKey = key;
		developerSecret = secret;
	}

	private static String baseDirectory;

	/**
	 * Builds a 16-character id from the 62 letters and digits. The seed is the clock in
	 * milliseconds cut to an int, so two calls in the same millisecond return the same id.
	 */
	private static String generateSessionId() {
		Random rand = new Random((int) (new Date().getTime()));
		String validAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

		String out = "";
		int alphaLen = validAlphabet.length();
		for (int i = 0; i < 16; i++) {
			// nextInt() can be negative and Java's % keeps the sign: -5 % 62 = -5, and (-5 + 62) %
			// 62 = 57 puts it back in range.
			int index = rand.nextInt() % alphaLen;
			index = (index + alphaLen) % alphaLen;
			out += validAlphabet.substring(index, index + 1);
		}

		return out;
	}

	/**
	 * The session id must exist before any path is built. mkdir creates only the last level, so
	 * the base directory must already exist.
	 */
	Video(VideoWriter writer) throws IOException {
		this.videoWriter = writer;
		this.sessionId = generateSessionId();

		String sessionDir = getSessionDirectory();
		new File(sessionDir).mkdir();

		uploadedPart = 0;
		uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
		uploadId = null;
		uploadRetryCount = 0;

		// The writer needs this Video before it can write samples or stop the muxer.
		writer.setVideo(this);

	    metadata = new JSONObject();
	    youtubeDescription = "Check out my awesome gameplay.";
		facebookDescription = "Check out my awesome gameplay.";
		twitterDescription = "Check out my awesome gameplay.";
		youtubeKeywords = "Mobile Games, Recording, Norratia, Android";
		if (Norratia.getDefaultYoutubeDescription() != null)
			youtubeDescription = Norratia.getDefaultYoutubeDescription();
		if (Norratia.getDefaultFacebookDescription() != null)
			facebookDescription = Norratia.getDefaultFacebookDescription();
		if (Norratia.getDefaultTwitterDescription() != null)
			twitterDescription = Norratia.getDefaultTwitterDescription();
		if (Norratia.getDefaultYoutubeKeywords() != null)
			youtubeKeywords = Norratia.getDefaultYoutubeKeywords();

		level = "1";
		score = 1000;

		// setup the manifest
		updateManifest(this);

		// prepare the muxer
		try {
			// If the muxer cannot be created, the error is printed and passed on to the caller.
			String path = getVideoPath();
			muxer = new MediaMuxer(path,
					MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Returns false only when an exception is thrown, for example when list() returns null for an
	 * unreadable directory. A delete() that returns false still gives true.
	 */
	static boolean deleteRecursively(File src)
	{
		boolean success = false;
		try
		{
			if (src.isDirectory())
			{
				if(src.list().length != 0)
				{
					String[] files = src.list();
					for (String file : files)
					{
						// recursive delete
						File srcFile = new File(src, file);
						deleteRecursively(srcFile);
					}
					// Directory should be empty at this point.
					if (src.list().length == 0)
						src.delete();
				}
				else
					src.delete();
			}
			else
				src.delete();
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Runs for every new Video. Only the new session's line survives unchanged; each older line is
	 * kept only if deleting its directory threw.
	 */
	private static void updateManifest(Video vid) {
		String norratiaManifestFile = "norratia-manifest.txt";

		// each line is "<timestamp> <sessionId>"; delete the session directories
		// that are not being uploaded and keep only lines whose deletion failed
		String fileContents = "";
		try {
			String norratiaFilePath = Video.getBaseDirectory() + "/" + norratiaManifestFile;
			File file = new File(norratiaFilePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Read contents
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines with fewer than two fields are not copied back, so they vanish from the
				// manifest.
				String[] parts = line.split("\\s+");
				if (parts.length >=2 ) {
					String sessionName = parts[1];
					String sessionPath = Video.getBaseDirectory() + "/" + sessionName;
					File sessionDir = new File(sessionPath);
					// A name such as ".." or one with separators can resolve outside the base
					// directory. Such lines are skipped and also dropped from the rewrite.
					if (!isInBaseDirectory(sessionDir))
						continue;
					// An active upload's directory is left on disk, but its line is not kept, so
					// later runs do not revisit it.
					if (!Uploader.isActive(sessionName) && !deleteRecursively(sessionDir))
						fileContents += line+"\n";
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Rewrite the manifest with the kept lines and this session
		try {
			String norratiaFilePath = Video.getBaseDirectory() + "/" + norratiaManifestFile;
			File file = new File(norratiaFilePath);
			// false truncates the file, so the kept lines plus the new one replace everything.
			FileWriter writer = new FileWriter(file, false);
			try {
				writer.write(fileContents);
				writer.write(((new Date().getTime()) + " " + vid.sessionId + "\n"));
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing. Only paths strictly below the
	 * base pass: with base /sdcard/Movies the prefix is "/sdcard/Movies/", so "/sdcard/Movies2/x"
	 * and the base itself both fail. An IOException counts as outside.
	 */
	private static boolean isInBaseDirectory(File dir) {
		try {
			String basePath = new File(Video.getBaseDirectory()).getCanonicalPath();
			String dirPath = dir.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return dirPath.startsWith(prefix) && dirPath.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	public void setListener(VideoStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the Android MediaMuxer so it is ready to receive samples.
	 * 
	 * @param videoFormat {@link MediaFormat} corresponding to the video track.
	 * @param audioFormat {@link MediaFormat} corresponding to the audio track,
	 * or null for a video-only recording.
	 */
	final void startMuxer(MediaFormat videoFormat, MediaFormat audioFormat) {
		// MediaMuxer takes tracks only before start(), so the tracks are added here once. Later
		// calls do nothing.
		synchronized (muxer) {
			if (!muxerStarted) {
				this.videoTrackIndex = muxer.addTrack(videoFormat);
				hasAudioTrack = audioFormat != null;
				if (hasAudioTrack)
					this.audioTrackIndex = muxer.addTrack(audioFormat);
				muxer.start();
				muxerStarted = true;
			}
		}
	}

	/**
	 * Writes one encoded video H264 access unit to the mp4 file.  Called by the {@link VideoWriter}.
	 * @param sample Data containing the video access unit that should be written.
	 * @param info {@link MediaCodec.BufferInfo} describing the sample
	 */
	final void writeVideoSample(ByteBuffer sample, MediaCodec.BufferInfo info) {
		// Codec config data is skipped here because the muxer takes it from the track's
		// MediaFormat.
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
			return; // config was written at format
		if (info.size == 0)
			return;

		// This narrows the shared buffer to exactly this sample; the muxer reads from position to
		// limit.
		sample.position(info.offset);
		sample.limit(info.offset + info.size);
		synchronized (muxer) {
			muxer.writeSampleData(videoTrackIndex, sample, info);
		}
	}

	/**
	 * Writes one encoded AAC audio sample to the mp4 file.  Called by the {@link VideoWriter}.
	 * @param sample Encoded data to write; can be null as long as info.size is 0.
	 * @param info {@link MediaCodec.BufferInfo} describing the sample
	 */
	final void writeAudioSample(ByteBuffer sample, MediaCodec.BufferInfo info) {
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
			return; // config was written at format
		if (info.size == 0)
			return;
		// Audio is dropped when the muxer was started without an audio track.
		if (!hasAudioTrack)
			return;

		sample.position(info.offset);
		sample.limit(info.offset + info.size);
		synchronized (muxer) {
			muxer.writeSampleData(audioTrackIndex, sample, info);
		}
	}
	
	/**
	 * Stops the Android MediaMuxer, saves the thumbnail and notifies the listener.
	 */
	final void stopMuxer() {
		// This runs once per started muxer. After release() the muxer cannot be restarted, and
		// muxerStarted is cleared whether saving worked or failed.
		synchronized (muxer) {
			if (muxerStarted) {
				try {
					muxer.stop();
					muxer.release();
					// Its result is ignored here. A null thumbnail throws on compress and lands in
					// the failure branch.
					saveThumbnail();
					recordingSaved = true;
					if (listener != null) listener.onRecordingSaved(this);
				} catch (Exception e) {
					muxer.release();
					finished = false;
					recordingSaved = false;
					e.printStackTrace();
					if (listener != null) listener.onRecordingFailed(this);
				}
				muxerStarted = false;
			}
		}
	}

	private boolean saveThumbnail() {
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(getVideoPath(),
				MediaStore.Images.Thumbnails.MINI_KIND);
		File out = new File(getThumbnailPath());
		// The stream is closed also when there is no thumbnail and compress throws.
		try (FileOutputStream stream = new FileOutputStream(out)) {
			thumb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	static void setBaseDirectory(String dir) {
		baseDirectory = dir;
	}

	/**
	 * Without an explicit base directory, recordings go under the external storage "Movies"
	 * folder.
	 */
	static String getBaseDirectory() {
		return baseDirectory == null ? Environment
				.getExternalStorageDirectory().getPath() + "/Movies"
				: baseDirectory;
	}

	private String getSessionDirectory() {
		return getBaseDirectory() + "/" + sessionId;
	}

	final File getVideoFile() {
		return new File(getVideoPath());
	}

	private String getVideoPath() {
		return getSessionDirectory() + "/video.mp4";
	}

	final File getThumbnailFile() {
		return new File(getThumbnailPath());
	}

	final String getThumbnailPath() {
		return getSessionDirectory() + "/thumbnail.jpg";
	}

	/**
	 * Starts video recording.
	 */
	public void startRecording() {
		videoWriter.startEncoding();
	}

	/**
	 * Stops video recording.
	 * 
	 * @param drainQueue Whether to drain the queued frames first.
	 */
	public void stopRecording(boolean drainQueue) {
		videoWriter.stopEncoding(drainQueue);
	}

	public void pauseRecording() {
		videoWriter.pauseRecording();
	}

	public void resumeRecording() {
		videoWriter.resumeRecording();
	}

	/**
	 * Needs at least 5 characters and no space, tab or newline. A null credential throws
	 * NullPointerException.
	 */
	private static boolean isValidCredential(String str) {
		return !(str.length() < 5 || str.contains(" ") || str.contains("\t") || str
				.contains("\n"));
	}

	final boolean hasInvalidCredentials() {
		return !(isValidCredential(developerKey) && isValidCredential(developerSecret));
	}

	/**
	 * The first call creates the Uploader with the credentials set at that moment, and later calls
	 * reuse it.
	 */
	public void upload(Sharer sharer) {
		if (uploader == null)
			uploader = new Uploader(developerKey, developerSecret);
		uploader.startUpload(this, sharer);
	}

	public boolean filesExist() {
		// Holding the muxer lock keeps this check from running while stopMuxer is finishing the
		// file and thumbnail.
		synchronized (muxer) {
			File vidFile = getVideoFile(), thumbFile = getThumbnailFile();
			return vidFile.exists() && thumbFile.exists();
		}
	}

	/**
	 * Unlike filesExist, this requires both files to be readable, not just present.
	 */
	public boolean isReady() {
		File vidFile = getVideoFile();
		File thumbFile = getThumbnailFile();
		return (thumbFile.canRead() && vidFile.canRead());
	}
}

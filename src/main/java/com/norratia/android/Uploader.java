/*
 * Runs one video upload as a chain of HTTP requests, each step on a new thread: ask the server for
 * a video id, fetch temporary S3 credentials, put the thumbnail, start an S3 multipart upload,
 * send the parts, complete the upload, then tell the server. Each step is an HttpRequestRunnable
 * subclass whose success handler builds and starts the next step. The shared Video object carries
 * the progress (uploadStatus, thumbnailUploaded, uploadId, etags, uploadedPart), so a retried
 * attempt can skip the steps that already succeeded. A failure in any step goes to
 * HttpRequestRunnable.run's catch, which tracks an event chosen by status, resets the status and
 * calls video.upload(null) again until more than three attempts have failed.
 */
package com.norratia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.norratia.android.Video.VideoUploadStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the developer key and secret that go into server request bodies; inner step classes reach
 * them through Uploader.this.
 */
final class Uploader {
	String developerKey;
	String developerSecret;
	/**
	 * Namespace-aware factory shared by StartUploadToS3 to read the UploadId out of S3's XML
	 * reply.
	 */
	private static XmlPullParserFactory xmlPullParserFactory;
	/**
	 * Session ids of uploads started and not yet completed; every access locks the set itself,
	 * because upload steps run on their own threads.
	 */
	private static Set<String> activeUploadIds;
	
	static {
		try {
			xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			activeUploadIds = new HashSet<String>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Norratia server's address, and S3's with %s for the bucket; the system properties
	 * norratia.server and norratia.s3 point them elsewhere.
	 */
	static String serverUrl() {
		// Callers append paths such as "api/auth/sts/" directly, so a replacement value needs its
		// trailing slash.
		return System.getProperty("norratia.server", "https://www.videoshare.example/");
	}

	static String s3Url(String bucket) {
		return String.format(System.getProperty("norratia.s3", "https://%s.s3.amazonaws.com/"), bucket);
	}

	Uploader(String devKey, String devSecret) {
		developerKey = devKey;
		developerSecret = devSecret;
	}
	
	static boolean isActive(String sessionId) {
		boolean isActive;
		synchronized (activeUploadIds) {
			// Read under the set's lock so that adds and removes made by upload threads are seen.
			isActive = activeUploadIds.contains(sessionId);
		}
		return isActive;
	}
	
	final void startUpload(Video v, Sharer s) {
		final String url = serverUrl() + "api/video/upload/params/";

		// Locking on this makes the status check and the switch to STARTED one step, so concurrent
		// calls through the same Uploader start the chain for a video only once.
		synchronized (this) {
			// Relies on enum order: any status at or past STARTED means a chain is running or
			// done; only COMPLETED calls onUploadCompleted again, the others return silently. A
			// retry works because the failure path first resets the status to READY.
			if (v.uploadStatus.ordinal() >= VideoUploadStatus.KC_UPLOAD_STARTED.ordinal()) {
				if (v.uploadStatus.ordinal() == VideoUploadStatus.KC_UPLOAD_COMPLETED.ordinal()) {
					v.listener.onUploadCompleted(v);
				}
			} else {
				synchronized (activeUploadIds) {
					activeUploadIds.add(v.sessionId);
				}
				// The network type only labels the analytics event; the upload starts even when it
				// is "Not Reachable".
				final ConnectivityManager connManager = (ConnectivityManager) Norratia.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo info = connManager.getActiveNetworkInfo();
				final boolean hasNetwork = info != null && info.isConnectedOrConnecting();
				final boolean isWiFi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
				final String networkStatus;
				if (!hasNetwork) {
					networkStatus = "Not Reachable";
				} else if (isWiFi) {
					networkStatus = "WiFi";
				} else {
					networkStatus = "WWAN";
				}
				final JSONObject prop = new JSONObject();
				try {
					prop.put("Network Status", networkStatus);
					// Whole parts only: a 12 MiB file gives 12 / 5 = 2 here, while StartUploadToS3
					// also counts the shorter last part and sends 3.
					final int numberOfParts = (int) (v.getVideoFile().length() / UploadToS3.genericPartSize);
					prop.put("Upload Part Size", (int) UploadToS3.genericPartSize);
					prop.put("Number of Parts", numberOfParts);
					prop.put("Attempt Number", v.uploadRetryCount);
					prop.put("Video Id", v.videoId);
				} catch (JSONException e1) {}
				// Tracking still runs when a put fails, with whatever prop holds by then.
				Norratia.track("UploadStarting", prop, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
				// Set before the thread starts, so a repeated call sees STARTED and does nothing.
				v.uploadStatus = VideoUploadStatus.KC_UPLOAD_STARTED;
				Thread t = new Thread(new RequestVideoId(v, url, s));
				t.start();
			}
		}
	}

	/**
	 * Base step: POSTs assembleJSON's text to url and, on status 200, passes the response to
	 * handleResponse and the body text to handleResponseString; subclasses override these to store
	 * results and start the next step.
	 */
	public class HttpRequestRunnable implements Runnable {
		String url;
		Video video;

		HttpRequestRunnable() {
		}

		HttpRequestRunnable(Video v, String u) {
			video = v;
			url = u;
		}

		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse response = httpClient.execute(createRequest());
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// The body is read before the status check so it can be printed for an error
				// status.
				String responseString = EntityUtils.toString(response.getEntity());

				// Only 200 counts as success; any other status, and any RuntimeException a handler
				// throws after a parse error, lands in the catch below.
				if (statusCode == 200) {
					handleResponse(response);
					if (responseString != null) {
						handleResponseString(responseString);
					}
				} else {
					System.out.println("Error: " + statusLine.toString());
					System.out.println("response string: " + responseString);
					throw new Exception();
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					JSONObject prop;
					// The status at failure names the failed step; a status not listed here
					// records no event but still goes on to the retry below.
					switch (video.uploadStatus) {
					case KC_UPLOAD_READY:
					case KC_UPLOAD_STARTED:
						prop = new JSONObject();
						prop.put("Reason", "Invalid Amazon Credentials");
						prop.put("Video Id", video.videoId);
						Norratia.track("UploadFailed", prop, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
						break;
					case KC_UPLOAD_S3_CREDENTIALS:
						prop = new JSONObject();
						prop.put("Reason", "Amazon Exception");
						prop.put("Video Id", video.videoId);
						Norratia.track("ThumbnailUploadFailed", prop, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
						break;
					case KC_UPLOAD_S3_THUMBNAIL:
						prop = new JSONObject();
						prop.put("Reason", "Amazon Error");
						prop.put("Video Id", video.videoId);
						Norratia.track("UploadFailed", prop, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
						break;
					case KC_UPLOAD_S3_UPLOADED:
						prop = new JSONObject();
						prop.put("Video Id", video.videoId);
						Norratia.track("UploadCompletedHttpPostFailed", prop, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
						break;
					}
				} catch (Exception e2) {
				}
				// READY lets a new startUpload pass its status check. Example: the first failure
				// raises uploadRetryCount from 0 to 1 and retries; the fourth failure raises it to
				// 4 and calls onUploadFailed instead.
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
				video.uploadRetryCount++;
				
				if (video.uploadRetryCount > 3) {
					video.listener.onUploadFailed(video);
				} else {
					video.upload(null);
				}
			}
		}

		/**
		 * UploadToS3 replaces this with a signed S3 request; the version here is used by the
		 * server steps.
		 */
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost request = null;
			try {
				request = new HttpPost(url);
				request.setHeader("Content-Type", "application/json");
				request.setEntity(new StringEntity(assembleJSON(video)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return request;
		}

		protected String assembleJSON(Video v) {
			// Body for steps that send no parameters, such as RequestS3Creds.
			return "{}";
		}

		public void handleResponseString(String responseString) {
			// No-op by default; subclasses override
		}

		public void handleResponse(HttpResponse response) {
			// No-op by default; subclasses override
		}
	}

	/**
	 * First step: posts the developer credentials, platform details, video fields and sharing
	 * choices, and receives the video id, bucket names and URLs.
	 */
	public class RequestVideoId extends HttpRequestRunnable {
		private Uploader uploader;
		public static final String PREFS_NAME = "NorratiaPrefs";
		private Sharer sharer;

		RequestVideoId(Video v, String u, Sharer s) {
			super(v, u);
			uploader = Uploader.this;
			sharer = s;
		}

		@Override
		public void run() {
			// A videoId stored by an earlier attempt's response means this request already
			// succeeded.
			if (video.videoId != null) {
				// video id already known: go straight to the S3 credentials
				Thread t = new Thread(uploader.new RequestS3Creds(video));
				t.start();
			} else {
				super.run();
			}
		}

		@Override
		protected String assembleJSON(Video v) {
			// If building the JSON throws, an empty body is posted.
			String prettystring = "";
			try {
				JSONObject message = new JSONObject();
				message.put("developer_key", uploader.developerKey);
				message.put("developer_secret", uploader.developerSecret);
				message.put("sdk_version", Norratia.version());
				message.put("platform", "Android");
				message.put("platform_version", Build.VERSION.RELEASE);
				message.put("platform_api_level", Build.VERSION.SDK_INT);
				
				JSONObject videoParams = new JSONObject();
				videoParams.put("title", v.title);
				videoParams.put("message", sharer.message);
				videoParams.put("description", v.youtubeDescription);
				videoParams.put("facebook_description", v.facebookDescription);
				videoParams.put("twitter_description", v.twitterDescription);
				videoParams.put("keywords", v.youtubeKeywords);
				videoParams.put("level", v.level);
				videoParams.put("score", v.score);
				// The metadata is sent as its string form, a string nested in the JSON rather than
				// an object.
				videoParams.put("developer_metadata", v.metadata.toString());
				Norratia.debugLog("Starting to upload video with title: " + v.title);
				videoParams.put("has_live_voice_overlay", false);
				videoParams.put("video_duration", v.duration);
				
				JSONObject shareOn = new JSONObject();
				shareOn.put("facebook", sharer.facebookEnabled);
				shareOn.put("twitter", sharer.twitterEnabled);
				shareOn.put("youtube", sharer.youtubeEnabled);
				shareOn.put("email", sharer.emailEnabled);
				
				videoParams.put("share_on", shareOn);
				message.put("video_params", videoParams);

				prettystring = message.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return prettystring;
		}

		@Override
		public void handleResponseString(String responseString) {
			// Each getString throws if its key is missing. Exceptions here are passed on to the
			// retry path in run.
			try {
				// The fields are assigned one by one, so a missing key stops at that key with the
				// earlier fields already set on the video.
				JSONObject responseJSON = new JSONObject(responseString);
				video.addedAt = responseJSON.getString("added_at");
				video.appId = responseJSON.getString("app_id");
				video.videoId = responseJSON.getString("video_id");
				video.videoBucketName = responseJSON.getString("video_bucket_name");
				video.thumbnailUrl = responseJSON.getString("thumbnail_url");
				video.thumbnailBucketName = responseJSON.getString("thumbnail_bucket_name");
				video.title = responseJSON.getString("title");
				video.videoUrl = responseJSON.getString("video_url");
				video.appName = responseJSON.getString("app_name");
				if (video.listener != null) {
					video.listener.onVideoIdReceived(video);
				}
				
				// The status is still STARTED here, so a failed credentials request is tracked as
				// UploadFailed.
				Thread t = new Thread(uploader.new RequestS3Creds(video));
				t.start();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Posts "{}" to the STS endpoint and passes the returned temporary key, access key and session
	 * token to the thumbnail step.
	 */
	public class RequestS3Creds extends HttpRequestRunnable {
		private Uploader uploader;

		RequestS3Creds(Video v) {
			super(v, serverUrl() + "api/auth/sts/");
			uploader = Uploader.this;
		}

		@Override
		public void handleResponseString(String responseString) {
			try {
				JSONObject credsJSON = new JSONObject(responseString);
				String secretKey = credsJSON.getString("secret_key");
				String accessKey = credsJSON.getString("access_key");
				String sessionToken = credsJSON.getString("session_token");
				
				// The status moves only after all three values are read; the credentials travel to
				// each later step through constructors and are not stored on the video.
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_CREDENTIALS;

				Thread t = new Thread(uploader.new UploadThumbnailToS3(video, secretKey, accessKey, sessionToken));
				t.start();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Base for requests sent straight to S3: signs them with the HMAC-SHA1 Authorization header
	 * and the session token, lets subclasses attach a body through addEntity, and keeps the
	 * inherited run and retry logic.
	 */
	public class UploadToS3 extends HttpRequestRunnable {
		/**
		 * 5 MiB, i.e. 5,242,880 bytes: the size of every part but the last.
		 */
		protected static final long genericPartSize = 5 * 1024 * 1024;
		String secretKey;
		String accessKey;
		String sessionToken;
		private String httpMethod;
		private String contentType;
		private String suffix;
		String bucketName;
		String objectKey;

		UploadToS3(Video v, String u, String secret_key, String access_key, String session_token, String method, String type, String querySuffix) {
			super();
			video = v;
			url = u;
			secretKey = secret_key;
			accessKey = access_key;
			sessionToken = session_token;
			httpMethod = method;
			contentType = type;
			suffix = querySuffix;
			// Defaults to the video bucket with the videoId as object key; UploadThumbnailToS3
			// replaces both.
			bucketName = video.videoBucketName;
			objectKey = video.videoId;
		}

		protected String makeDateString() {
			// GMT with a US locale gives the English day and month names the HTTP Date header
			// uses; the same string goes into the signature and the Date header so they match.
			final TimeZone tz = TimeZone.getTimeZone("GMT");
			final Calendar cal = Calendar.getInstance(tz);
			final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			dateFormat.setTimeZone(tz);
			return dateFormat.format(cal.getTime());
		}

		protected String makeSignature(String dateString) {
			// The string to sign: method, an empty Content-MD5 line, content type, date, the
			// x-amz-security-token header, then the resource /bucket/key; the content type must
			// equal the Content-Type header sent.
			String sign = httpMethod + "\n\n" + contentType + "\n" + dateString + "\nx-amz-security-token:" + sessionToken + "\n/" + bucketName + "/" + objectKey;
			// The subresource goes after '?', e.g. suffix "uploads" gives "/bucket/id?uploads";
			// the thumbnail passes "" and signs the bare key.
			if (suffix != null && !suffix.equals("")) {
				sign += "?" + suffix;
			}

			String signature = "";
			SecretKeySpec signKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
			try {
				final Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(signKey);
				final byte[] rawHmac = mac.doFinal(sign.getBytes());
				// NO_WRAP keeps the Base64 text on one line so it fits in a header value.
				signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return signature;
		}

		@Override
		public HttpEntityEnclosingRequestBase createRequest() {
			final String date = makeDateString();
			final String signature = makeSignature(date);

			HttpEntityEnclosingRequestBase request = null;
			if (httpMethod == "PUT") {
				request = new HttpPut(url);
			} else {
				request = new HttpPost(url);
			}
			request.addHeader("Authorization", "AWS " + accessKey + ":" + signature);
			request.addHeader("User-Agent", "");
			request.addHeader("Date", date);
			// The Host header is built from the bucket name alone, whatever the norratia.s3
			// property makes of the URL.
			request.addHeader("Host", bucketName + ".s3.amazonaws.com");
			request.addHeader("Content-Type", contentType);
			request.addHeader("x-amz-security-token", sessionToken);
			// Called last so a subclass body goes onto the request that already carries all
			// headers.
			addEntity(request);
			return request;
		}

		void addEntity(HttpEntityEnclosingRequestBase request) {
		}
	}

	/**
	 * PUTs the thumbnail file as "<videoId>-thumbnail" in the thumbnail bucket, then starts the
	 * multipart upload.
	 */
	public class UploadThumbnailToS3 extends UploadToS3 {
		private Uploader uploader;

		UploadThumbnailToS3(Video v, String secret_key, String access_key, String session_token) {
			super(v, s3Url(v.thumbnailBucketName) + v.videoId + "-thumbnail", secret_key, access_key, session_token, "PUT", "image/jpg", "");
			uploader = Uploader.this;
			bucketName = v.thumbnailBucketName;
			objectKey = v.videoId + "-thumbnail";
		}
		
		@Override
		public void run() {
			// A retried attempt whose thumbnail already went up moves straight on with the same
			// credentials.
			if (video.thumbnailUploaded) {
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
				Thread t = new Thread(uploader.new StartUploadToS3(video, secretKey, accessKey, sessionToken));
				t.start();
			} else {
				super.run();				
			}
		}

		@Override
		protected void addEntity(HttpEntityEnclosingRequestBase request) {
			File tempFile = video.getThumbnailFile();
			request.setEntity(new FileEntity(tempFile, "image/jpg"));
		}

		@Override
		public void handleResponse(HttpResponse response) {
			// Recorded on the video so a later retry skips this upload.
			video.thumbnailUploaded = true;
			video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
			Thread t = new Thread(uploader.new StartUploadToS3(video, secretKey, accessKey, sessionToken));
			t.start();
		}
	}

	/**
	 * POSTs to "?uploads" to open a multipart upload; S3 replies with XML holding the UploadId.
	 */
	public class StartUploadToS3 extends UploadToS3 {
		private Uploader uploader;

		StartUploadToS3(Video v, String secret_key, String access_key, String session_token) {
			super(v, s3Url(v.videoBucketName) + v.videoId + "?uploads", secret_key, access_key, session_token, "POST", "video/mp4", "uploads");
			uploader = Uploader.this;
		}

		@Override
		public void run() {
			// Resumes after the last part that succeeded, reusing the stored uploadId and ETags
			// instead of starting a new multipart upload. With every part sent it completes the
			// upload, and once the upload is completed (uploadId cleared) it tells the server.
			if (video.uploadedPart > 0 && video.uploadId != null) {
				// Example with 3 parts: uploadedPart 2 sends part 3 next, uploadedPart 3 goes
				// straight to FinishUploadToS3.
				String[] etags = video.etags;
				Thread t = new Thread(video.uploadedPart < etags.length
						? uploader.new UploadPartToS3(video, secretKey, accessKey, sessionToken, video.uploadId, video.uploadedPart + 1, etags)
						: uploader.new FinishUploadToS3(video, secretKey, accessKey, sessionToken, video.uploadId, etags));
				t.start();
			} else if (video.uploadedPart > 0) {
				// A positive uploadedPart with no uploadId means FinishUploadToS3 already
				// completed the upload, so only the server still needs telling.
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_UPLOADED;
				new Thread(uploader.new InformNorratiaUploadFinished(video)).start();
			} else {
				// No part stored: open a new multipart upload.
				super.run();
			}
		}

		@Override
		public void handleResponseString(String responseString) {
			try {
				String uploadId = "";
				XmlPullParser xmlParser = Uploader.xmlPullParserFactory.newPullParser();
				xmlParser.setInput(new StringReader(responseString));
				int eventType = xmlParser.getEventType();
				boolean responseFound = false;
				// responseFound is true only from the UploadId start tag to the next end tag, so
				// only that element's text is kept.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String name = xmlParser.getName();
						if (name.equals("UploadId")) {
							responseFound = true;
						}
						break;
					case XmlPullParser.END_TAG:
						responseFound = false;
						break;
					case XmlPullParser.TEXT:
						if (responseFound) {
							uploadId = xmlParser.getText();
						}
					}
					eventType = xmlParser.next();
				}
				// If no UploadId is found, the upload takes the retry path in run.
				if (uploadId != null && !uploadId.equals("")) {
					long fileSize = video.getVideoFile().length();

					// Rounds up so a shorter last part counts: 12 MiB gives 2 + 1 = 3 parts,
					// exactly 10 MiB gives 2.
					final int numberOfParts = (int) (fileSize / genericPartSize) + (fileSize % genericPartSize > 0 ? 1 : 0); 
					// This array is handed from part step to part step during this attempt;
					// video.etags is a separate array of the same length kept for resuming after a
					// failure.
					String[] etags = new String[numberOfParts];
					video.etags = new String[numberOfParts];
					video.uploadId = uploadId;
					Thread t = new Thread(uploader.new UploadPartToS3(video, secretKey, accessKey, sessionToken, uploadId, 1, etags));
					t.start();
				} else {
					throw new Exception("No UploadId in: " + responseString);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * PUTs one 5 MiB slice of the video file, records its ETag, then starts the next empty part or
	 * the completion step.
	 */
	public class UploadPartToS3 extends UploadToS3 {
		private Uploader uploader;
		private int partNumber;
		private FileInputStream inputStream;
		private String[] etags;
		private String uploadId;

		UploadPartToS3(Video v, String secret_key, String access_key, String session_token, String uploadIdValue, int partNumberValue, String[] etagsValue) {
			super(v, s3Url(v.videoBucketName) + v.videoId + "?partNumber=" + partNumberValue + "&uploadId=" + uploadIdValue, secret_key, access_key,
					session_token, "PUT", "application/x-www-form-urlencoded; charset=utf-8", "partNumber=" + partNumberValue + "&uploadId=" + uploadIdValue);
			uploader = Uploader.this;
			uploadId = uploadIdValue;
			partNumber = partNumberValue;
			etags = etagsValue;
		}

		@Override
		protected void addEntity(HttpEntityEnclosingRequestBase request) {
			long partSize = genericPartSize;
			// Byte offset of the part: part 3 starts at 2 × 5,242,880 = 10,485,760.
			final long seekBytes = (partNumber - 1) * partSize;
			File tempFile = video.getVideoFile();
			try {
				inputStream = new FileInputStream(tempFile);
				final long fileSize = inputStream.getChannel().size();
				final long partSizeLeft = fileSize - seekBytes;
				if (partSizeLeft <= partSize) {
					// The last part is shorter: for a 12 MiB file, part 3 has 12,582,912 −
					// 10,485,760 = 2,097,152 bytes.
					partSize = partSizeLeft;
				}
				// skip() may skip fewer bytes than asked, so retry a bounded number of times
				int skippedCount = 0;
				int loopCount = 0;
				while (skippedCount < seekBytes && loopCount < 100) {
					skippedCount += inputStream.skip(seekBytes - skippedCount);
					loopCount++;
				}
				// The entity sends partSize bytes from the stream's position after the skip.
				request.setEntity(new InputStreamEntity(inputStream, partSize));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				// super.run sends the request and runs either the handlers or the retry path.
				super.run();
			} finally {
				// The stream opened in addEntity is also closed when the part is never sent.
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void handleResponseString(String responseString) {
			// Nothing to do
		}

		@Override
		public void handleResponse(HttpResponse response) {
			try {
				// The stream opened in addEntity is closed here, before the next part starts.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String etag = null;
			// S3 returns each part's ETag in a header; without one no further step is started.
			Header[] eTagHeaders = response.getHeaders("etag");
			if (eTagHeaders.length > 0) {
			    etag = eTagHeaders[0].getValue();
			}
			if (etag != null) {
				etags[partNumber - 1] = etag;
				int endIndex = etags.length;
				// The first empty slot is the next part to send. Example: 3 parts with part 2 just
				// stored and slot 2 empty gives endIndex 2, so part 3 follows; all filled gives 3
				// and the upload is completed.
				for (int i = 0; i < etags.length; ++i) {
					if (etags[i] == null) {
						endIndex = i;
						break;
					}
				}
				// Mirrored on the video so StartUploadToS3.run can resume after the highest part
				// done.
				video.etags[partNumber - 1] = etag;
				video.uploadedPart = partNumber;
				if (endIndex == etags.length) {
					Thread t = new Thread(uploader.new FinishUploadToS3(video, secretKey, accessKey, sessionToken, uploadId, etags));
					t.start();
				} else {
					Thread t = new Thread(uploader.new UploadPartToS3(video, secretKey, accessKey, sessionToken, uploadId, endIndex + 1, etags));
					t.start();
				}
			}
		}
	}

	/**
	 * POSTs the CompleteMultipartUpload XML listing every part number with its ETag, in order.
	 */
	public class FinishUploadToS3 extends UploadToS3 {
		private Uploader uploader;
		private String completeXml = "<CompleteMultipartUpload>\n";

		FinishUploadToS3(Video v, String secret_key, String access_key, String session_token, String uploadId, String[] partEtags) {
			super(v, s3Url(v.videoBucketName) + v.videoId + "?uploadId=" + uploadId, secret_key, access_key, session_token, "POST", "text/xml", "uploadId=" + uploadId);
			uploader = Uploader.this;
			for (int k = 0; k < partEtags.length; ++k) {
				// Part numbers start at 1, so slot k = 0 is PartNumber 1.
				completeXml += "<Part><PartNumber>" + (k + 1) + "</PartNumber>\n<ETag>" + partEtags[k] + "</ETag></Part>\n";
			}
			completeXml += "</CompleteMultipartUpload>";
		}

		@Override
		public void handleResponse(HttpResponse response) {
			// Do nothing
		}
		
		@Override
		public void handleResponseString(String responseString) {
			// S3 answers 200 before it completes the upload and tells a failure in the body, so
			// only a whole result is a success.
			if (!responseString.contains("</CompleteMultipartUploadResult>"))
				throw new RuntimeException("Multipart upload not completed: " + responseString);
			JSONObject prop = new JSONObject();
			try {
				prop.put("Reason", null);
				prop.put("Video Id", video.videoId);
			} catch (Exception e2) {
			}
			Norratia.track("UploadSucceeded", prop, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);

			// Setting S3_UPLOADED means a failure of the next request is tracked as
			// UploadCompletedHttpPostFailed. The completed upload's id is no longer valid.
			video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_UPLOADED;
			// Clearing uploadId makes StartUploadToS3.run skip straight to informing the server on
			// a retry.
			video.uploadId = null;
			Thread t = new Thread(uploader.new InformNorratiaUploadFinished(video));
			t.start();
		}

		@Override
		void addEntity(HttpEntityEnclosingRequestBase request) {
			try {
				request.setEntity(new StringEntity(completeXml));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Last step: tells the server the video and thumbnail are stored, sending the titles, keywords
	 * and a YouTube token.
	 */
	public class InformNorratiaUploadFinished extends HttpRequestRunnable {
		private Uploader uploader;

		InformNorratiaUploadFinished(Video v) {
			super(v, serverUrl() + "api/video/upload/completed/");
			uploader = Uploader.this;
		}

		@Override
		protected String assembleJSON(Video v) {
			String prettystring = "";
			try {
				JSONObject message = new JSONObject();
				message.put("developer_key", uploader.developerKey);
				message.put("developer_secret", uploader.developerSecret);
				message.put("video_bucket_name", v.videoBucketName);
				message.put("thumbnail_bucket_name", v.thumbnailBucketName);
				message.put("video_id", v.videoId);
				message.put("has_voice_enabled", 0);
				message.put("youtube_title", v.title);
				message.put("youtube_description", v.youtubeDescription);
				message.put("app_name", v.appName);
				message.put("youtube_keywords", v.youtubeKeywords);
				message.put("is_reshare", false);
				// The YouTube token comes from the auth center at the time this body is built.
				message.put("access_token", Norratia.getAuthCenter().getYoutubeAuth(false));
				prettystring = message.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return prettystring;
		}

		@Override
		public void handleResponseString(String responseString) {
			// POST_S3_POST is set first; only with a listener is the session removed from the
			// active set and the status moved to COMPLETED.
			video.uploadStatus = VideoUploadStatus.KC_UPLOAD_POST_S3_POST;
			if (video.listener != null) {
				synchronized (activeUploadIds) {
					activeUploadIds.remove(video.sessionId); // remove this video from list of active uploads
				}
				video.uploadStatus = VideoUploadStatus.KC_UPLOAD_COMPLETED;
				video.listener.onUploadCompleted(video);
			}
		}
	}
}

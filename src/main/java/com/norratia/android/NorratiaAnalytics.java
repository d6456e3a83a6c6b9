/*
 * Counts a few named events per device, uploads the running counts once the GMT day-of-month
 * changes, and forwards events to Mixpanel only for the categories this device is sampled into.
 * track is the entry point: it bumps a matching count, checks the day, then hands off to
 * reportEvent, all under the shared instance's lock, which resetCounts also takes. setRates must
 * run before anything reaches Mixpanel, because each sampled flag starts false and only setRates
 * sets it.
 */
package com.norratia.android;

import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class NorratiaAnalytics {

  /**
   * The category passed to track chooses which sample rate and sampled flag reportEvent consults.
   */
  public static enum KC_ANALYTICS_TYPE {
    KC_ANALYTICS_RECORDING,
    KC_ANALYTICS_VIEWING,
    KC_ANALYTICS_UI_ACTIONS,
    KC_ANALYTICS_SHARING
  }

  private static NorratiaAnalytics instance = null;

  // The device's id, sent with the daily counts
  private String deviceId = Settings.Secure.getString(Norratia.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

  // The sample hash to determine if a particular event is sampled
  private int sampleHash = deviceId.hashCode();

  /**
   * Each sampled flag stays false until setRates computes it, so events in that category are
   * dropped until then.
   */
  private boolean recordingSampled;
  /**
   * Default rates, kept by setRates when it is given zero or less; with 1000 only devices whose
   * hash is a multiple of 1000 are sampled.
   */
  private int     recordingSampleRate = 1000;
  
  private boolean viewingSampled;
  private int     viewingSampleRate = 1000;

  private boolean uiActionsSampled;
  private int     uiActionsSampleRate = 10;

  private boolean sharingSampled;
  /**
   * A rate of 1 samples every device.
   */
  private int     sharingSampleRate = 1;

  // Event counts that are reported to the server
  private int startRecordingCount   = 0;
  /**
   * These counts only grow inside track and are cleared only by resetCounts; an upload in track
   * doesn't clear them.
   */
  private int viewPresentedCount    = 0;
  private int replayClickedCount    = 0;
  private int uploadSucceededCount  = 0;
  private int videoViewedCount      = 0;

  // Parameters for reporting counts to server
  private Calendar dayCalendar;

  private static boolean enabled = false;

  /**
   * Starting dayCalendar one day back in GMT makes its day-of-month differ from today's, so the
   * first track call after construction uploads the counts; built on the 5th, it holds the 4th.
   */
  NorratiaAnalytics() {
    dayCalendar = Calendar.getInstance(Locale.US);
    TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
    dayCalendar.setTimeZone(gmtTimeZone);
    dayCalendar.add(Calendar.DAY_OF_MONTH, -1);
  }

  /**
   * Counts are bumped before the day check, so the event that crosses a day boundary is included
   * in the upload it triggers. Only five exact event names are counted; any other name goes
   * straight to the day check. The lock makes the increment, the dayCalendar swap and the upload
   * snapshot one step against other track calls and resetCounts.
   */
  public void track(String eventName, JSONObject eventAttributes, KC_ANALYTICS_TYPE type) {
    synchronized(this) {
      
      // Update any counts we may have, for cumulative reporting
      if (eventName.equals("StartRecording")) {
        startRecordingCount++;
      }
      else if (eventName.equals("NorratiaViewPresented")) {
        viewPresentedCount++;
      }
      else if (eventName.equals("ReplayClicked")) {
        replayClickedCount++;
      }
      else if (eventName.equals("UploadSucceeded")) {
        uploadSucceededCount++;
      }
      else if (eventName.equals("NorratiaVideoViewed")) {
        videoViewedCount++;
      }

      Calendar nowCalendar = Calendar.getInstance(Locale.US);
      TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
      nowCalendar.setTimeZone(gmtTimeZone);
      // Only day-of-month is compared, not month or year: a call on 3 March after the last one on
      // 3 February uploads nothing, while a change from the 31st to the 1st does.
      if (nowCalendar.get(Calendar.DAY_OF_MONTH) != dayCalendar.get(Calendar.DAY_OF_MONTH)) {

        // Report the counts to the server
        dayCalendar = nowCalendar;
        // The counts are passed as int values, so later increments don't alter this upload; they
        // keep accumulating into the next report.
        CountsUploadTask uploadTask = new CountsUploadTask(deviceId, startRecordingCount, viewPresentedCount, 
            replayClickedCount, uploadSucceededCount, videoViewedCount);
        uploadTask.execute();
      }

      // Finally report the event to Mixpanel.
      reportEvent(eventName, eventAttributes, type);
    }
  }

  /**
   * Locks the same instance as track, so a reset can't interleave with an increment or an upload
   * snapshot.
   */
  public static void resetCounts() {
    NorratiaAnalytics trackerInstance   = NorratiaAnalytics.sharedInstance();
    synchronized(trackerInstance) {
      trackerInstance.startRecordingCount   = 0;
      trackerInstance.viewPresentedCount    = 0;
      trackerInstance.replayClickedCount    = 0;
      trackerInstance.uploadSucceededCount  = 0;
      trackerInstance.videoViewedCount      = 0;
    }
  }

  /**
   * A rate of zero or less is ignored and the previous rate kept, which also keeps the modulo
   * below from dividing by zero. sampleHash never changes, so on one device each category is
   * either always or never sampled. For example, a rate of 1 always samples, since any int % 1 is 0.
   */
  public static void setRates(int recordingSampleRate, int viewingSampleRate, int uiActionsSampleRate, int sharingSampleRate) {
    NorratiaAnalytics trackerInstance = NorratiaAnalytics.sharedInstance();
    
    if (recordingSampleRate > 0)
      trackerInstance.recordingSampleRate = recordingSampleRate;
    // Java's % keeps the dividend's sign, so a negative hash such as -2000 with rate 1000 yields 0
    // and is sampled as well.
    trackerInstance.recordingSampled = (trackerInstance.sampleHash % trackerInstance.recordingSampleRate) == 0;
    
    if (viewingSampleRate > 0)
      trackerInstance.viewingSampleRate = viewingSampleRate;
    trackerInstance.viewingSampled = (trackerInstance.sampleHash % trackerInstance.viewingSampleRate) == 0;
    
    if (uiActionsSampleRate > 0)
      trackerInstance.uiActionsSampleRate = uiActionsSampleRate;
    trackerInstance.uiActionsSampled = (trackerInstance.sampleHash % trackerInstance.uiActionsSampleRate) == 0;
    
    if (sharingSampleRate > 0)
      trackerInstance.sharingSampleRate = sharingSampleRate;
    trackerInstance.sharingSampled = (trackerInstance.sampleHash % trackerInstance.sharingSampleRate) == 0;
  }

  /**
   * Events in an unsampled category are dropped silently. Sampled ones get a "Sample Rate"
   * attribute, written into the caller's own JSONObject when one is given. Any exception from put
   * or the Mixpanel call is caught and discarded.
   */
  private void reportEvent(String eventName, JSONObject eventAttributes, KC_ANALYTICS_TYPE type) {
    try {
      switch (type) {
      case KC_ANALYTICS_RECORDING:
        if (recordingSampled) {
          // A null attribute object is replaced with a new one so the rate can still be attached.
          if (eventAttributes == null) {
            eventAttributes = new JSONObject();
          }

          eventAttributes.put("Sample Rate", recordingSampleRate);
          Norratia.getMixpanel().track(eventName, eventAttributes);
        }

        break;
        
      case KC_ANALYTICS_VIEWING:
        if (viewingSampled) {
          if (eventAttributes == null) {
            eventAttributes = new JSONObject();
          }

          eventAttributes.put("Sample Rate", viewingSampleRate);
          Norratia.getMixpanel().track(eventName, eventAttributes);
        }

        break;
        
      case KC_ANALYTICS_UI_ACTIONS:
        if (uiActionsSampled) {
          if (eventAttributes == null) {
            eventAttributes = new JSONObject();
          }

          eventAttributes.put("Sample Rate", uiActionsSampleRate);
          Norratia.getMixpanel().track(eventName, eventAttributes);
        }

        break;
        
      case KC_ANALYTICS_SHARING:
        if (sharingSampled) {
          if (eventAttributes == null) {
            eventAttributes = new JSONObject();
          }

          eventAttributes.put("Sample Rate", sharingSampleRate);
          Norratia.getMixpanel().track(eventName, eventAttributes);
        }

        break;
      default:
        break;
      }
    } 
    catch (Exception e){}
  }

  /**
   * Lazily creates the single shared instance; the static lock keeps two first callers from each
   * building one.
   */
  public static synchronized NorratiaAnalytics sharedInstance() {
    if (instance == null) {
      instance = new NorratiaAnalytics();
    }
    return instance;
  }

}

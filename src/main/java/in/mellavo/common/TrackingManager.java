/*
 * Sends tracking events as colon-joined lines, routed by trackEvent on
 * GameSpecificHandler.isTrackingEnabled. One path hands them to GameSpecificHandler as a
 * "psUtil"/"tracking" JSON payload; the other posts them to a remote tracking endpoint through
 * ServerCall. Both paths drop a line already sent in the same second, using the shared sentEvents
 * map. A lazily built singleton loads saved pending events, an origin number and the tracking
 * index. setContext must be called before getInstance.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecificHandler;
import in.mellavo.GameState;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingManager {

  private static UserProfile userData;
  private static GameState sessionData;
  /**
   * Source of the trackId values given to loaded events; it wraps below 10000.
   */
  private static int trackingIndex;

  public static TrackingManager instance;
  public static ServerCall tracker;
  public static Context appContext;
  private int origin = 0;
  private int versionCodeCache = 0;
  /**
   * Created by loadTrackingData; each entry wraps one saved data item with its trackId.
   */
  private static CopyOnWriteArrayList<JSONObject> pendingEvents;

  /**
   * Keys are the event line plus the current second, so an identical event within the same second
   * is skipped.
   */
  private static HashMap<String, Boolean> sentEvents = new HashMap<String, Boolean>();

  /**
   * UserProfile.getInstance throws without its own context. That failure is only logged, so the
   * singleton is still built.
   */
  private TrackingManager() {
    try {
      userData = UserProfile.getInstance();
    } catch (Exception ex) {
      Log.i("Crossword 2.0", "No tracking data yet");
    }
  }

  /**
   * Throws until setContext has run. Only the first successful call creates the instance and loads
   * the saved data.
   */
  public static TrackingManager getInstance() throws Exception {
    if (appContext == null) {
      throw new Exception("Tracking context needs to be set before getting tracking object.");
    }
    if (instance == null) {
      instance = new TrackingManager();
      instance.loadTrackingData();
    }

    return instance;
  }

  /**
   * E.g. 41 becomes 42, and 9999 wraps to 0.
   */
  private static int nextTrackId() {
    trackingIndex = (trackingIndex + 1) % 10000;
    return trackingIndex;
  }

  /**
   * A missing key, including lastSync, makes a JSON getter throw. The catch then replaces any
   * events already added with an empty list and draws a fresh origin. A saved trackingIndex is
   * read after the events are numbered, so it only affects later ids.
   */
  private void loadTrackingData() {
    try {
      String savedData = GameSpecificHandler.lookupString("");
      JSONObject trackingData = new JSONObject(savedData);
      JSONArray dataItems = trackingData.getJSONArray("data");
      pendingEvents = new CopyOnWriteArrayList<JSONObject>();
      for (int i = 0; i < dataItems.length(); i++) {
        JSONObject trackedEvent =
            new JSONObject().put("trackId", "" + nextTrackId()).put("data", dataItems.getJSONObject(i));
        pendingEvents.add(trackedEvent);
      }
      long lastSyncTime = trackingData.getLong("lastSync");
      if (trackingData.has("origin")) {
        origin = trackingData.getInt("origin");
      } else {
        origin = AppUtil.randomInt(1, 100000);
        Log.i("Crossword 2.0", "Creating new origin:" + origin);
      }
      if (trackingData.has("trackingIndex")) {
        trackingIndex = trackingData.getInt("trackingIndex");
      }
      getVersionCode();
    } catch (Exception ex) {
      Log.i("Crossword 2.0", "No tracking data yet.");

      pendingEvents = new CopyOnWriteArrayList<JSONObject>();
      origin = AppUtil.randomInt(1, 100000);
      Log.i("Crossword 2.0", "Creating new origin:" + origin);
    }
  }

  /**
   * Keeps colons and newlines in a field from breaking the colon-separated line, e.g. "a:b\n"
   * becomes "a-b".
   */
  private static String sanitize(String input) {
    return input.replace(":", "-").replace("\n", "");
  }

  public static void setContext(Context context) {
    appContext = context;
  }

  /**
   * Events with no category are dropped. Null fields become "", except cli, which becomes "0".
   * Every field except the category is sanitized.
   */
  public static void sendTrackingEvent(String c, String a, String l, String lbl, String t,
      String tid, String rid, String cli, String rk) {
    if (c == null || c.isEmpty()) return;

    try {
      if (a == null) {
        a = "";
      }
      if (l == null) {
        l = "";
      }
      if (lbl == null) {
        lbl = "";
      }
      if (t == null) {
        t = "";
      }
      if (tid == null) {
        tid = "";
      }
      if (rid == null) {
        rid = "";
      }
      if (cli == null) {
        cli = "0";
      }
      if (rk == null) {
        rk = "";
      }

      final String line = c + ":" + sanitize(a) + ":" + sanitize(l) + ":" + sanitize(lbl) + ":" + sanitize(t) + ":" + sanitize(tid) + ":" + sanitize(rid) + ":" + sanitize(cli) + ":" + sanitize(rk);
      String unique = line + ":" + AppUtil.getCurrentTimeSeconds();
      if (sentEvents.get(unique) != null) {
        Log.i("Crossword 2.0", "Not Sending back:" + line);
        return;
      }
      sentEvents.put(unique, true);
      Log.i("Crossword 2.0", "Sending back:" + line);
      if (!GameSpecificHandler.isTrackingEnabled()) {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
          @Override
          public void run() {
            try {
              JSONObject event = new JSONObject();
              event.put("route", "psUtil");
              event.put("action", "tracking");
              event.put("data", line);
              GameSpecificHandler.sendTrackingPayload(event.toString());
            } catch (Exception e) {
            }
          }
        };
        // Delays the same payload by 20 seconds on a new timer thread.
        timer.schedule(timerTask, 20000L);
      } else {
        try {
          JSONObject event = new JSONObject();
          event.put("route", "psUtil");
          event.put("action", "tracking");
          event.put("data", line);
          GameSpecificHandler.sendTrackingPayload(event.toString());
        } catch (Exception e) {
        }
      }
    } catch (Exception ex) {
      Analytics.logException(ex);
    }
  }


  /**
   * Fields are joined without sanitizing, so a null shows as "null". IDs come from GameState when
   * GameSpecificHandler.isEnabled, otherwise from UserProfile.
   */
  public static void sendTrackingToServer(String c, String a, String l, String lbl, String t,
      String tid, String rid, String cli, String rk) {
    try {
      String line = c + ":" + a + ":" + l + ":" + lbl + ":" + t + ":" + tid + ":" + rid + ":" + cli + ":" + rk;
      long time = AppUtil.getCurrentTimeSeconds();
      String unique = line + ":" + time;
      // The event is marked as sent before the reference id check, so an event dropped below still
      // blocks a repeat in the same second.
      if (sentEvents.get(unique) != null) {
        Log.i("Crossword 2.0", "Not Sending back:" + line);
        return;
      }
      sentEvents.put(unique, true);
      HashMap<String, String> parameters = new HashMap<String, String>();
      JSONObject postObj = new JSONObject();
      postObj.put("c", "track");
      postObj.put("a", "sync");
      JSONObject data = new JSONObject();
      String refid = "";
      String trackingRefId = "";

      try {
        if (GameSpecificHandler.isEnabled()) {
          sessionData = GameState.getInstance();
          trackingRefId = sessionData.getTrackingRef() + "";
          refid = sessionData.getPlayerId() + "";
        } else {
          userData = UserProfile.getInstance();
          trackingRefId = userData.getTrackingRefId() + "";
          refid = userData.getRefId() + "";
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Without a tracking reference, only first_launch is sent, under a placeholder id; all other
      // events are dropped.
      if (c.equals("first_launch") && trackingRefId.isEmpty()) {
        trackingRefId = "dummy_refid";
      } else if (trackingRefId.isEmpty()) {
        return;
      }
      String tid_str = "1";
      String gid = "25";
      String cliValue = "0";
      String or = "1";

      data.put("tid", tid_str);
      data.put("gid", gid);
      data.put("cli", cliValue);
      data.put("or", or);
      data.put("rid", trackingRefId);
      data.put("gps", refid);

      // Example: ref R, category c, and other fields a through rk give
      // "R:c:a:l:lbl:t:tid:rid:version:time:rk:cli:^", with cli moved near the end.
      line = trackingRefId + ":" + c + ":" + a + ":" + l + ":" + lbl + ":" + t + ":" +
          tid + ":" + rid + ":" + AppUtil.getVersionCode() + ":" + time + ":" + rk + ":" + cli + ":^";

      data.put("tr", line);

      postObj.put("d", data);

      parameters.put("data", postObj.toString());
      tracker = new ServerCall("https://track.game-studio.example/tracking/rest");
      tracker.sendRequest("track", "sync", parameters);
    } catch (Exception ex) {
      Analytics.logException(ex);
    }
  }

  /**
   * A value of 0 means not yet read or failed, so a failed lookup is retried on the next call.
   */
  public int getVersionCode() {

    if(versionCodeCache == 0) {
      try {
        versionCodeCache = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
      } catch (Exception ex) {
        versionCodeCache = 0;
      }
    }

    return versionCodeCache;
  }

  /**
   * Enabled tracking goes through GameSpecificHandler via sendTrackingEvent; otherwise the event
   * is posted directly.
   */
  public static void trackEvent(String category, String action, String label, String value, String trackId, String userId, String refId, String versionCode, String rk) {

    Log.i("Crossword 2.0", "this is force update tracking " + category + " " + action+ " " + label+ " " + value+ " " + trackId+ " " + userId+ " " + refId+ " " + versionCode+ " " + rk);

    if (GameSpecificHandler.isTrackingEnabled()) {
      sendTrackingEvent(category, action, label, value, trackId, userId, refId, versionCode, rk);
    } else {
      sendTrackingToServer(category, action, label, value, trackId, userId, refId, versionCode, rk);
    }
  }
}

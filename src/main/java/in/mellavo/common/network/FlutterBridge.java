/*
 * Carries string messages from native code to the Dart side over one method channel. Each message
 * arrives there as a call to TO_DART, run on the main thread. Messages given to sendOrQueue before
 * initWithActivity has built the channel wait in a list and go out in order once it exists. Plain
 * send drops them with a log line instead. The synchronized methods share the static channel and
 * list under the class lock.
 */
package in.mellavo.common.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FlutterBridge {

  // the one method channel between the native side and the Dart side
  public static final String CHANNEL = "in.mellavo.wordles/native";
  // the method under which every native message reaches the Dart side
  public static final String TO_DART = "onNativeMessage";

  /**
   * Null until initWithActivity runs. A later call replaces it, and queued messages stop being
   * held from then on.
   */
  private static MethodChannel channel;
  private static final List<String> pendingMessages = new ArrayList<String>();

  public static synchronized void initWithActivity(Activity activity) {
    // The activity must be a FlutterActivity, or the cast throws before the channel is set and the
    // queue stays untouched.
    channel = new MethodChannel(((FlutterActivity) activity).getFlutterEngine().getDartExecutor(), CHANNEL);
    // Flushing inside the same lock keeps a concurrent sendOrQueue from slipping a message in
    // ahead of the queued ones.
    for (String message : pendingMessages) {
      send(message, false);
    }
    pendingMessages.clear();
  }

  public static synchronized boolean isChannelsReady() {
    return channel != null;
  }

  public static synchronized void send(String message, boolean encoded) {
    if (channel == null) {
      Log.i("Crossword 2.0", "flutter: channel not ready, not sending:" + message);
      return;
    }
    // The posted task keeps the channel that was current at send time, even if initWithActivity
    // replaces it before the task runs.
    final MethodChannel target = channel;
    // Delivery is asynchronous: send returns at once, and the call to Dart runs later on the main
    // looper, whatever thread asked for it.
    new Handler(Looper.getMainLooper()).post(() -> target.invokeMethod(TO_DART, message));
  }

  public static synchronized void sendOrQueue(String message, boolean encoded, boolean holdUntilReady) {
    if (channel == null) {
      pendingMessages.add(message);
      return;
    }
    send(message, encoded);
  }

  /**
   * Builds a flat object, for example route "home" and action "open" give
   * {"route":"home","action":"open"}, and queues it if the channel is not ready yet.
   */
  public static void queueRouteEvent(String route, String action) {
    JSONObject event = new JSONObject();
    try {
      event.put("route", route);
      event.put("action", action);
    } catch (Exception e) {
    }
    // A JSON failure above is ignored, so whatever was put before it is still sent.
    sendOrQueue(event.toString(), false, true);
  }
}

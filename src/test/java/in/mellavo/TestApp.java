/*
 * Helpers that play the Dart side and the device clock for the Robolectric tests. They write the
 * JSON files the app reads as Dart state, and dispatch calls into the activity's engine as if from
 * Dart. They read back what was sent to Dart by scanning log lines under the "Flutter" tag. Other
 * helpers run the paused main looper and move the default time zone so that local time lands on a
 * chosen weekday and hour.
 */
package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import in.mellavo.common.network.FlutterBridge;
import in.mellavo.wordles.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the Dart side and the device's clock for the tests. */
public final class TestApp {
    /**
     * Returned by callDart for notImplemented, so it cannot be confused with a null success
     * answer.
     */
    public static final String NOT_IMPLEMENTED = "notImplemented";

    /** Writes the Dart side's files, app_flutter/flutter-wo_data.json and flutter-wc.json. */
    public static void writeDartFiles(JSONObject woData, JSONObject wc) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // app_flutter sits beside the files directory, under the app's data directory.
        File dir = new File(context.getFilesDir().getParentFile(), "app_flutter");
        dir.mkdirs();
        Files.writeString(new File(dir, "flutter-wo_data.json").toPath(), woData.toString());
        Files.writeString(new File(dir, "flutter-wc.json").toPath(), wc.toString());
    }

    /** A call from the Dart side on the app's channel; answers what the app answered. */
    public static Object callDart(MainActivity activity, String method, Map<String, Object> arguments) {
        // An array so the anonymous Result can write it. It is read right after dispatch, so only
        // an answer given during dispatch is returned; otherwise the result is null.
        Object[] answer = new Object[1];
        activity.getFlutterEngine().getDartExecutor().dispatch(FlutterBridge.CHANNEL, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    public void notImplemented() {
                        answer[0] = NOT_IMPLEMENTED;
                    }
                });
        return answer[0];
    }

    /** What reached the Dart side so far, in order. */
    public static List<String> toDart() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flutter")) {
            // Keeps the text after "onNativeMessage ". For example, a log line ending in
            // "onNativeMessage {"id":3}" yields {"id":3}.
            messages.add(item.msg.substring(item.msg.indexOf(FlutterBridge.TO_DART + " ") + FlutterBridge.TO_DART.length() + 1));
        }
        return messages;
    }

    /** The tracking lines that reached the Dart side. */
    public static List<String> trackedToDart() {
        List<String> lines = new ArrayList<>();
        try {
            for (String message : toDart()) {
                JSONObject json = new JSONObject(message);
                // optString gives an empty string when "action" is missing, so such messages are
                // skipped. A message that is not JSON fails the test.
                if ("tracking".equals(json.optString("action"))) {
                    lines.add(json.getString("data"));
                }
            }
        } catch (Exception e) {
            throw new AssertionError("not JSON: " + e.getMessage());
        }
        return lines;
    }

    public static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Null messages are skipped. A match anywhere in a message counts.
            if (item.msg != null && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        // Runs the tasks already due on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Real time, not looper time. The 20 ms sleep lets background threads post their work
        // between passes. The result is false when time runs out.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Makes the device's local time now fall on the given weekday (Calendar.SUNDAY...) at the start of the given hour. */
    public static void setLocalTime(int dayOfWeek, int hour) {
        // Minutes are set to 0, but seconds and milliseconds keep now's values, so the offset is a
        // whole number of minutes.
        long now = System.currentTimeMillis();
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        target.setTimeInMillis(now);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, 0);
        // Only steps forward, so a matching weekday today with an earlier hour gives a negative
        // offset. For example, at Monday 09:30 UTC, Monday 12 gives +2.5 h, while Monday 08 gives
        // −1.5 h.
        while (target.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            target.add(Calendar.DATE, 1);
        }
        // With this raw offset, the local clock reads the target hour on the target day now.
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "test"));
    }

    public static int localDayOfYear() {
        // Follows the default zone, so after setLocalTime it gives the shifted day.
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}

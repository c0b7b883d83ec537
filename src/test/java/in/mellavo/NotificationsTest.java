/*
 * Robolectric tests that launch MainActivity over prepared Dart files and ask it, as Dart would,
 * to set up its alarms. They then read the scheduled alarms by request code. Some tests fire the
 * morning alarm through ShadowAlarmManager and check the posted notification, the tracking lines
 * sent back to Dart, and the click line sent when the notification is opened. Timing checks
 * compare trigger times with the clock read just before and after each call.
 */
package in.mellavo;

import static in.mellavo.TestApp.callDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import in.mellavo.wordles.MainActivity;
import in.mellavo.wordles.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private MainActivity launch(long daysSinceInstall, long nextNotif) throws Exception {
        // "nextNotif" is in seconds, as shown by its use below. "ll" is set to today, so the
        // player counts as seen today.
        TestApp.writeDartFiles(new JSONObject().put("nextNotif", nextNotif),
                new JSONObject().put("ist", TestApp.nowSeconds() - daysSinceInstall * 86400).put("ll", TestApp.localDayOfYear()).put("cl", 3));
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // each alarm's request code is its type; Robolectric's PendingIntent keeps the Intent object it was
    // given, not a copy as Android does, so alarms 7 to 9 show the "info" last put in that shared Intent
    private Map<Integer, ScheduledAlarm> alarmsByType() {
        Map<Integer, ScheduledAlarm> byType = new HashMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            byType.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        return byType;
    }

    /**
     * Uses the default zone, so the hour reflects any shift made by setLocalTime.
     */
    private static int localHour(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void dartSchedulesTheDailyAlarmsTheEarlyCohortOnesAndTheTestNotification() throws Exception {
        // One day ahead, in seconds.
        long nextNotif = TestApp.nowSeconds() + 86400;
        MainActivity activity = launch(0, nextNotif);

        // Rounded down to a whole second, so the lower bound is not above a trigger derived from a
        // seconds-based clock.
        long calledAt = TestApp.nowSeconds() * 1000;
        assertEquals("true", callDart(activity, "gameSpecific", Map.of("a", "setupDailyAlarm")));
        long answeredAt = System.currentTimeMillis();

        Map<Integer, ScheduledAlarm> byType = alarmsByType();
        assertEquals(Set.of(1, 2, 7, 8, 9, 10), byType.keySet());
        // The morning alarm is due at 10 local time and the evening one at 20.
        assertEquals(10, localHour(byType.get(1).getTriggerAtMs()));
        assertEquals(20, localHour(byType.get(2).getTriggerAtMs()));
        assertEquals("{\"type\":10}", shadowOf(byType.get(10).operation).getSavedIntent().getStringExtra("info"));
        assertEquals(AlarmManager.INTERVAL_DAY, byType.get(10).getIntervalMs());
        // Type 9 is due three hours (10800 s) after the call, so moving back three hours must land
        // within the call's time window.
        long t3 = byType.get(9).getTriggerAtMs() - 10800 * 1000;
        assertTrue(t3 >= calledAt && t3 <= answeredAt);
        // The lapser alarm is due 19 hours (68400 s) after nextNotif, with up to an hour added.
        // For nextNotif equal to now plus 86400, that is between now plus 154800 s and one hour
        // later.
        long lapserDelay = byType.get(10).getTriggerAtMs() - (nextNotif + 68400) * 1000;
        assertTrue(lapserDelay >= 0 && lapserDelay < 3600 * 1000);

        long sentAt = System.currentTimeMillis();
        assertEquals("true", callDart(activity, "gameSpecific", Map.of("a", "sendTestNotif")));
        long sentBy = System.currentTimeMillis();
        ScheduledAlarm test = alarmsByType().get(5);
        assertEquals(0, test.getIntervalMs());
        // A one-shot alarm (interval 0) due about five seconds after the call, checked within a
        // window of 4 to 6 seconds.
        assertTrue(test.getTriggerAtMs() > sentAt + 4000 && test.getTriggerAtMs() <= sentBy + 6000);
    }

    private Notification fireMorningAlarm() throws Exception {
        ScheduledAlarm morning = alarmsByType().get(1);
        notifications.cancelAll();
        alarms.fireAlarm(morning);
        // Runs the receiver's main-looper work so the post, if any, has happened before it is
        // read.
        TestApp.idle();
        return shadowOf(notifications).getNotification(10022);
    }

    // TrackingManager drops a line sent twice in one second: each test tracks lines of its own
    @Test
    public void aFiredAlarmPostsItsNotificationExceptAtQuietHours() throws Exception {
        TestApp.setLocalTime(Calendar.SATURDAY, 12);
        MainActivity activity = launch(5, 0);
        callDart(activity, "gameSpecific", Map.of("a", "setupDailyAlarm"));

        Notification posted = fireMorningAlarm();
        assertEquals(NotifText.topPlayerTitle, posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Solve more puzzles and share your amazing stats with friends and family!",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id is the app's name.
        assertEquals(NotifText.appName, posted.getChannelId());
        assertEquals(R.drawable.notif_game_icon, posted.getSmallIcon().getResId());
        assertTrue(TestApp.trackedToDart().contains("local:sent::morning_saturday:0:text::1:"));

        TestApp.setLocalTime(Calendar.SATURDAY, 23);
        // 23:00 counts as too late: nothing is posted, and a not_sent line for alarm 1 with reason
        // early_or_late is tracked instead.
        assertEquals(null, fireMorningAlarm());
        assertTrue(TestApp.trackedToDart().stream().anyMatch(line -> line.startsWith("local:not_sent:") && line.endsWith(":1::early_or_late:1:")));
    }

    @Test
    public void openingThePostedNotificationTracksTheClick() throws Exception {
        TestApp.setLocalTime(Calendar.MONDAY, 12);
        MainActivity activity = launch(5, 0);
        callDart(activity, "gameSpecific", Map.of("a", "setupDailyAlarm"));
        // The intent saved in the notification's content PendingIntent is the one that opens the
        // app on a tap.
        Intent opened = shadowOf(fireMorningAlarm().contentIntent).getSavedIntent();

        Robolectric.buildActivity(MainActivity.class, opened).setup();

        // The click line is sent asynchronously, so the main looper is polled for up to 20 s of
        // real time.
        assertTrue(TestApp.idleUntil(() -> TestApp.trackedToDart().contains("local:click::morning_2:2:text::1:"), 20000));
    }
}

/*
 * Robolectric tests that call AlarmReceiver directly with an "info" extra naming an alarm type.
 * They check which notification title, if any, it posts under id 10022. Each case writes the Dart
 * side's player files through player and fixes the local weekday and hour with
 * TestApp.setLocalTime before calling fire. The notification manager is cleared before every fire,
 * so a missing post reads as null. The last test instead checks which alarm types
 * NotificationScheduler.setupAllAlarms sets once two days have passed since install.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// the rules that choose a notification when an alarm reaches AlarmReceiver
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /**
     * Built from three code points and appended to the early cohort titles in the expected
     * strings.
     */
    private static final String EARLY_EMOJIS = new String(Character.toChars(0x1F60D)) + new String(Character.toChars(0x1F30D))
            + new String(Character.toChars(0x1F320));
    /**
     * Saved so restoreZone can undo the default zone that setLocalTime changes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void appIsLive() {
        // keeps scheduleAppExit from ending the test run
        AlarmReceiver.setAppLive(true);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    // lastSeenDaysAgo: "ll", the day of the year of the last login, so many days before today
    private void player(int daysSinceInstall, int lastSeenDaysAgo, boolean outroViewed, boolean streakCompleted, boolean themPackViewed)
            throws Exception {
        // "ist" is the install time in seconds. For example, daysSinceInstall 5 gives now minus
        // 432000. The first object carries the three viewed or completed flags read by the
        // notification rules.
        TestApp.writeDartFiles(new JSONObject().put("outroViewed", outroViewed).put("streakCompleted", streakCompleted)
                        .put("themPackViewed", themPackViewed),
                new JSONObject().put("ist", TestApp.nowSeconds() - daysSinceInstall * 86400L)
                        .put("ll", TestApp.localDayOfYear() - lastSeenDaysAgo).put("cl", 5));
    }

    /** The title of the notification that alarm type posts, or null when it posts none. */
    private String fire(int type) {
        // Clearing first means a null from getNotification below can only come from this fire.
        notifications.cancelAll();
        // Type 7, for instance, sends the info {"type":7}, the same shape the scheduler's alarms
        // carry.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("info", "{\"type\":" + type + "}"));
        Notification posted = shadowOf(notifications).getNotification(10022);
        return posted == null ? null : posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static void assertOneOf(String[] titles, String title) {
        assertTrue(title, Arrays.asList(titles).contains(title));
    }

    @Test
    public void morningNotificationFollowsTheWeekdayAndTheLapsedDays() throws Exception {
        TestApp.setLocalTime(Calendar.MONDAY, 12);
        player(1, 0, false, false, false);
        // One day after install the morning alarm posts nothing, even on a weekday at noon.
        assertNull(fire(1));

        player(5, 0, false, false, false);
        assertOneOf(NotifText.morningTitles, fire(1));
        player(5, 10, false, false, false);
        assertOneOf(NotifText.mixedTitles, fire(1));
        // On weekends the day decides: the same player, ten days lapsed, gets one fixed title on
        // Saturday and another on Sunday.
        TestApp.setLocalTime(Calendar.SATURDAY, 12);
        assertEquals(NotifText.topPlayerTitle, fire(1));
        TestApp.setLocalTime(Calendar.SUNDAY, 12);
        assertEquals(NotifText.crownTitle, fire(1));
    }

    @Test
    public void mixedNotificationsShowTheirEmojiAndTheAppsName() throws Exception {
        TestApp.setLocalTime(Calendar.MONDAY, 12);
        player(5, 10, false, false, false);
        String champion = new String(Character.toChars(0x1F4AA)) + "Become the champion of the word";
        String named = "Crossword has thousands of puzzles and packs to explore, and they're all free!";

        // the mixed text is picked at random: fire until both were posted
        Set<String> posted = new HashSet<>();
        // The 300-fire bound makes a random pick that never turns up fail the test instead of
        // looping forever.
        for (int i = 0; i < 300 && !(posted.contains(named) && posted.stream().anyMatch(text -> text.startsWith(champion))); i++) {
            posted.add(fire(1));
            // Body texts go into the same set as titles; only the texts are looked for afterwards.
            posted.add(shadowOf(notifications).getNotification(10022).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(posted.contains(named));
        assertTrue(posted.stream().anyMatch(text -> text.startsWith(champion)));
    }

    @Test
    public void eveningNotificationFollowsTheWeekdayTheStreakAndTheLapsedDays() throws Exception {
        TestApp.setLocalTime(Calendar.WEDNESDAY, 18);
        player(1, 0, false, false, false);
        assertNull(fire(2));

        // Ten lapsed days give an evening title, thirty give a mixed one, and a completed streak
        // also gives a mixed one.
        player(5, 10, false, false, false);
        assertOneOf(NotifText.eveningTitles, fire(2));
        player(5, 30, false, false, false);
        assertOneOf(NotifText.mixedTitles, fire(2));
        player(5, 0, false, true, false);
        assertOneOf(NotifText.mixedTitles, fire(2));

        TestApp.setLocalTime(Calendar.SATURDAY, 18);
        // The player files still hold streakCompleted true from the last player call, and on a
        // Saturday evening that posts the Saturday morning title.
        assertEquals(NotifText.morningSaturdayTitle, fire(2));
        player(5, 0, false, false, false);
        assertEquals(NotifText.eveningSaturdayTitle, fire(2));
        TestApp.setLocalTime(Calendar.SUNDAY, 18);
        assertEquals(NotifText.eveningSundayTitle, fire(2));
        // On Sunday evening a completed streak switches the title to the challenge.
        player(5, 0, false, true, false);
        assertEquals(NotifText.sundayChallengeTitle, fire(2));
    }

    @Test
    public void earlyCohortStepsThroughItsStagesOncePerCohort() throws Exception {
        TestApp.setLocalTime(Calendar.THURSDAY, 12);
        // Installed today, so the early cohort alarms, types 7 to 9, are live.
        player(0, 0, false, false, false);
        assertEquals(NotifText.earlyT1Title + EARLY_EMOJIS, fire(7));
        // The cohort's step is kept in shared preferences under a file and key of the same name.
        // It reads 1 after the first post.
        assertEquals(1, context.getSharedPreferences("early_cohort_type1", 0).getInt("early_cohort_type1", 0));
        // step 1 was sent: the next is the theme packs' step, then nothing
        assertEquals(NotifText.u3T1Title, fire(7));
        assertNull(fire(7));
        assertEquals(3, context.getSharedPreferences("early_cohort_type1", 0).getInt("early_cohort_type1", 0));

        // each cohort keeps its own step
        assertEquals(NotifText.earlyT3Title + EARLY_EMOJIS, fire(9));
        // The viewed flags change the stage text: outroViewed gives u2T2 on type 8, and adding
        // streakCompleted gives u3T3 on type 9, even after type 9 posted its early step.
        player(0, 0, true, false, false);
        assertEquals(NotifText.u2T2Title, fire(8));
        player(0, 0, true, true, false);
        assertEquals(NotifText.u3T3Title, fire(9));

        // Two days after install the early cohort alarm posts nothing.
        player(2, 0, false, false, false);
        assertNull(fire(8));
    }

    @Test
    public void lapserNotificationOnlyOnTheDayAfterInstall() throws Exception {
        TestApp.setLocalTime(Calendar.FRIDAY, 12);
        // Installed and last seen one day ago is the only case here that posts a lapser title. Day
        // 0 and day 2 post none.
        player(1, 1, false, false, false);
        assertOneOf(NotifText.lapserTitles, fire(10));
        player(0, 0, false, false, false);
        assertNull(fire(10));
        player(2, 2, false, false, false);
        assertNull(fire(10));
    }

    @Test
    public void afterTheFirstTwoDaysOnlyTheDailyAlarmsAreSet() throws Exception {
        player(2, 0, false, false, false);
        NotificationScheduler.setContext(context);

        NotificationScheduler.setupAllAlarms();

        Set<Integer> types = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm's request code is its type, so this collects the set of types that were
            // scheduled.
            types.add(shadowOf(alarm.operation).getRequestCode());
        }
        assertEquals(Set.of(1, 2), types);
    }
}

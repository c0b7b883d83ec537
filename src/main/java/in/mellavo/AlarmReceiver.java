/*
 * Receives scheduled alarm broadcasts and turns each one into at most one local notification for a
 * word-puzzle game. onReceive points the shared helpers at the incoming context, parses the
 * alarm's JSON "info" extra, skips quiet hours and dispatches on the alarm type to the
 * early-cohort, lapser, morning or evening sender. Each sender picks a title and body from
 * NotifText using install age, day of week, last login day and game progress read from GameState.
 * It then hands off to sendNotification, which builds the tap intent, posts under one fixed id,
 * records the send time and reports tracking events. Two static flags set from outside, appLive
 * and appOpen, feed the app-open tracking check and decide whether the process is ended two
 * minutes after handling.
 */
package in.mellavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import in.mellavo.common.Analytics;
import in.mellavo.common.AppUtil;
import in.mellavo.common.ServerCall;
import in.mellavo.common.TrackingManager;
import in.mellavo.wordles.MainActivity;
import in.mellavo.wordles.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Instance fields hold per-broadcast state filled in by onReceive; the static fields are shared by
 * every instance in the process.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set at the start of onReceive; every sender and helper reads resources, preferences and
     * system services through it, so none of them may run before onReceive.
     */
    private Context appContext = null;

    /**
     * Becomes true once Analytics.init succeeds in onReceive and is not reset anywhere in this
     * class; logException forwards only while it is true.
     */
    public static boolean crashReportingEnabled;

    /**
     * Read from the "type" field of the JSON "info" extra; the values 7, 8, 9, 10, 1 and 2 each
     * select a sender in onReceive.
     */
    private int alarmType = 0;
    private int notifCounter = 0;
    /**
     * Cohort label: "C" plus the current level for active players, or "L" plus the number of days
     * since the last login. onReceive writes it, and the morning and evening senders overwrite it
     * through buildTrackDay.
     */
    private String trackDay = "";
    private int lastLoginDay = 0;
    private int playerTrackId = 0;
    private int currentDay = 0;
    private int lapsedDays = 0;
    private boolean isCurrentPlayer = false;
    /**
     * Starts true; onReceive clears it before dispatch, after which the app-open check in
     * sendNotification can apply.
     */
    private boolean checkAppOpen = true;

    /**
     * Static, so it is shared process-wide and set through setAppLive; scheduleAppExit reads it
     * both when scheduling the exit and when the timer fires.
     */
    private static boolean appLive = false;
    private static boolean appOpen = false;

    /**
     * Initialized from NotifText.appName when the class loads; it must equal the id of the channel
     * created in sendNotification, or Android 8 and later will not show the notification.
     */
    private static String channelId = NotifText.appName;
    /**
     * Assigned from GameState.getInstance in onReceive; the sender methods dereference it, so
     * calling them before onReceive throws a NullPointerException.
     */
    GameState game;

    /**
     * Stores the send time in seconds under "last_daily_notif" in the private "notifPrefs" file;
     * apply writes asynchronously, so the receiver does not wait on disk.
     */
    private void saveLastNotifTime() {
        Log.d("Crossword 2.0", "notif: sent recently updated: " + AppUtil.getCurrentTimeSeconds());

        SharedPreferences sp = this.appContext.getSharedPreferences("notifPrefs", Context.MODE_PRIVATE);
        sp.edit().putLong("last_daily_notif", AppUtil.getCurrentTimeSeconds()).apply();
    }

    /**
     * Builds an auto-cancelling notification, timestamped now, whose expanded BigTextStyle shows
     * the full message; a tap fires pendingIntent and removes the notification.
     */
    private Notification buildNotification(PendingIntent pendingIntent, String title, String message, Bitmap largeIcon) {
        // Restores the default id if channelId was cleared, because on Android 8 and later the
        // builder needs a channel.
        if(channelId == null) channelId = NotifText.appName;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.notif_game_icon);

        builder.setShowWhen(true);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        builder.setStyle(style);

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }

        return builder.build();
    }

    /**
     * Ends the process two minutes (2 * 60 * 1000 = 120000 ms) after a broadcast when the app is
     * not live.
     */
    private void scheduleAppExit() {
        Log.i("Crossword 2.0", "exit application :: appLive: " + appLive);

        if (!appLive) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // appLive is checked again when the timer fires, so a setAppLive(true)
                        // within the two minutes keeps the process alive.
                        if(!appLive) {
                            Log.i("Crossword 2.0", "exit application");
                            System.exit(0);
                        }
                    }
                    catch (Exception e) {
                        logException(e);
                    }
                }
            }, 2 * 60 * 1000);
        }
    }

    /**
     * Computes the same cohort label as onReceive, but from the unadjusted day of year and without
     * wrapping negative values. For last login day 100 on day 105 it gives lapsedDays 105 - 100 -
     * 1 = 4 and "L4", where onReceive works from day 104 and gives "L3".
     */
    private String buildTrackDay() {

        int lastLogin = game.getLastLoginDay();
        int currentLevel = game.getCurrentLevel();

        int currentDay = NotificationScheduler.getDayOfYear();

        int lapsedDays = currentDay - lastLogin - 1;

        // A last login day of 0 counts as current, as does a login today or yesterday; for
        // example, last login 104 on day 105 gives "C" plus the level.
        boolean isCurrentPlayer = (lastLogin == 0 || lastLogin == currentDay || lastLogin == (currentDay - 1));

        String trackDay = "";

        if (isCurrentPlayer) {
            trackDay = "C" + currentLevel;
        } else {
            trackDay = "L" + lapsedDays;
        }


        return trackDay;
    }

    /**
     * Static hook through which other code reports whether the app is live; it controls whether
     * scheduleAppExit ends the process.
     */
    public static void setAppLive(boolean bAppLive) {
        appLive = bAppLive;
    }

    /**
     * Static hook; only the app-open check in sendNotification reads it.
     */
    public static void setAppOpen(boolean bAppOpen) {
        appOpen = bAppOpen;
    }

    private void logException(Exception ex) {
        if (crashReportingEnabled) {
            Analytics.logException(ex);
        }
    }

    /**
     * Sends the next step of a three-step onboarding sequence to installs younger than two days,
     * keeping a separate sequence for each cohort alarm type.
     */
    public void sendEarlyCohortNotif(int notifType) {

        Log.i("Crossword 2.0", "notifs: early cohort local notif early cohort - " + notifType);

        long daysInstalled = NotificationScheduler.getDaysSinceInstall();

        Log.i("Crossword 2.0", "notifs: early cohort local notif early cohort1 - " + daysInstalled);

        // Installs aged two days or more belong to the morning and evening senders, which return
        // early for younger installs.
        if (daysInstalled >= 2) return;

        String prefName = "early_cohort_type1";
        // typeSent is the highest step already stored for this cohort. Each step below runs only
        // while typeSent is under that step's number, so the steps advance 1, 2, 3 and then stop.
        int typeSent = NotificationScheduler.getEarlyCohortType1(prefName, this.appContext);
        String notifPrefix;

        // alarm type 8 is the T2 cohort, 9 the T3 cohort, anything else T1
        if (notifType == 8) {
            prefName = "early_cohort_type2";
            typeSent = NotificationScheduler.getEarlyCohortType2(prefName, this.appContext);
            notifPrefix = "T2";
        } else if (notifType == 9) {
            prefName = "early_cohort_type3";
            typeSent = NotificationScheduler.getEarlyCohortType3(prefName, this.appContext);
            notifPrefix = "T3";
        } else {
            notifPrefix = "T1";
        }

        String title = NotifText.earlyT1Title;

        // These locals shadow the fields of the same names, so the values onReceive set stay
        // untouched; the label is worked out the same way as in buildTrackDay.
        int lastLogin = game.getLastLoginDay();
        int currentLevel = game.getCurrentLevel();

        int currentDay = NotificationScheduler.getDayOfYear();

        int lapsedDays = currentDay - lastLogin - 1;

        boolean isCurrentPlayer = (lastLogin == 0 || lastLogin == currentDay || lastLogin == (currentDay - 1));

        String trackDay = "";

        if (isCurrentPlayer) {
            trackDay = "C" + currentLevel;
        } else {
            trackDay = "L" + lapsedDays;
        }

        Log.i("Crossword 2.0", "notifs: early cohort local notif early cohort - lastNotifType - " + typeSent +
                " game.getPuzzleViewed() - " + GameState.getOutroViewed());

        boolean outroViewed = GameState.getOutroViewed();
        String content = "Solve today's fun puzzles and start your journey to becoming a word whizz!";
        String notifName;
        int isEarlyCohortType;
        // step stored in the cohort preference: 1, 2 or 3
        int cohortStep;

        // Step 1 goes to players who have not yet viewed the outro.
        if (!outroViewed && typeSent < 1) {

            notifName = "earlyCohortU1" + notifPrefix;

            title = NotifText.earlyT1Title;

            if (notifPrefix.equals("T2")) {
                title = NotifText.earlyT2Title;
                content = "Take a break, loosen up and unwind with Wordy's relaxing puzzles!";
            } else if (notifPrefix.equals("T3")) {
                title = NotifText.earlyT3Title;
                content = "Start playing today and see what the hype is all about!";
            }

            // Three code points above 0xFFFF are appended; each Character.toChars call yields a
            // two-char surrogate pair.
            title = title + new String(Character.toChars(0x1F60D));
            title = title + new String(Character.toChars(0x1F30D));
            title = title + new String(Character.toChars(0x1F320));

            isEarlyCohortType = 1;
            cohortStep = 1;
        } else {
            notifName = "";
            isEarlyCohortType = 0;
            cohortStep = 0;
        }

        Log.i("Crossword 2.0", "notifs: early cohort local notif early cohort - game.getCountWordClear()");

        // Step 2 is tried only when step 1 was not chosen. It needs the outro viewed, the streak
        // not completed and typeSent below 2.
        if (isEarlyCohortType <= 0 && GameState.getOutroViewed() && !GameState.getStreakCompleted() && typeSent < 2) {

            notifName = "earlyCohortU2" + notifPrefix;

            title = NotifText.u2T1Title;

            if (notifPrefix.equals("T2")) {
                title = NotifText.u2T2Title;
                content = "There are 5 more puzzles to try today! Solve now and get your streak started!";
            } else if (notifPrefix.equals("T3")) {
                title = NotifText.u2T3Title;
                content = "Try the next puzzle in today's series! Practice will make perfect!";
            } else {
                content = "Open with ADIEU in the next puzzle to check for 4 vowels in the first try!";
            }

            cohortStep = 2;
            isEarlyCohortType = 1;
        }

        Log.i("Crossword 2.0", "notifs: early cohort local notif early cohort -");

        // Step 3 needs only an unviewed theme pack and typeSent below 3, and T1 and T2 share
        // u3T1Title. For example, typeSent 1 with the outro viewed and the streak completed skips
        // step 2 and sends step 3, storing 3, so the next alarm for this cohort sends nothing.
        if (isEarlyCohortType <= 0 && !GameState.getThemePackViewed() && typeSent < 3) {

            notifName = "earlyCohortU3" + notifPrefix;

            title = NotifText.u3T1Title;

            if (notifPrefix.equals("T3")) {
                title = NotifText.u3T3Title;
                content = "Explore our specially-curated packs and solve puzzles from a broad collection of themes!";
            } else {
                content = "Explore and solve puzzles from a wide assortment of themes!";
            }

            isEarlyCohortType = 1;
            cohortStep = 3;
        }

        Log.i("Crossword 2.0", "notifs: early cohort local notif early subHeading - " + content);

        // isEarlyCohortType marks that a step was chosen. The step is stored before posting, so a
        // failure while posting still lets the next alarm move past it.
        if (isEarlyCohortType > 0 && content.length() >= 1) {

            NotificationScheduler.setLocalNotifPref("localNotif", 0, this.appContext);

            // cohortStep is passed with prefName, which for types 8 and 9 already names the type-2
            // or type-3 key; those types also go through their own setter with the same key.
            NotificationScheduler.setEarlyCohortType1(prefName, cohortStep, this.appContext);

            if (notifType == 8) {
                NotificationScheduler.setEarlyCohortType2(prefName, cohortStep, this.appContext);
            } else if (notifType == 9) {
                NotificationScheduler.setEarlyCohortType3(prefName, cohortStep, this.appContext);
            }

            sendNotification(trackDay, notifName, 2, title, content, " crossword is ready!",
                    BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher),
                    BitmapFactory.decodeResource(appContext.getResources(), R.drawable.notif_game_icon),
                    appContext.getResources().getString(R.string.notif_daily_action));
        }
    }

    /**
     * Sends one random lapser message only when the install is exactly one day old; installs at
     * day 0, or at day 2 and later, get nothing. alarmType only appears in the logs.
     */
    public void sendLapserNotif(int alarmType) {
        Log.i("Crossword 2.0", "notifs: early cohort local notif early cohort lapser - " + alarmType);

        long daysInstalled = NotificationScheduler.getDaysSinceInstall();

        Log.i("Crossword 2.0", "notifs: early cohort local notif early cohort lapser1 - " + daysInstalled);

        if (daysInstalled >= 2) return;

        Log.i("Crossword 2.0", "notifs: early cohort local notif lapser dayDiff - " + daysInstalled);

        // One index picks both the title and the body, so lapserBodies must be at least as long as
        // lapserTitles.
        int rand = NotificationScheduler.randomInRange(0, NotifText.lapserTitles.length);

        if (daysInstalled == 1) {
            String content = NotifText.lapserBodies[rand];
            String title = NotifText.lapserTitles[rand];

            NotificationScheduler.setLocalNotifPref("localNotif", 0, this.appContext);

            sendNotification("", "earlyCohortU4T4", 2, title, content, " crossword is ready!",
                    BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher),
                    BitmapFactory.decodeResource(appContext.getResources(), R.drawable.notif_game_icon),
                    appContext.getResources().getString(R.string.notif_daily_action));
        }
    }

    /**
     * Picks an evening message by weekday for installs at least two days old and posts it with an
     * empty day label.
     */
    void sendEveningNotif() {
        if (NotificationScheduler.getDaysSinceInstall() < 2) {
            return;
        }

        trackDay = buildTrackDay();

        int lastLogin = game.getLastLoginDay();

        int currentDay = NotificationScheduler.getDayOfYear();

        // Unlike in onReceive, this value is not wrapped; last login 100 on day 110 gives 9.
        int lapsedDays = currentDay - lastLogin - 1;

        Calendar calendar = Calendar.getInstance();
        int notifDay = calendar.get(Calendar.DAY_OF_WEEK);

        String title;
        String body;
        String msg;

        // Each index selects a title and the body at the same position, so each bodies array must
        // be at least as long as its titles array.
        int eveningIndex = NotificationScheduler.randomInRange(0, NotifText.eveningTitles.length);
        int mixedIndex = NotificationScheduler.randomInRange(0, NotifText.mixedTitles.length);

        boolean streakCompleted = GameState.getStreakCompleted();

        // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        switch (notifDay) {
            case Calendar.SUNDAY: {
                if (!streakCompleted) {
                    title = NotifText.eveningSundayTitle;
                    body = "Solve a puzzle from Today's Challenge to maintain your streak and win rewards!";
                } else {
                    title = NotifText.sundayChallengeTitle;
                    body = "But we're confident you'll ace all the puzzles! ";
                }
                msg = "evening_sunday";
                break;
            }

            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
                // Weekday evenings use the evening pool while the streak is open and the player
                // lapsed under 21 days, and the mixed pool otherwise; for example, lapsedDays 25
                // picks from mixedTitles.
                if (!streakCompleted && lapsedDays < 21) {
                    title = NotifText.eveningTitles[eveningIndex];
                    body = NotifText.eveningBodies[eveningIndex];
                } else {
                    title = NotifText.mixedTitles[mixedIndex];
                    body = NotifText.mixedBodies[mixedIndex];
                }

                // Weekday labels use the numeric day, so Monday gives "evening_2" and Friday gives
                // "evening_6".
                msg = "evening_" + notifDay;

                break;

            case Calendar.SATURDAY: {
                if (!streakCompleted) {
                    title = NotifText.eveningSaturdayTitle;
                    body = "Solve any of today's puzzles from to maintain your streak and win rewards!";
                    msg = "evening_saturday";
                } else {
                    title = NotifText.morningSaturdayTitle;
                    body = "Prove you're in for the long haul by solving today's puzzles before they're gone!";

                    // With the streak completed, the Saturday evening message carries the same
                    // "morning_saturday" label as the Saturday morning message.
                    msg = "morning_saturday";
                }
                break;
            }

            // The default branch keeps title, body and msg definitely assigned, which Java
            // requires before the call below.
            default:
                msg = "";
                title = "";
                body = "";
                break;
        }

        sendNotification("", msg, 2, title, body, " crossword is ready!",
                BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher),
                BitmapFactory.decodeResource(appContext.getResources(), R.drawable.notif_game_icon),
                appContext.getResources().getString(R.string.notif_daily_action));

        Log.i("Crossword 2.0", "notif: sending C notif: " + notifCounter);

    }

    /**
     * Works like sendEveningNotif. The Sunday and Saturday messages are fixed, and weekdays use
     * the morning pool for players lapsed under 7 days and the mixed pool otherwise; for example,
     * lapsedDays 10 picks from the mixed pool.
     */
    void sendMorningNotif() {
        if (NotificationScheduler.getDaysSinceInstall() < 2) {
            return;
        }

        trackDay = buildTrackDay();

        int lastLogin = game.getLastLoginDay();

        int currentDay = NotificationScheduler.getDayOfYear();

        int lapsedDays = currentDay - lastLogin - 1;

        String title;
        String body;
        String msg;

        int morningIndex = NotificationScheduler.randomInRange(0, NotifText.morningTitles.length);
        int mixedIndex = NotificationScheduler.randomInRange(0, NotifText.mixedTitles.length);

        Calendar calendar = Calendar.getInstance();
        int notifDay = calendar.get(Calendar.DAY_OF_WEEK);

        switch (notifDay) {
            case Calendar.SUNDAY: {
                title = NotifText.crownTitle;
                body = "Solve puzzles and packs to adorn it further and share your stats!";
                msg = "morning_sunday";
                break;
            }

            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
                if (lapsedDays < 7) {
                    title = NotifText.morningTitles[morningIndex];
                    body = NotifText.morningBodies[morningIndex];
                } else {
                    title = NotifText.mixedTitles[mixedIndex];
                    body = NotifText.mixedBodies[mixedIndex];
                }

                // Monday gives "morning_2" and Friday gives "morning_6".
                msg = "morning_" + notifDay;

                break;

            case Calendar.SATURDAY: {
                title = NotifText.topPlayerTitle;
                body = "Solve more puzzles and share your amazing stats with friends and family!";
                msg = "morning_saturday";
                break;
            }

            default:
                msg = "";
                title = "";
                body = "";
                break;
        }

        sendNotification("", msg, 2, title, body, " crossword is ready!",
                BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher),
                BitmapFactory.decodeResource(appContext.getResources(), R.drawable.notif_game_icon),
                appContext.getResources().getString(R.string.notif_daily_action));

        Log.i("Crossword 2.0", "notif: sending C notif: " + notifCounter);

    }

    /**
     * Posts the notification and reports tracking; trackDay, eventLabel and notifSlot travel both
     * in the tap intent and in the tracking events.
     */
    private void sendNotification(String trackDay, String eventLabel, int notifSlot, String title, String body, String msg, Bitmap largeIcon, Bitmap smallIcon, String text) {

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every send; the id matches the channelId used by buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(NotifText.appName, appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // only tracked; the notification is still sent
        if (!checkAppOpen && appLive && !appOpen) {
            Log.i("Crossword 2.0", "notif:  Not sending notif as the app is open");
            TrackingManager.trackEvent("local", "not_sent", trackDay, eventLabel, "" + notifCounter, "text", "app_open", "1", "");
        }

        // Before API 24 no check is made and the state stays "not_blocked". Either way the
        // notification is still posted; only the tracking event differs.
        String notifState = "not_blocked";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            boolean bNotifEnabled = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (notificationManager != null) bNotifEnabled = notificationManager.areNotificationsEnabled();
            }
            if (!bNotifEnabled) {
                Log.d("Crossword 2.0", "notif: System notification status - blocked in this device :'-(");
                notifState = "game_blocked";
            }
        }

        Intent contentIntent = new Intent(appContext, MainActivity.class);

        // SINGLE_TOP delivers a tap to a MainActivity already on top through onNewIntent instead
        // of stacking a new one.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // These extras carry the tracking fields into MainActivity when the notification is
        // tapped.
        Bundle bundle = new Bundle();
        bundle.putString("from", "local");
        bundle.putString("day", trackDay);
        bundle.putString("notifName", eventLabel);
        bundle.putString("notifSlot", ""+notifSlot);
        bundle.putString("textOrImage", "text");
        contentIntent.putExtras(bundle);

        Log.i("Crossword 2.0", "Click tracking - on send:" + trackDay + ":" + eventLabel +
                ":" + notifCounter + ":text");

        // PendingIntents are told apart by request code but not by extras, so a per-second code
        // keeps each send's extras separate. Two sends in the same second share one PendingIntent,
        // and FLAG_UPDATE_CURRENT gives it the newer extras.
        int requestCode = (int) AppUtil.getCurrentTimeSeconds();
        PendingIntent contentPendingIntent = PendingIntent.getActivity(appContext, requestCode,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int notifID = 10022;// Constant notification ID so that a new notification replaces the previous one
        notificationManager.notify(notifID, buildNotification(contentPendingIntent, title, body, largeIcon));

        // Recorded only after notify returns, so a failure while posting leaves the previous time
        // in place.
        saveLastNotifTime();

        // On a blocked device the notify call above still ran, but the send is reported as
        // "not_sent" with reason "trackBlock".
        if (notifState.equals("game_blocked")) {
            TrackingManager.trackEvent("local", "not_sent", trackDay, eventLabel, "" + notifCounter, "text", "trackBlock", "1", "");
        } else {
            TrackingManager.trackEvent("local", "sent", trackDay, eventLabel, "" + notifCounter, "text", "", "1", "");
        }
        Analytics.trackAlarmSent(trackDay, "" + notifCounter, eventLabel, "text");
    }

    /**
     * Entry point for every alarm. All the work runs inside one try, so any failure is logged
     * instead of crashing the receiver, and scheduleAppExit runs afterwards unless an early return
     * skips it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            appContext = context;
            // crashReportingEnabled is set only if Analytics.init returns normally; a failure here
            // is swallowed so that notifications still go out.
            try {
                Analytics.init(appContext);
                crashReportingEnabled = true;
            } catch (Exception e) {
            }

            // The helper classes get the context before any of them is used below.
            AppUtil.setContext(context);
            ServerCall.setContext(context);
            GameState.setContext(context);
            NotificationScheduler.setContext(context);
            TrackingManager.setContext(context);
            game = GameState.getInstance();
            // "info" carries a JSON object whose integer "type" field picks the notification;
            // getExtras returns null when the intent has no extras, and the outer catch then
            // handles the failure.
            String text = intent.getExtras().getString("info");
            if(text == null) {
                TrackingManager.trackEvent("local", "info_null", "", "", "", "", "", "1", "");
                // This early return, like the quiet-hours return below, skips scheduleAppExit.
                return;
            }
            JSONObject obj = new JSONObject(text);
            alarmType = obj.getInt("type");


            TrackingManager.trackEvent("local", "alarm_received", "", "", ""+alarmType, "", "", "1", "");

            Log.i("Crossword 2.0", "notif: alarm received: " + alarmType);
            checkAppOpen = false;
            lastLoginDay = game.getLastLoginDay();
            playerTrackId = game.getCurrentLevel();

            // Counts from the day before getDayOfYear: last login 100 when getDayOfYear is 105
            // gives currentDay 104 and lapsedDays 3, so trackDay is "L3".
            currentDay = NotificationScheduler.getDayOfYear() - 1;

            lapsedDays = currentDay - lastLoginDay - 1;
            // Wraps across the end of the year: last login 360 with currentDay 4 gives 4 - 360 - 1
            // = -357, then 365 - 357 = 8.
            if (lapsedDays < 0) lapsedDays = 365 + lapsedDays;

            // lapsedDays == 0 also covers the wrapped case; currentDay 0 with last login 364 gives
            // -365, which wraps to 0.
            isCurrentPlayer = (lastLoginDay == 0 || lastLoginDay == currentDay || lastLoginDay == (currentDay - 1) || lapsedDays == 0);

            if (isCurrentPlayer) {
                trackDay = "C" + playerTrackId;
            } else {
                trackDay = "L" + lapsedDays;
            }

            Log.d("Crossword 2.0", "notif: lastLogin" + lastLoginDay + ", curDay" + currentDay + ", lapsedDays" + lapsedDays + ", curPlayer" + isCurrentPlayer + ", trackDay"+trackDay);

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Quiet hours: local times from 23:00 through 06:59 are skipped, while 07:00 and 22:59
            // are not.
            if (hour >= 23 || hour < 7) {
                Log.i("Crossword 2.0", "notif: NO-NOTIF :: " + SkipReason.EARLY_OR_LATE);
                TrackingManager.trackEvent("local", "not_sent", trackDay, "", "" + alarmType, "", "early_or_late", "1", "");
                return;
            }

            TrackingManager.trackEvent("local", "trigger_notif", "", "", ""+alarmType, "", "", "1", "");
            Log.i("Crossword 2.0", "notif: notif params: " +lastLoginDay+": "+playerTrackId+": "+currentDay+": "+lapsedDays+": "+isCurrentPlayer+": "+trackDay);
            Log.i("Crossword 2.0", "notif: notif params: MRA"+alarmType);
            // Types with no case are only logged, and nothing is posted.
            switch (alarmType) {
                case 7: // early cohort T1
                case 8: // early cohort T2
                case 9: // early cohort T3
                    sendEarlyCohortNotif(alarmType);
                    break;
                case 10: // lapser
                    sendLapserNotif(alarmType);
                    break;
                case 1: // Morning Notification
                    sendMorningNotif();
                    break;
                case 2: // Evening Notification
                    sendEveningNotif();
                    break;
                default:
                    Log.i("Crossword 2.0", "notif: notif params: Defualt"+alarmType);
            }

        } catch (Exception ex) {
            logException(ex);
            Log.i("Crossword 2.0", "notif: exception " + ex.getMessage());
        }

        // Runs for handled and failed alarms alike, since it follows the catch.
        scheduleAppExit();
    }

    /**
     * Skip reasons are logged by name; EARLY_OR_LATE is the one used in the quiet-hours check.
     */
    public enum SkipReason {SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY, L_0, L_NO_MATCH, L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE};
}

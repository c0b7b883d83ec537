/*
 * Schedules the game's local notification alarms with AlarmManager. Each alarm is a broadcast to
 * AlarmReceiver whose extras carry an info JSON with a type, and whose PendingIntent request code
 * equals that type. setupAllAlarms is the main entry: it loads GameState, adds four early alarms
 * (types 7 to 10) while fewer than two calendar days have passed since install, and sets daily
 * alarms of types 1 and 2 at 10:mm and 20:mm using one random minute. scheduleTestNotification
 * sets a one-off type 5 alarm a few seconds ahead. setContext must run first. The class also
 * supplies the file paths and stream reader that GameState uses, plus preference helpers.
 */
package in.mellavo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.AppUtil;
import in.mellavo.common.RuntimeData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NotificationScheduler {
    private static Context context;

    static public void setContext(Context pContext){
        context=pContext;
    }
    /**
     * Cancels request codes minAlarm up to maxAlarm-1. The cancel intent carries no extras; that
     * still matches, because PendingIntent matching compares the target and the request code, not
     * extras. The first exception stops the whole loop.
     */
    private static void cancelAlarmsInRange(int minAlarm,int maxAlarm){
        Log.d("Crossword 2.0", "notif: cancelling older pending alarms in range "+minAlarm+":"+maxAlarm);
        for (int alarm=minAlarm; alarm<maxAlarm; alarm++) {
            try {
                // alarm 5 is the test notification and is left alone
                if(alarm==5){
                    continue;
                }
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pi = PendingIntent.getBroadcast(context, alarm, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pi);
            } catch (Exception e) {
                Log.d("Crossword 2.0", "notif: some error occured while cancelling alarms");
                return;
            }
        }
    }

    public static long getCurrentTimeSeconds() { return getCurrentTimeMillis()/1000; }
    public static long getCurrentTimeMillis() { return System.currentTimeMillis(); }
    public static int getDayOfYear() { return Calendar.getInstance().get(Calendar.DAY_OF_YEAR); }

    /**
     * Without a context it only logs. GameState is loaded first so that getDaysSinceInstall reads
     * a current install time. Type 1 must be scheduled before type 2: scheduleAlarm(t) first
     * cancels codes t to 4, so the reverse order would cancel the type 2 alarm just set. Any
     * exception is reported to Analytics and skips the remaining alarms.
     */
    public static void setupAllAlarms(){
        if(context==null) {
            Log.i("Crossword 2.0", "notif: Context not set in setupDailyAlarm");
            return;
        }
        try {
            if(!GameState.isInitialized()){
                GameState.setContext(context);
            }
            GameState.getInstance();
            long daysSinceInstall = getDaysSinceInstall();
            if(daysSinceInstall<2){ //less than 2 days since install
                setupDailyAlarm();
            }
            int minutes=randomInRange(0,60);
            scheduleAlarm(1,10,minutes,0);
            scheduleAlarm(2,20,minutes,0);
        }catch(Exception e){
            Analytics.logException(e);
        }
    }
    /**
     * Returns false for every action and argument.
     */
    public static boolean isSupported(String actionName, String args){
        return false;
    }
    public static void scheduleTestNotification(){
        // Passes the wall-clock hour, minute and second of now plus 5 seconds. scheduleAlarm never
        // moves type 5 to the next day and sets it as a one-off exact alarm, so it fires once
        // about 5 seconds later.
        Calendar currentTime= Calendar.getInstance();
        currentTime.add(Calendar.SECOND,5);
        scheduleAlarm(5,currentTime.get(Calendar.HOUR_OF_DAY),currentTime.get(Calendar.MINUTE),currentTime.get(Calendar.SECOND));
    }
    public static void initialize(){
        AppUtil.fetchAdvertiserId();
        Analytics.fetchInstanceId();
    }
    public static String getAppDataDir(){
        // Parent of the app's files directory, that is, the app's data directory; it requires
        // setContext to have run.
        return context.getFilesDir().getParentFile().getAbsolutePath();
    }
    public static String getFlutterPath(String file){
        // Example: for "wc.json" this returns <data dir>/app_flutter/flutter-wc.json.
        return getAppDataDir()+"/app_flutter/flutter-"+file;
    }
    /**
     * Every line, including the last, ends with a newline in the result. Closing the reader on
     * exit also closes the stream. A read error is logged and yields an empty string, which the
     * JSON parse in GameState then rejects.
     */
    public static String readStream(InputStream is) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }catch(Exception ex){
            Log.i("Crossword 2.0", "game: convertStreamToString exception "+ex.getMessage());
        }
        return "";
    }
    /**
     * Returns 0 when the install time is unknown (0). Example: installed at 23:00 one day and
     * checked at 01:00 the next, both times are cut to their local midnights, so the result is 1
     * although only two hours passed.
     */
    public static long getDaysSinceInstall(){
        long installTime = GameState.getInstallTime();
        if(installTime==0){
            return 0;
        }
        // both times are truncated to the start of their day before taking the difference
        Date installDate = new Date(1000 * installTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(installDate);
        int curHours = cal.get(Calendar.HOUR_OF_DAY);
        int curMinute = cal.get(Calendar.MINUTE);
        int curSecond= cal.get(Calendar.SECOND);
        long installDateTime=installDate.getTime();
        installDateTime=installDateTime-1000*(curHours*3600+curMinute*60+curSecond);

        long curTime = getCurrentTimeSeconds();
        Date curDate = new Date(curTime*1000);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(curDate);
        curHours = cal1.get(Calendar.HOUR_OF_DAY);
        curMinute = cal1.get(Calendar.MINUTE);
        curSecond= cal1.get(Calendar.SECOND);
        curTime=curDate.getTime();
        curTime=curTime-1000*(curHours*3600+curMinute*60+curSecond);
        long diffTime=curTime-installDateTime;
        // rounded: a day that gains or loses an hour to daylight saving still counts as one
        long diffDays=Math.round(diffTime/(double)TimeUnit.DAYS.toMillis(1));

        return diffDays;
    }
    /**
     * The result runs from min to max-1, because Math.random stays below 1. For (0,60) it is 0 to
     * 59.
     */
    public static int randomInRange(int min,int max) {
        int range = (max - min);
        double rand = Math.random() * range;
        return min + (int) rand;
    }
    /**
     * Sets four daily repeating alarms with request codes and types 7 to 10, all on one reused
     * Intent and Bundle. info is rewritten to the next type right before each PendingIntent is
     * made, and putExtras replaces the info key. First triggers: 60 s from now, dtTime2 minutes
     * from now, 3 hours from now, and a time derived from nextNotif. A failure to load GameState
     * stops before any alarm is set.
     */
    public static void setupDailyAlarm(){
        if(context==null) {
            Log.i("Crossword 2.0", "notifs: Context not set in setupDailyAlarm local notif");
            return;
        }
        long lastLocalNotif = 0;
        // Here it is only logged; the fourth alarm draws a fresh random minute.
        int randomMin=randomInRange(0,60);
        Log.i("Crossword 2.0", "notifs: Setting up daily alarm local notif");
        GameState commonState;
        long notifTime;
        try{
            commonState = GameState.getInstance();
            Log.i("Crossword 2.0", "notifs: Setting up Daily alarm for local notif 1" +
                    " getNotifTime " +commonState.getNextNotif());
            // First trigger: one minute from now, converted to milliseconds.
            notifTime = (getCurrentTimeSeconds() + 60)*1000L;
            Log.i("Crossword 2.0", "notifs: Setting up Daily alarm for local notif 1" +
                    " random min "+randomMin+" notif time "+notifTime);
            lastLocalNotif=notifTime;
        }catch(Exception e){
            e.printStackTrace();
            return;
        }

        if (lastLocalNotif== 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        long curTime = calendar.getTimeInMillis();

        // move forward by whole days until the time is no longer in the past
        while(lastLocalNotif != 0 && lastLocalNotif < curTime){
            lastLocalNotif += AlarmManager.INTERVAL_DAY;
        }
        Log.i("Crossword 2.0", "notifs: early cohort Setting up Daily alarm for local notif 1" +
                " "+ lastLocalNotif+" curTime "+curTime);
        calendar.setTime(new Date(lastLocalNotif));
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        JSONObject info = new JSONObject();
        try {
            info.put("type", 7);
        }catch(Exception e){
            Analytics.logException(e);
        }

        // Stores the weekday of the first alarm's trigger (1 to 7, per Calendar.DAY_OF_WEEK) in
        // CrossPrefs. commit writes synchronously, before the alarms are set.
        SharedPreferences prefs = context.getSharedPreferences("CrossPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putInt("day", calendar.get(Calendar.DAY_OF_WEEK));
        spEditor.commit();



        Log.i("Crossword 2.0", "notifs: early cohort Setting up Daily alarm for " +
                lastLocalNotif + " date "+calendar.get(Calendar.DATE)+" day "+calendar.get(Calendar.DAY_OF_WEEK));


        Bundle b = new Bundle();
        b.putString("info", info.toString());
        intent.putExtras(b);
        PendingIntent pi = PendingIntent.getBroadcast(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first removes any alarm already held for request code 7 before the repeating
        // one is set.
        alarmManager.cancel(pi);
        alarmManager.setInexactRepeating(AlarmManager.RTC,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pi);


        try {
            info.put("type", 8);
        }catch(Exception e){
            Analytics.logException(e);
        }

        b.putString("info", info.toString());
        intent.putExtras(b);
        PendingIntent pi2 = PendingIntent.getBroadcast(context, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        // dtTime2 is in minutes; a value of 0 falls back to 60 minutes.
        int time2=RuntimeData.getIntValue("dtTime2");
        if(time2==0){
            time2=60;
        }

        try{
            Log.i("Crossword 2.0", "notifs: early cohort Setting up Daily alarm for local notif 2" +
                " "+commonState.getNextNotif()+" time2NotifTime - " + time2);
            notifTime = (getCurrentTimeSeconds() + time2*60)*1000L;
            Log.i("Crossword 2.0", "notifs: early cohort Setting up Daily alarm for local notif 2" +
                    " random min notif time "+notifTime);
            lastLocalNotif=notifTime;
        }catch(Exception e){
            e.printStackTrace();
        }
        calendar = Calendar.getInstance();
        curTime = calendar.getTimeInMillis();

        // Same roll-forward as for the first alarm.
        while(lastLocalNotif != 0 && lastLocalNotif < curTime){
            lastLocalNotif += AlarmManager.INTERVAL_DAY;
        }
        Log.i("Crossword 2.0", "notifs: early cohort Setting up Daily alarm for local notif 2" +
                " "+ lastLocalNotif+" curTime "+curTime);
        calendar.setTime(new Date(lastLocalNotif));
        if (lastLocalNotif== 0) {
        return;
    }
        alarmManager.cancel(pi2);
        alarmManager.setInexactRepeating(AlarmManager.RTC,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pi2);


        try {
            info.put("type", 9);
        }catch(Exception e){
            e.printStackTrace();
        }

        b.putString("info", info.toString());
        intent.putExtras(b);
        PendingIntent pi3 = PendingIntent.getBroadcast(context, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        // 10800 seconds is three hours. Unlike the first two triggers, this one is not rolled
        // forward.
        int time3 = 10800;
        lastLocalNotif = (getCurrentTimeSeconds() + time3)*1000L;
        calendar.setTime(new Date(lastLocalNotif));
        Log.i("Crossword 2.0", "notifs: early cohort Setting up Daily alarm for local notif 3" +
                " "+ lastLocalNotif+" curTime "+curTime);
        if (lastLocalNotif== 0) {
        return;
    }
        alarmManager.cancel(pi3);
        alarmManager.setInexactRepeating(AlarmManager.RTC,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pi3);


        try {
            info.put("type", 10);
        }catch(Exception e){
            e.printStackTrace();
        }

        b.putString("info", info.toString());
        intent.putExtras(b);
        PendingIntent pi4 = PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        randomMin=randomInRange(0,60);
        lastLocalNotif= commonState.getNextNotif();
        // nextNotif is in seconds. Subtracting 86400 s and adding INTERVAL_DAY cancel out, so the
        // trigger is nextNotif plus 68400 s plus randomMin minutes, in milliseconds. Example:
        // nextNotif 1,000,000 and randomMin 5 give 982,000,000 + 86,400,000 + 300,000 =
        // 1,068,700,000 ms.
        lastLocalNotif = (lastLocalNotif-86400+68400)*1000L+AlarmManager.INTERVAL_DAY+randomMin*60*1000;
        calendar.setTime(new Date(lastLocalNotif));
        Log.i("Crossword 2.0", "notifs: early cohort Setting up Daily alarm for local notif 3" +
                " "+ lastLocalNotif+" curTime "+curTime);
        if (lastLocalNotif== 0) {
        return;
    }
        alarmManager.cancel(pi4);
        alarmManager.setInexactRepeating(AlarmManager.RTC,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pi4);
    }
    /**
     * These cohort and notification-preference helpers read or write one int per key in the
     * preference file named by pref. A missing key reads as 0, and the setters use apply, which
     * writes asynchronously.
     */
    public static int getEarlyCohortType1(String pref, Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        int earlyCohortPref = prefs.getInt("early_cohort_type1", 0);
        return earlyCohortPref;
    }
    public static void setEarlyCohortType1(String pref,int sp,Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref,Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putInt("early_cohort_type1", sp);
        spEditor.apply();
    }
    public static int getEarlyCohortType2(String pref,Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref,Context.MODE_PRIVATE);
        int earlyCohortPref = prefs.getInt("early_cohort_type2", 0);
        return earlyCohortPref;
    }
    public static void setEarlyCohortType2(String pref,int sp, Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref,Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putInt("early_cohort_type2", sp);
        spEditor.apply();
    }
    public static int getEarlyCohortType3(String pref, Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref,Context.MODE_PRIVATE);
        int earlyCohortPref = prefs.getInt("early_cohort_type3", 0);
        return earlyCohortPref;
    }
    public static void setEarlyCohortType3(String pref, int sp, Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref,Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putInt("early_cohort_type3", sp);
        spEditor.apply();
    }
    public static int getLocalNotifPref(String pref, Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref,Context.MODE_PRIVATE);
        int notifPref = prefs.getInt("localNotif", 0);
        return notifPref;
    }
    public static void setLocalNotifPref(String pref,int sp, Context context){
        SharedPreferences prefs = context.getSharedPreferences(pref,Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putInt("localNotif", sp);
        spEditor.apply();
        Log.i("Crossword 2.0", "local notif set clicked "+ getLocalNotifPref("localNotif", NotificationScheduler.context));
    }
    /**
     * Sets one alarm of the given type at the next occurrence of hour:minute:second local time,
     * after cancelling codes type through 4. Types other than 5 repeat daily and inexactly; type 5
     * fires once at an exact time. It always returns true.
     */
    public static boolean scheduleAlarm(int type,int hour,int minute,int second){

        // The upper bound 6 is exclusive and code 5 is skipped inside the loop, so later daily
        // slots are cleared but never the test alarm.
        cancelAlarmsInRange(type,6);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        JSONObject info = new JSONObject();
        try {
            info.put("type", type);
        }catch(Exception e){
            Analytics.logException(e);
        }
        Bundle b = new Bundle();
        b.putString("info", info.toString());
        intent.putExtras(b);
        PendingIntent pi = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        Calendar calendar = Calendar.getInstance();
        // Example: at 10:30 a 10:15 slot moves to tomorrow, while at 09:50 it stays today. A
        // minute equal to the current one also counts as reached.
        int currentHour=calendar.get(Calendar.HOUR_OF_DAY);
        // hour-12 goes into HOUR. Because AM_PM is set last, Calendar resolves the hour from HOUR
        // and AM_PM, giving 12 + (hour-12) = hour. Example: hour 10 sets HOUR to -2, which
        // resolves leniently to 10; hour 20 sets 8, giving 20.
        int time=hour-12;
        // a slot already reached today moves to tomorrow, except for the test notification (type 5)
        if((currentHour==hour&&calendar.get(Calendar.MINUTE)>=minute)||currentHour>hour){
            if(type!=5){
                calendar.add(Calendar.DATE,1);
            }

        }
        calendar.set(Calendar.HOUR,time);
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minute);
        calendar.set(Calendar.SECOND,second);
        calendar.set(Calendar.AM_PM,Calendar.PM);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
        // RTC alarms do not wake a sleeping device; they are delivered when it next wakes.
        if(type==5){
            alarmManager.setExact(AlarmManager.RTC,calendar.getTimeInMillis(),pi);
        }else{
            alarmManager.setInexactRepeating(AlarmManager.RTC,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pi);
        }

        Log.i("Crossword 2.0", "notif: Setting up alarm in Android: "+type+" "+calendar.getTime());
        return true;
    }
}

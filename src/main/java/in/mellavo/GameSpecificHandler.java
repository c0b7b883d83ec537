/*
 * Routes app-level events for the game (Flutter method calls, launch intents, server replies and
 * lifecycle hooks) and delegates the work: alarm work to NotificationScheduler, saved state to
 * GameState, and outgoing messages to FlutterBridge. init must run first, because it hands the
 * activity context to each collaborator, loads game state, and only then reports a first launch.
 * The static context it keeps is what scheduleNotifications later passes to the scheduler. Several
 * hooks are empty or return fixed values, so callers get no side effect from them.
 */
package in.mellavo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.AppUtil;
import in.mellavo.common.network.FlutterBridge;
import in.mellavo.common.ServerCall;
import in.mellavo.common.TrackingManager;
import in.mellavo.wordles.MainActivity;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class GameSpecificHandler {
    /**
     * Set by init or setContext; if scheduleNotifications runs before either, the scheduler
     * receives null and setupAllAlarms only logs and returns.
     */
    private static Context context;

    public static void scheduleNotifications(){
        NotificationScheduler.setContext(context);
        NotificationScheduler.setupAllAlarms();
    }

    /**
     * Compares the seconds since the stored last-active time with 900 (15*60). A stored time of 0
     * means it was never recorded and counts as not away. Example: last active 1000 and now 1901
     * give 901, so true; now 1900 gives exactly 900, so false.
     */
    public static boolean isAwayTooLong(){
        long curTime = AppUtil.getCurrentTimeSeconds();
        long lastTime = getLastActiveTime();

        if(lastTime==0){
            return false;
        }
        long awayTime = curTime-lastTime;
        if(awayTime > 15*60){
            return true;
        }else{
            return false;
        }

    }

    /**
     * NotificationScheduler.isSupported returns false for every input, so this always returns at
     * the guard.
     */
    public static void updateUserPrivacyData(String arguments){
        if(!NotificationScheduler.isSupported("gameSpecificObj.updateUserPrivacyDataFromDart", arguments)){
            return ;
        }
    }

    public static long getLastActiveTime(){
        return MainActivity.getLastActiveTime();
    }

    public static void onTestNotif(){
    }

    public static String getVersionTag(){
        return "2";
    }

    public static boolean isEnabled(){
        return true;
    }

    public static Map<String, Object> emptyResult() {
        Map<String, Object> result = new HashMap<>();
        return result;
    }

    /**
     * Reads the action from the "a" argument; a call without it makes the String switch throw
     * NullPointerException. Returns "true" for the two known actions and null for any other.
     */
    public static String handleDartCall(MethodCall call){
        String action = call.argument("a");
        Log.i("Crossword 2.0",  "flutter GameSpecific handle Dart Call - action:"+action);
        switch (action) {
            case "sendTestNotif": {
                NotificationScheduler.scheduleTestNotification();
                return "true";
            }
            case "setupDailyAlarm": {
                NotificationScheduler.setupAllAlarms();
                return "true";
            }
        }
        return null;
    }

    public static void handleIntent(Intent intent){
        // Only extras whose from value equals "local" are tracked as notification clicks; intents
        // without extras are ignored.
        Bundle extras=intent.getExtras();
        if(extras!=null){
            String from=extras.getString("from");
            if(from!=null && from.equals("local")){
                trackNotifClick(extras);
            }
        }
    }

    public static void trackNotifClick(Bundle extras){
        String from=extras.getString("from");
        String day=extras.getString("day");
        String notifName=extras.getString("notifName");
        String notifSlot=extras.getString("notifSlot");
        String textOrImage=extras.getString("textOrImage");
        // Retries for up to 20 seconds, once every 2 seconds plus a last try at the end, because
        // the event can only go out once FlutterBridge reports its channels ready. If they never
        // become ready in that window, the click is not sent.
        new CountDownTimer(20000, 2000) {
            // Together with cancel(), this makes sure the event is sent at most once.
            boolean doneTracking=false;
            @Override
            public void onTick(long millisUntilFinished) {
                track();
            }
            @Override
            public void onFinish() {
                track();
            }
            private void track(){
                if(doneTracking || !FlutterBridge.isChannelsReady()){
                    return;
                }
                Log.i("Crossword 2.0", "notif: Tracking notif click:"+notifName);
                TrackingManager.sendTrackingEvent(from,"click",day,notifName,notifSlot,textOrImage,"","1","");
                doneTracking=true;
                cancel();
            }
        }.start();
    }

    public static boolean isPendingAction(Context context){
        return false;
    }
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    public static void onStartHook(){
    }
    public static void onStopHook(){
    }
    public static void sendShareDataRequest(){
        // Builds a fixed route/controller/action message and sends it over FlutterBridge. The
        // empty catch only absorbs the checked JSONException that put declares.
        JSONObject data = new JSONObject();
        try {
            data.put("route", "pspn");
            data.put("controller", "quests");
            data.put("action", "shareDataBetweenGames");
        } catch (Exception e) {
        }
        FlutterBridge.send(data.toString(), false);
    }

    public static void onAppCreate(Context context){

    }

    public static boolean validateUserData(String id, String name){
        return true;
    }

    public static void requestSharedData(){
        // Same message shape as sendShareDataRequest with a different action. It first clears the
        // app-open flag that startDailyTracking sets.
        AlarmReceiver.setAppOpen(false);
        JSONObject data = new JSONObject();
        try {
            data.put("route", "pspn");
            data.put("controller", "quests");
            data.put("action", "gettingSharedData");
        } catch (Exception e) {
        }
        FlutterBridge.send(data.toString(), false);

    }

    public static String lookupString(String key) {
        return null;
    }

    public static void startDailyTracking(){
        // Stores the current time in seconds as last active, which isAwayTooLong later measures
        // against, and marks the app open.
        long curTime = AppUtil.getCurrentTimeSeconds();
        setLastActiveTime(curTime);
        AlarmReceiver.setAppOpen(true);
    }

    public static boolean isTrackingEnabled(){
        return true;
    }

    public static boolean sendTrackingPayload(String data){
        FlutterBridge.sendOrQueue(data,false,true);
        return true;
    }

    /**
     * The category is not used; both payload methods queue the data the same way and always report
     * true.
     */
    public static boolean sendTrackingPayloadWithKey(String category,String data){
        FlutterBridge.sendOrQueue(data,false,true);
        return true;
    }

    public static void handleFlutterCallback(String response){
        FlutterBridge.sendOrQueue(response,false,true);
    }

    public static void handleServerResponse(String data){
        try{
            Log.i("Crossword 2.0", "Got response:"+data);

            // The s, a and d lookups discard their values but throw JSONException when a key is
            // missing or of the wrong type. A reply lacking any of them therefore lands in the
            // catch and is reported through Analytics. A reply whose c is not "track" is only
            // logged.
            JSONObject json= new JSONObject(data);
            json.getBoolean("s");
            String c=json.getString("c");
            json.getString("a");
            json.getJSONObject("d");
            if(!c.equals("track")){
                Log.i("Crossword 2.0", "Unknown controller received from server:"+data);
            }
        }catch(Exception e){
            Analytics.logException(e);
        }
    }

    public static void init(MainActivity context){
        // Order matters: every collaborator gets the context before use. GameState.getInstance
        // loads the saved files, and a failure there is only logged. trackFirstLaunch runs after
        // that load, because the load is what sets the first-launch flag.
        GameSpecificHandler.context=context;
        ServerCall.setContext(context);
        GameState.setContext(context);
        NotificationScheduler.setContext(context);
        AlarmReceiver.setAppLive(true);
        try{
            GameState.getInstance();
        }catch(Exception e){
            Log.d("Crossword 2.0", "game: exception while getting: "+e.getMessage());
        }
        NotificationScheduler.initialize();
        GameState.trackFirstLaunch(context);
    }

    public static void setLastActiveTime(long curTime){
         MainActivity.setLastActiveTime(curTime);
    }

    public static void setContext(Context context){
        GameSpecificHandler.context=context;
    }

    public static void restartApp(Context context){
        // Schedules the package's launch intent through an RTC alarm 100 ms ahead, then ends the
        // process with exit code 2, so the alarm is what starts the app again. FLAG_IMMUTABLE is
        // added only from API 23, where that flag exists.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, AppUtil.getCurrentTimeMillis()+100, pendingIntent);
        System.exit(2);
    }
}

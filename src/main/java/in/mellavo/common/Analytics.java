/*
 * Wraps Firebase Analytics, Crashlytics and Remote Config in static methods that the rest of the
 * app calls to log events, attach crash keys and report exceptions. One of the init overloads must
 * run first, because the tracking methods read the static analytics and crashlytics handles that
 * init sets. fetchInstanceId also needs the Activity, which only init(Activity) stores. The app
 * instance id goes from Firebase through an async listener into sendInstanceId, which caches it in
 * instanceId and forwards it as a JSON payload through GameSpecificHandler. Most methods catch
 * their failures and print them or report them rather than throwing.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import in.mellavo.GameSpecificHandler;

import org.json.JSONObject;

public class Analytics {

    private static FirebaseAnalytics analytics;
    private static FirebaseCrashlytics crashlytics;
    /**
     * Holds the last id passed to sendInstanceId and keeps its initial value until the Firebase
     * task completes.
     */
    public static String instanceId = "";
    private static Activity activity;
    private static FirebaseRemoteConfig remoteConfig;

    /**
     * Asks Firebase for the app instance id asynchronously and passes the result to
     * sendInstanceId. The listener is scoped to the stored Activity, so it is removed if that
     * Activity stops first. task.getResult throws when the task failed, and the inner catch
     * absorbs that.
     */
    public static void fetchInstanceId(){
        try{
            analytics.getAppInstanceId().addOnCompleteListener(activity, new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try{
                        sendInstanceId(task.getResult());
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The Activity is stored after the try block, so it is set even if a Firebase call throws;
     * fetchInstanceId depends on it.
     */
    public static void init(Activity activity){
        try {
            analytics = FirebaseAnalytics.getInstance(activity);
            crashlytics = FirebaseCrashlytics.getInstance();
            setupRemoteConfig();
        }
        catch(Exception e){
        }
        Analytics.activity = activity;
    }

    /**
     * Does the same setup as init(Activity) but leaves the stored Activity unchanged, so
     * fetchInstanceId still needs an earlier init(Activity).
     */
    public static void init(Context context){
        try {
            analytics = FirebaseAnalytics.getInstance(context);
            crashlytics = FirebaseCrashlytics.getInstance();
            setupRemoteConfig();
        }
        catch(Exception e){
        }
    }

    private static void setupRemoteConfig(){
        try {
            // Because of the null check, repeated init calls reuse the first Remote Config
            // instance and its settings.
            if(remoteConfig == null) {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
                // Fetched values count as fresh for at least 3600 seconds, so Remote Config
                // fetches again at most once an hour.
                settingsBuilder.setMinimumFetchIntervalInSeconds(3600L);
                FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
                remoteConfig.setConfigSettingsAsync(configSettings);
                // Defaults come from GameSpecificHandler.emptyResult(). Both set calls are
                // asynchronous and their results are not awaited.
                remoteConfig.setDefaultsAsync(GameSpecificHandler.emptyResult());
            }
        }
        catch (Exception e){
            logException(e);
        }
    }

    public static void trackInstall(String event, String source, String medium, String term, String content, String campaign){
        // A null source drops the event entirely. The other null fields become empty strings, so
        // every logged install event carries all five keys.
        if(source == null)
            return;
        if(medium == null)
            medium = "";
        if(term == null)
            term = "";
        if(content == null)
            content = "";
        if(campaign == null)
            campaign = "";
        try{
            // This check comes after the null defaults, so an uninitialized tracker logs and
            // returns instead of throwing.
            if(analytics == null){
                Log.i("Crossword 2.0", "Null objects while tracking installs");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("source", source);
            bundle.putString("medium", medium);
            bundle.putString("term", term);
            bundle.putString("content", content);
            bundle.putString("campaign", campaign);
            analytics.logEvent(event, bundle);
        }
        catch (Exception e){
         e.printStackTrace();
        }
    }

    /**
     * Logs an "invite" event with the sharing method, the screen and the recipient count;
     * FacebookHelper passes the number of game request recipients.
     */
    public static void trackInvite(String method, String screen, int count){
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putString("screen", screen);
        bundle.putInt("count", count);
        analytics.logEvent("invite", bundle);
    }

    /**
     * Uses FirebaseCrashlytics.getInstance() directly rather than the cached field, so it does not
     * depend on init. Any failure while recording is swallowed.
     */
    public static void logException(Exception e){
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (Exception ex){

        }
    }

    public static void trackAlarmSent(String day, String type, String name, String graphic){
        Bundle bundle = new Bundle();
        bundle.putString("day", day);
        bundle.putString("type", type);
        bundle.putString("name", name);
        bundle.putString("graphic", graphic);
        analytics.logEvent("alarm_sent_", bundle);
    }

    /**
     * Adds a breadcrumb line to the Crashlytics log. If that throws, for example while crashlytics
     * is still null, a debug event goes through TrackingManager instead.
     */
    public static void sendReport(String report){
        try{
            crashlytics.log(report);
        }
        catch (Exception ex){
            TrackingManager.sendTrackingToServer("debug", "analytics_error_sendReport",
                    "","","", "","","","");
        }
    }

    public static void trackAppOpen(){
        try {
            analytics.logEvent("app_open", new Bundle());
        }
        catch (Exception ex){
            TrackingManager.sendTrackingToServer("debug", "analytics_error", "","","", "","","","");
        }
    }

    /**
     * Attaches device details as Crashlytics custom keys, which appear with later crash reports;
     * the string concatenations only turn the values into text.
     */
    public static void setUserProperties(String deviceArch, String screenWidth, String screenHeight, String deviceModel, String deviceId, String country, String online){
        crashlytics.setCustomKey("cpu_arch",  deviceArch);
        crashlytics.setCustomKey( "device_width", screenWidth+"");
        crashlytics.setCustomKey( "device_height", screenHeight+"");
        crashlytics.setCustomKey( "device_model", deviceModel);
        crashlytics.setCustomKey( "country", country);
        crashlytics.setCustomKey("online" , online+"");
    }

    /**
     * The id is cached before the payload is built, so instanceId is updated even if building or
     * sending the JSON fails. The payload carries route, action and the id under "data".
     */
    public static void sendInstanceId(String instanceId) {
        Analytics.instanceId = instanceId;
        try {
            JSONObject obj = new JSONObject();
            obj.put("route", "psUtil");
            obj.put("action", "firebaseAppInstanceId");
            obj.put("data", instanceId+"");
            GameSpecificHandler.sendTrackingPayload(obj.toString());
        }
        catch (Exception ex){

        }
    }
}

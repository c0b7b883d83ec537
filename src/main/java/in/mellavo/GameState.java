/*
 * Holds the player's saved game values, read from two JSON files in the Flutter data directory.
 * Identifiers, viewed flags and nextNotif come from wo_data.json; login day, level and install
 * time come from wc.json. getInstance keeps one shared object but reloads both files on every
 * call, so setContext must run first. Install time and the viewed/completed flags are static: they
 * can be read without an instance, but only hold loaded values after some getInstance call. A
 * missing file marks the run as a first launch, which trackFirstLaunch reports to the server.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.AppUtil;
import in.mellavo.common.ServerCall;
import in.mellavo.common.TrackingManager;
import in.mellavo.wordles.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

public class GameState {
private static GameState instance;
private int lastLoginDay=0;
private int currentLevel=0;
private String playerId ="";
private String sessionId ="";
private String trackingRef ="";
private long nextNotif = 0;

private static long installTime;
private static boolean outroViewed;
private static boolean streakCompleted;
private static boolean themePackViewed;
/**
 * Set to true when either save file is missing; nothing here resets it, so once set it stays true
 * for the rest of the process.
 */
static boolean firstLaunch;

static Context context;
public int getCurrentLevel(){
    return currentLevel;
}
public int getLastLoginDay(){
    return lastLoginDay;
}
public long getNextNotif(){ return nextNotif; }

public String getPlayerId(){
    return playerId;
}
public String getSessionId(){
    return sessionId;
}
public String getTrackingRef(){
    return trackingRef;
}

/**
 * Throws when setContext has not run. The instance is reused, but loadFromFile runs on every call,
 * so each call rereads both files.
 */
public static GameState getInstance() throws Exception {
    if(context==null){
        throw new Exception("game: context must be initialized before asking for game object.");
    }
    if(instance == null) {
        instance = new GameState();
    }
    instance.loadFromFile();
    return instance;
}
public static long getInstallTime(){
    return installTime;
}
public static boolean getOutroViewed(){
    return outroViewed;
}
public static boolean getStreakCompleted(){
    return streakCompleted;
}
public static boolean getThemePackViewed(){
    return themePackViewed;
}

public static void trackFirstLaunch(MainActivity context){
    // Reports only when a load found a missing save file, so it must follow a getInstance call in
    // the same process. The event carries the current time in seconds and the OS version.
    if(!firstLaunch){
        return;
    }
    ServerCall.setContext(context);
    TrackingManager.sendTrackingToServer("first_launch","start","","",""+AppUtil.getCurrentTimeSeconds(),AppUtil.getOsVersion(),"","","");
}

public static boolean isInitialized(){
    return context!=null;
}
public static void setContext(Context con) {
    context = con;
}

public void loadFromFile(){
    // Paths come from NotificationScheduler, which must already have a context. Both files are
    // read and parsed before any field is assigned, so a missing or malformed file leaves every
    // field unchanged. Keys absent from a file also keep their previous values.
    File file1 = new File(NotificationScheduler.getFlutterPath("wo_data.json"));
    File file2 = new File(NotificationScheduler.getFlutterPath("wc.json"));
    try {
        InputStream is1 = new FileInputStream(file1);
        String text1 = NotificationScheduler.readStream(is1);
        JSONObject json1 = new JSONObject(text1);

        InputStream is2 = new FileInputStream(file2);
        String text2 = NotificationScheduler.readStream(is2);
        JSONObject json2 = new JSONObject(text2);
        if(json2.has("ll")){
            lastLoginDay = json2.getInt("ll");
        }
        if(json2.has("cl")){
            currentLevel = json2.getInt("cl");
        }
        if(json1.has("pi")){
            playerId = json1.getString("pi");
        }
        if(json1.has("sid")){
            sessionId = json1.getString("sid");
        }
        if(json1.has("tr")){
            trackingRef = json1.getString("tr");
        }
        if(json1.has("surv2")){
            json1.getBoolean("surv2");
        }
        if(json2.has("ist")){
            installTime  = json2.getLong("ist");
        }
        if(json1.has("outroViewed")){
            outroViewed  = json1.getBoolean("outroViewed");
        }
        if(json1.has("streakCompleted")){
            streakCompleted  = json1.getBoolean("streakCompleted");
        }
        if(json1.has("themPackViewed")){
            themePackViewed  = json1.getBoolean("themPackViewed");
        }
        if(json1.has("nextNotif")){
            nextNotif = json1.getInt("nextNotif");
        }
    }catch(FileNotFoundException e){
        // Either file missing counts as a first launch; other errors, such as unparsable JSON, are
        // only logged.
        firstLaunch = true;
        Log.i("Crossword 2.0",  "game: load exception file not found "+e.getMessage());

    }catch(Exception e) {
        Log.i("Crossword 2.0",  "game: load exception "+e.getMessage());
    }

}

}

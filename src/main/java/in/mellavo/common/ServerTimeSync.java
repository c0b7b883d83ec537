/*
 * Fetches a server timestamp and pairs it with the device's elapsed-realtime clock, keeping the
 * pair in memory and in shared preferences. requestServerTime sends a user/ping request through
 * ServerCall unless synced is already true. TimeResponseHandler parses the "ts" field, stores both
 * values and sets synced. setContext must be called first, because the request, the handler and
 * resetServerTime all use the static context.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerTimeSync {

    private static boolean synced;
    /**
     * -1 means no sync has happened in this process, and resetServerTime sets both values to 0.
     */
    private static long lastSyncedServerTime = -1;
    private static long lastSyncedElapsedTime = -1;

    private static Context appContext;

    /**
     * synced turns true only after a response is parsed. Each call made while a request is still
     * pending therefore sends another request.
     */
    public static void requestServerTime() {
        if(!synced) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                JSONObject payload = new JSONObject();
                payload.put("c", "user");
                payload.put("a", "ping");

                params.put("data", payload.toString());

                ServerCall sc = new ServerCall("https://prod.gamestudio.example/login/rest");

                //set context if needed
                ServerCall.setContext(appContext);

                //set listener
                sc.setListener(new TimeResponseHandler());

                //send request to server
                sc.sendRequest("user", "ping", params);
            } catch (Exception e) {
                e.printStackTrace();

                Log.e("Crossword 2.0", "Server Time Error Logs: " + e.toString());
            }
        }
    }

    public static class TimeResponseHandler extends ServerCall.ResponseListener {

        @Override
        void onSuccess(String response) {
            try {
                JSONObject result = new JSONObject(response);

                // "ts" is read as a string and parsed to a long. A missing or non-numeric value
                // throws and is logged, and synced stays false so a later call can retry.
                lastSyncedServerTime = Long.parseLong(result.getString("ts"));
                // elapsedRealtime counts from boot, sleep included, and is not affected by
                // wall-clock changes. That makes it a steady reference for measuring time passed
                // since this sync.
                lastSyncedElapsedTime = SystemClock.elapsedRealtime();

                SharedPreferences.Editor editor = appContext.getSharedPreferences("in.mellavo.wordles.serverTimePrefs", Context.MODE_PRIVATE).edit();

                // clear removes every other key in this preferences file before the two values are
                // written.
                editor.clear();
                editor.putLong("last_synced_server_time", lastSyncedServerTime);
                editor.putLong("last_synced_elapsed_time", lastSyncedElapsedTime);
                editor.apply();

                synced = true;
            } catch (Exception e) {
                e.printStackTrace();

                Log.e("Crossword 2.0", "Server Time Error Logs: " + e.toString());
            }
        }

        /**
         * Errors are ignored, and synced stays false, so a later requestServerTime call sends
         * again.
         */
        @Override
        void onError(VolleyError error) {

        }
    }

    public static void setContext(Context context) {
        appContext = context;

    }

    /**
     * Sets both values to 0 in memory and in preferences. synced is left unchanged, so after a
     * successful sync requestServerTime will not fetch again in this process.
     */
    public static void resetServerTime() {
        lastSyncedServerTime = 0;
        lastSyncedElapsedTime = 0;

        SharedPreferences.Editor editor = appContext.getSharedPreferences("in.mellavo.wordles.serverTimePrefs", Context.MODE_PRIVATE).edit();

        editor.clear();
        editor.putLong("last_synced_server_time", lastSyncedServerTime);
        editor.putLong("last_synced_elapsed_time", lastSyncedElapsedTime);
        editor.apply();
    }

}

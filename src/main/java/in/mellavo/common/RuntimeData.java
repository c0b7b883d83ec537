/*
 * Holds a JSON object of runtime values and reads integers from it. init calls prepare, which is
 * empty, and then loadRuntimeData. loadRuntimeData parses the string returned by
 * GameSpecificHandler.lookupString and replaces the held object with the result.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecificHandler;

import org.json.JSONObject;

public class RuntimeData  {
    private static JSONObject runtimeData = new JSONObject();

    public static void init(Context context) {
        prepare(context);

        loadRuntimeData();
    }

    public static void prepare(Context context) {
        // DO NOT REMOVE EMPTY METHOD
    }

    /**
     * A missing key or a non-integer value is logged and returns 0. Until a load succeeds, the
     * object is empty, so every key gives 0.
     */
    public static int getIntValue(String key) {
        Log.d("Crossword 2.0","calling getRawRuntime PSRuntime"+key);
        int value = 0;
        try {
            value = runtimeData.getInt(key);
            Log.d("Crossword 2.0","value getRawRuntime PSRuntime"+value);
        } catch (Exception ex) {
            Analytics.logException(ex);
        }

        return value;
    }

    /**
     * Returns true only when parsing succeeds. On failure, the previously held object is kept.
     */
    public static boolean loadRuntimeData() {
        try{
           String parseData =  GameSpecificHandler.lookupString("");
            Log.d("Crossword 2.0", parseData);
            runtimeData = new JSONObject(parseData);
            return true;
        }catch (Exception e){
            Log.i("Crossword 2.0", "No data for PSRuntime yet.");
        }

        return false;
    }


}

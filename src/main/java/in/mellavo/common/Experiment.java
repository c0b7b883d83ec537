/*
 * Keeps a static map from experiment name to chosen variant, filled from a JSON string read
 * through GameSpecificHandler. setContext must run before getInstance, which throws otherwise.
 * Each getInstance call reloads the map, and getVariant reads it, returning "0" for any name not
 * loaded.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecificHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
    private static Experiment instance = null;
    private static HashMap<String, String> variants = new HashMap<>();
    private static Context appContext;
    private Experiment()
    {}

    /**
     * Reloads on every call, not only when the object is created, so callers see the latest stored
     * experiment data.
     */
    public static Experiment getInstance() throws Exception {
        if(appContext == null){
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        }
        if (instance == null) {
            instance = new Experiment();
        }
        instance.loadExperiments();
        return instance;
    }

    public static String getVariant(String experiment){
        if(variants.containsKey(experiment)){
            return variants.get(experiment);
        }
        return "0";
    }

    /**
     * Expects an object whose "arr" array holds entries with "expName" and "chosenVariant". A
     * later entry with the same name overwrites an earlier one, and entries are never removed. If
     * parsing fails partway, the entries already put stay in the map.
     */
    private boolean loadExperiments(){
        try{
            String experimentJsonStr = GameSpecificHandler.lookupString("");
            JSONObject experiments = new JSONObject(experimentJsonStr);
            JSONArray experimentsArray = experiments.getJSONArray("arr");
            for(int i=0;i<experimentsArray.length();i++){
                JSONObject curExperiment = experimentsArray.getJSONObject(i);
                variants.put(curExperiment.getString("expName"), curExperiment.getString("chosenVariant"));
            }
            return true;
        }
        catch (Exception ex){
            Log.i("Crossword 2.0", "No data for Experiment yet.");
            return false;
        }
    }

    public static void setContext(Context context) {
        appContext = context;
    }
}

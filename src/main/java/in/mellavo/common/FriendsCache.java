/*
 * Keeps one in-memory copy of the friend lists and their counters and timestamps, persisted as a
 * single JSON object. load reads that object from a string supplied by
 * GameSpecificHandler.lookupString, and save hands the serialized object to
 * GameSpecificHandler.validateUserData. The Facebook Graph handlers call onInvitableFriendsFetched
 * and onPlayingFriendsFetched. Each handler reloads the stored state, replaces one list with the
 * response's "data" array and saves again, so fields the update does not touch keep their stored
 * values.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecificHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsCache {
    private long lastUpdate;
    private long lastPsUpdate;
    private static FriendsCache instance;
    private JSONArray playingFriends;
    private JSONArray invitableFriends;
    private JSONArray psFriends;
    private int lastReqTo;
    private int lastInviteTo;
    private JSONObject sentAtMap;

    private FriendsCache() {
        invitableFriends = new JSONArray();
        playingFriends = new JSONArray();
        psFriends = new JSONArray();
        lastUpdate = 0;
        lastPsUpdate = 0;
        lastReqTo = 0;
        lastInviteTo = 0;
        sentAtMap = new JSONObject();
    }

    /**
     * Loads persisted state only when the object is first created; later calls return the same
     * object without reading again.
     */
    public static FriendsCache getInstance() {
        if (instance == null) {
            instance = new FriendsCache();
            instance.load();
        }
        return instance;
    }

    /**
     * Reads the fields one by one, so if a later key is missing, the earlier fields are already
     * replaced while the rest keep their previous values. The catch then saves that mix back,
     * which writes the default-initialized object when parsing fails at the start.
     */
    private boolean load() {
        try {
            String fileData = GameSpecificHandler.lookupString("");
            JSONObject friendsObj = new JSONObject(fileData);
            // Writes through the static instance rather than this, so it relies on getInstance
            // having assigned instance before calling load.
            instance.playingFriends = friendsObj.getJSONArray("playingFriends");
            instance.invitableFriends = friendsObj.getJSONArray("invitableFriends");
            instance.lastUpdate = friendsObj.getLong("lastUpdate");
            instance.lastReqTo = friendsObj.getInt("lastReqTo");
            instance.lastInviteTo = friendsObj.getInt("lastInviteTo");
            instance.sentAtMap = friendsObj.getJSONObject("sentAtMap");
            instance.psFriends = friendsObj.getJSONArray("psFriends");
            instance.lastPsUpdate = friendsObj.getLong("lastPsUpdate");
            return true;
        } catch (Exception e) {
            instance.save();
            Log.i("Crossword 2.0", "Exception when reading friends data.");
            return false;
        }
    }

    public static void onInvitableFriendsFetched(JSONObject fetchedData) {
        try {
            if (instance == null) {
                instance = getInstance();
            }
            if (instance == null)
                return;
            // Reloads before replacing the list so that the save that follows starts from the
            // stored values of every other field.
            instance.load();
            instance.invitableFriends = fetchedData.getJSONArray("data");
            Log.i("Crossword 2.0", "Invitable friends:" + instance.invitableFriends.length());
            // Only the invitable list update sets lastUpdate, in seconds from AppUtil; the playing
            // list update leaves it unchanged.
            instance.lastUpdate = AppUtil.getCurrentTimeSeconds();
            instance.save();
            Log.i("Crossword 2.0", "DEBUG:: Friends fetched:" + instance.invitableFriends.length() + ";" + instance.playingFriends.length());
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void onPlayingFriendsFetched(JSONObject fetchedData) {
        try {
            if (instance == null) {
                try {
                    instance = getInstance();
                } catch (Exception e) {
                    Analytics.logException(e);
                    return;
                }
            }
            instance.load();
            instance.playingFriends = fetchedData.getJSONArray("data");
            instance.save();
            // FacebookHelper is notified only after the new list has been saved.
            FacebookHelper.onFriendsChanged();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Serializes all eight fields of the static instance. psFriends and lastPsUpdate are only
     * loaded and saved here, so they pass through unchanged.
     */
    public boolean save() {
        JSONObject friendsObj = new JSONObject();
        try {
            friendsObj.put("playingFriends", instance.playingFriends);
            friendsObj.put("invitableFriends", instance.invitableFriends);
            friendsObj.put("psFriends", instance.psFriends);
            friendsObj.put("lastUpdate", instance.lastUpdate);
            friendsObj.put("lastPsUpdate", instance.lastPsUpdate);
            friendsObj.put("lastReqTo", instance.lastReqTo);
            friendsObj.put("lastInviteTo", instance.lastInviteTo);
            friendsObj.put("sentAtMap", instance.sentAtMap);
            GameSpecificHandler.validateUserData("", friendsObj.toString());
            return true;
        } catch (Exception ex) {
            Analytics.logException(ex);
            return false;
        }
    }
}

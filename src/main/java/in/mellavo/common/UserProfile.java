/*
 * Singleton that holds user identifiers parsed from a saved JSON record, fetched through
 * GameSpecificHandler.lookupString. setContext must be called before getInstance, and every
 * getInstance call parses the record again. The update methods send small JSON payloads to
 * GameSpecificHandler under "userObj." keys. Only updateNameEmail also changes local fields.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecificHandler;

import org.json.JSONObject;

public class UserProfile {
  private String refId = "";
  private String trackingRefId = "";
  private String email = "";
  private String groupId = "";
  private String createdAt = "";
  private String chosenName = "";
  private String chosenEmail = "";

  private static Context appContext;
  private static UserProfile instance;

  private UserProfile() {
  }

  /**
   * Throws until setContext has run; every successful call reloads the user record.
   */
  public static UserProfile getInstance() throws Exception {
    if (appContext == null) {
      throw new Exception("User context must be initialized before asking for user object.");
    }

    if (instance == null) {
      instance = new UserProfile();
    }
    instance.loadUser();
    return instance;
  }

  /**
   * Parsing stops at the first required key that is missing, such as name, gender, fbid,
   * curDevice, deviceHash, infoHash or created, and the method returns false. Fields set before
   * that point keep their new values and later ones keep their old values. With no trackingRefId
   * key, the tracking reference falls back to refId.
   */
  private boolean loadUser() {
    try {
      JSONObject user = new JSONObject(GameSpecificHandler.lookupString(""));
      refId = user.getString("refId");
      String name = user.getString("name");
      email = user.getString("email");
      String gender = user.getString("gender");
      String fbid = user.getString("fbid");
      String currentDevice = user.getString("curDevice");
      String deviceId = "";
      if (user.has("deviceId")) {
        deviceId = user.getString("deviceId");
      }
      String currentDeviceHash = user.getString("deviceHash");
      String infoHash = user.getString("infoHash");
      createdAt = user.getString("created");

      if (user.has("gi")) {
        groupId = user.getString("gi");
      }
      if (user.has("xh")) {
        String xpromoHash = user.getString("xh");
      }
      if (user.has("trackingRefId")) {
        trackingRefId = user.getString("trackingRefId");
      } else {
        trackingRefId = refId;
      }
      if (user.has("chosenName")) {
        chosenName = user.getString("chosenName");
      }
      if (user.has("chosenEmail")) {
        chosenEmail = user.getString("chosenEmail");
      }
      if (user.has("isPayer")) {
        String isPayer = user.getString("isPayer");
      }
      if (user.has("syncId")) {
        String syncId = user.getString("syncId");
      }
      if (user.has("xpromoId")) {
        String xpromoId = user.getString("xpromoId");
      }
      if (user.has("gpsid")) {
        String gpsId = user.getString("gpsid");
      }

      return true;
    } catch (Exception ex) {
      Log.i("Crossword 2.0", "No data for user yet.");
      return false;
    }
  }

  public static void setContext(Context context) {
    appContext = context;
  }

  /**
   * Sends an empty JSON object; only the key carries meaning.
   */
  public void acceptPrivacyPolicy() {
    JSONObject data = new JSONObject();
    GameSpecificHandler.sendTrackingPayloadWithKey("userObj.acceptPrivacyPolicy", data.toString());
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public String getEmail() {
    return email;
  }

  public String getGroupId() {
    return groupId;
  }

  /**
   * Reloads the record before returning when refId is null or still holds its initial "" value.
   */
  public String getRefId() {
    if (refId == null || refId == "") {
      loadUser();
    }
    return refId;
  }

  /**
   * Same reload rule as getRefId, applied to the tracking reference.
   */
  public String getTrackingRefId() {
    if (trackingRefId == null || trackingRefId == "") {
      loadUser();
    }
    return trackingRefId;
  }

  /**
   * A failed put is ignored and the payload is still sent; nothing is stored locally.
   */
  public void updateAgeRange(String cmin, String cmax) {
    JSONObject data = new JSONObject();
    try {
      data.put("cmin", cmin);
      data.put("cmax", cmax);
    } catch (Exception ex) {
      // ignore
    }
    GameSpecificHandler.sendTrackingPayloadWithKey("userObj.updateAgeRange", data.toString());
  }

  /**
   * Like updateAgeRange, the chosen country is only sent, never stored.
   */
  public void updateChosenCountry(String cc) {
    JSONObject data = new JSONObject();
    try {
      data.put("cc", cc);
    } catch (Exception ex) {
      // ignore
    }
    GameSpecificHandler.sendTrackingPayloadWithKey("userObj.updateChosenCountry", data.toString());
  }

  /**
   * Stores the chosen name and email locally, then sends them as "cn" and "ce".
   */
  public void updateNameEmail(String name, String email) {
    this.chosenName = name;
    this.chosenEmail = email;
    JSONObject data = new JSONObject();
    try {
      data.put("cn", this.chosenName);
      data.put("ce", this.chosenEmail);
    } catch (Exception ex) {
      // ignore
    }
    GameSpecificHandler.sendTrackingPayloadWithKey("userObj.updateNameEmail", data.toString());
  }
}

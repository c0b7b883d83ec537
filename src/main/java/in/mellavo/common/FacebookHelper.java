/*
 * Connects the Facebook SDK to the Dart side. handleMethodCall dispatches the login, logout,
 * isLoggedIn and refreshToken actions, and asynchronous outcomes become JSON objects delivered
 * through sendResult, which tags them with route "facebook" and hands them to GameSpecificHandler.
 * setActivity must be called before getInstance, which creates the singleton and registers game
 * request, share and login callbacks on one shared CallbackManager. A successful login is not
 * reported right away: the LoginResult is stored, the "/me" profile is fetched through
 * graphRequest with apiId 8, and only then does loginCallback report. Friend list responses update
 * FriendsCache and are passed to GameSpecificHandler.validateUserData under a per-apiId name.
 */
package in.mellavo.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.GameSpecificHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
    /**
     * Public so that login and logout can reach it through the singleton; it is assigned in
     * initFacebookSdk.
     */
    public LoginManager loginManager;
    public GameRequestDialog appRequestDialog;
    private ShareDialog shareDialog;
    /**
     * Package-visible singleton; login and logout create it lazily through getInstance.
     */
    static FacebookHelper instance;
    private static Activity activity;
    /**
     * Created in initFacebookSdk. getCallbackManager exposes it so activity results can be
     * forwarded to it, and the callbacks registered below fire only through that forwarding.
     */
    private static CallbackManager callbackManager = null;
    /**
     * Set when a login succeeds and read by loginCallback for the token and the granted
     * permissions; logout does not reset it.
     */
    private static LoginResult lastLoginResult = null;

    /**
     * These codes go to Dart in the "success" field of request and share results: 0 for success, 1
     * for cancel, 2 for error. Login results write 0 and -1 directly instead.
     */
    enum CallbackStatus{
        SUCCESS (0),
        CANCEL (1),
        ERROR (2);

        private int code;
        CallbackStatus(int code){
            this.code = code;
        }
        public int getCode(){
            return this.code;
        }
    }

    private FacebookHelper(){
        initFacebookSdk();
    }
    /**
     * Returns null and creates nothing while no Activity is set, so setActivity must come first
     * for callers that dereference the result.
     */
    public static FacebookHelper getInstance(){
        if(activity == null){
            Log.e("Crossword 2.0", "Please set activity b4 init");
            return null;
        }
        if(instance == null){
            instance = new FacebookHelper();
        }
        return instance;
    }
    public static void setActivity(Activity activity){
        FacebookHelper.activity = activity;
    }
    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Runs once, from the private constructor. All three callback registrations share
     * callbackManager, so it must be created before them. An exception here is only reported to
     * Crashlytics, which can leave the later fields unset.
     */
    public void initFacebookSdk() {
        try{
            Log.i("Crossword 2.0", "Setting activity in FB sdk:"+activity);
            setActivity(activity);
            FacebookSdk.sdkInitialize(activity);
            callbackManager = CallbackManager.Factory.create();
            appRequestDialog = new GameRequestDialog(activity);
            appRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    boolean errorWithData = false;
                    JSONObject obj = new JSONObject();
                    try {
                        String reqId = result.getRequestId();
                        // A null request id ends the callback without sending anything to Dart.
                        if(reqId == null) {
                            return;
                        }
                        Log.i("Crossword 2.0/GRD", ""+result.getRequestRecipients());
                        Log.i("Crossword 2.0/GRD", ""+reqId);
                        obj.put("type", "appRequest");
                        obj.put("request", reqId);
                        obj.put("success", CallbackStatus.SUCCESS.getCode());
                        List<String> toIds = result.getRequestRecipients();
                        StringBuilder toIdsStr = new StringBuilder();
                        for (String toId : toIds) {
                            toIdsStr.append(toId).append(",");
                        }
                        // The loop leaves a trailing comma that is cut off here: for recipients
                        // "a" and "b" the builder holds "a,b," with length 4, and substring(0, 3)
                        // gives "a,b".
                        int sz = toIdsStr.length();
                        // An empty recipient list shows a prompt instead of reporting, so Dart
                        // gets no result for that request.
                        if (sz <= 0) {
                            errorWithData = true;
                        } else {
                            obj.put("to", toIdsStr.substring(0, sz - 1));
                            Analytics.trackInvite("request", "any", toIds.size());
                        }
                    }
                    catch(JSONException jex) {
                        Analytics.logException(jex);
                    }
                    if(errorWithData){
                        AppUtil.showMessage("You have not selected any friends. Please select a friend to continue.");
                    }
                    else{
                        FacebookHelper.sendResult(obj);
                    }
                }

                @Override
                public void onCancel() {
                    Log.e("Crossword 2.0", "error cancel");
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "appRequest");
                        // The cancel and error results put -2 in the request field, where a
                        // success puts the request id.
                        obj.put("request", -2);
                        obj.put("success", CallbackStatus.CANCEL.getCode());
                    } catch (JSONException e) {
                        Analytics.logException(e);
                    }
                    FacebookHelper.sendResult(obj);
                }

                @Override
                public void onError(FacebookException error) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "appRequest");
                        obj.put("request", -2);
                        obj.put("success", CallbackStatus.ERROR.getCode());
                        obj.put("error", error.getLocalizedMessage());
                    } catch (JSONException e) {
                        Analytics.logException(e);
                    }
                    FacebookHelper.sendResult(obj);
                }
            });
            shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d("Crossword 2.0/FB", "share link success");
                    JSONObject obj = new JSONObject();
                    try{
                        obj.put("type", "linkShare");
                        obj.put("postId", result.getPostId());
                        obj.put("success", CallbackStatus.SUCCESS.getCode());
                    }
                    catch (Exception ex){
                        Analytics.logException(ex);
                    }
                    // The message is shown before the result is sent to Dart.
                    AppUtil.showMessage("Post Shared Successfully!");
                    FacebookHelper.sendResult(obj);
                }

                @Override
                public void onCancel() {
                    Log.d("Crossword 2.0/FB", "share link cancel");
                    JSONObject obj = new JSONObject();
                    try{
                        obj.put("type", "linkShare");
                        obj.put("success", CallbackStatus.CANCEL.getCode());
                    }
                    catch (Exception ex){
                        Analytics.logException(ex);
                    }
                    FacebookHelper.sendResult(obj);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("Crossword 2.0/FB", "share link error");
                    JSONObject obj = new JSONObject();
                    try{
                        obj.put("type", "linkShare");
                        obj.put("error", error.getLocalizedMessage());
                        obj.put("success", CallbackStatus.ERROR.getCode());
                    }
                    catch (Exception ex){
                        Analytics.logException(ex);
                    }
                    FacebookHelper.sendResult(obj);
                }
            });
            // LoginManager is the SDK-wide singleton, so registering here routes every login
            // result through this callbackManager.
            loginManager = LoginManager.getInstance();
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("Crossword 2.0/FB", "login success");
                    // The result is stored before the profile fetch so that loginCallback can read
                    // the token when the Graph response arrives.
                    lastLoginResult = loginResult;
                    fetchProfile();
                }

                @Override
                public void onCancel() {
                    Log.d("Crossword 2.0/FB", "login cancel");
                    // Cancel and error both end up as success -1, because loginCallback reports 0
                    // only for SUCCESS with a stored result.
                    FacebookHelper.loginCallback(CallbackStatus.CANCEL, null);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("Crossword 2.0/FB", "login error");
                    FacebookHelper.loginCallback(CallbackStatus.ERROR, null);
                }
            });
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    /**
     * Requests id, name, email, gender and token_for_business for the current user. apiId 8 sends
     * the response to loginCallback instead of the caching path.
     */
    public static void fetchProfile(){
        //fetch user profile data
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fields", "id,name,email,gender,token_for_business");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        graphRequest("/me", "GET", jsonParams.toString(), 8);
    }

    /**
     * Reads the action from argument "a". It returns true once a known action has been started,
     * isLoggedIn returns its own answer, and an unknown action returns false. A null action makes
     * the string switch throw.
     */
    public static boolean handleMethodCall(MethodCall methodCall) {
        String method = methodCall.argument("a");
        Log.i("Crossword 2.0", "chat: handle Dart Call" + " - action:" + method);
        boolean result = false;
        switch (method) {
            case "login": {
                // The permissions arrive as one comma-separated string in argument "p".
                String permissions = methodCall.argument("p");
                FacebookHelper.login(permissions);
                result = true;
                break;
            }
            case "logout":
                FacebookHelper.logout();
                result = true;
                break;
            case "isLoggedIn":
                result = FacebookHelper.isLoggedIn();
                break;
            case "refreshToken":
                FacebookHelper.refreshToken();
                result = true;
                break;
        }
        return result;
    }

    /**
     * Logged in means only that the SDK holds a current access token; an expired token still
     * counts.
     */
    public static boolean isLoggedIn() {
        boolean loggedIn = false;
        try{
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            loggedIn = (accessToken!=null);
        }
        catch(Exception e){
            Analytics.logException(e);
        }
        return loggedIn;
    }

    public static void login(String permissions) {
        Log.d("Crossword 2.0/FB", "login attempt");
        // getInstance can build the singleton only after setActivity has stored an Activity.
        if (FacebookHelper.instance == null) {
            FacebookHelper.instance = FacebookHelper.getInstance();
        }
        Analytics.sendReport("Attempting FB Login");
        // "email,public_profile" becomes the list ["email", "public_profile"]. If the string
        // contains publish_actions anywhere, the whole list goes to the publish-permission login.
        String []permsArr = permissions.split(",");
        if(permissions.contains("publish_actions")){
            FacebookHelper.instance.loginManager.logInWithPublishPermissions(activity, Arrays.asList(permsArr));
        }
        else {
            FacebookHelper.instance.loginManager.logInWithReadPermissions(activity, Arrays.asList(permsArr));
        }
    }

    public static void logout() {
        if (FacebookHelper.instance == null) {
            FacebookHelper.instance = FacebookHelper.getInstance();
        }
        // A logOut failure is printed and reported but not rethrown, and no result is sent to Dart
        // for logout.
        try{
            FacebookHelper.instance.loginManager.logOut();
        }
        catch(Exception e){
            Log.e("Crossword 2.0", "Logging out had exception");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    public static void onFriendsChanged()
    {
    }

    /**
     * Does nothing when there is no access token. A type of GET, POST or DELETE picks that method;
     * null or any other string falls back to GET. params must be a JSON object, and its values
     * become string parameters of the request.
     */
    public static void graphRequest(final String route, String type, String params, final int apiId) {
        try {
            Analytics.sendReport("Getting FB Request "+route);
            final AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // The cache name comes from apiId, so apiId 2 gives "friendsData2.json".
            final String cacheName = "friendsData" + apiId + ".json";
            if (accessToken == null) {
                Log.i("Crossword 2.0", "DEBUG:: Not making api call as access token is null");
                return;
            }
            HttpMethod httpMethod = HttpMethod.GET;
            if (type != null) {
                switch (type) {
                    case "GET":
                        httpMethod = HttpMethod.GET;
                        break;
                    case "POST":
                        httpMethod = HttpMethod.POST;
                        break;
                    case "DELETE":
                        httpMethod = HttpMethod.DELETE;
                        break;
                }
            }
            Bundle bundle = new Bundle();
            JSONObject jsonParams = null;
            // Unparseable params end the call before any request is made, and nothing is sent
            // back.
            try {
                jsonParams = new JSONObject(params);
            } catch (JSONException e) {
                Log.e("Crossword 2.0", "Json exception while parsing in onApi:" + params);
                return;
            }
            Iterator<String> keys = jsonParams.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // org.json's getString turns non-string values into text, so numbers and
                    // booleans are passed as strings.
                    bundle.putString(key, jsonParams.getString(key));
                } catch (JSONException ex) {
                    Analytics.logException(ex);
                }
            }
            new GraphRequest(accessToken,
                    route,
                    bundle,
                    httpMethod,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(final GraphResponse response) {
                            // The Graph callback moves to the UI thread before it touches
                            // FriendsCache or sends results.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject respJson = response.getJSONObject();
                                    // A response without a JSON body matters only for the profile
                                    // request, where it is reported as a login error; for other
                                    // apiIds it is dropped.
                                    if (respJson == null) {
                                        if (apiId == 8) {
                                            FacebookHelper.loginCallback(FacebookHelper.CallbackStatus.ERROR, null);
                                        }
                                        return;
                                    }
                                    try {
                                        // The type and apiId tags are added before the response is
                                        // stored, so the stored copy carries them too.
                                        respJson.put("type", "api");
                                        respJson.put("apiId", apiId);
                                        // apiIds 1 and 2 update FriendsCache, 3 and 4 only leave a
                                        // breadcrumb, and 8 returns here without caching. Any
                                        // other id goes straight to the caching step below.
                                        switch (apiId) {
                                            case 1:
                                                Analytics.sendReport("FB Response - Playing Friends");
                                                FriendsCache.onPlayingFriendsFetched(respJson);
                                                break;
                                            case 2:
                                                Analytics.sendReport("FB Response - Invitable Friends");
                                                FriendsCache.onInvitableFriendsFetched(respJson);
                                                break;
                                            case 3:
                                                Analytics.sendReport("FB Response - Open Requests");
                                                break;
                                            case 4:
                                                Analytics.sendReport("FB Response - Delete Requests");
                                                break;
                                            case 8:
                                                if(respJson.has("error")) {
                                                    FacebookHelper.loginCallback(FacebookHelper.CallbackStatus.ERROR, null);
                                                }
                                                else{
                                                    FacebookHelper.loginCallback(FacebookHelper.CallbackStatus.SUCCESS, respJson);
                                                }
                                                return;
                                        }
                                    }
                                    catch (Exception ex){
                                        Analytics.logException(ex);
                                    }
                                    // Dart receives the cache name and the apiId, not the response
                                    // body.
                                    JSONObject mainObj = new JSONObject();
                                    try {
                                        GameSpecificHandler.validateUserData(cacheName, respJson.toString());
                                        mainObj.put("type", "api");
                                        mainObj.put("data", cacheName);
                                        mainObj.put("apiId", apiId);
                                    } catch (Exception e) {
                                        Analytics.logException(e);
                                    }
                                    FacebookHelper.sendResult(mainObj);
                                }
                            });
                        }
                    }).executeAsync();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Acts only when logged in. A valid token is sent at once; an expired one is refreshed first,
     * and a failed refresh sends an empty token with no permissions. Nothing is sent when logged
     * out.
     */
    public static void refreshToken(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(isLoggedIn()) {
            if (!accessToken.isExpired()) {
                sendRefreshToken(accessToken.getToken(), accessToken.getPermissions());
            } else {
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshFailed(FacebookException error) {
                        Log.d("Crossword 2.0","access token failed to refresh");
                        sendRefreshToken("", null);
                    }

                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        Log.d("Crossword 2.0","access token refreshed");
                        sendRefreshToken(accessToken.getToken(), accessToken.getPermissions());
                    }
                });
            }
        }
    }

    /**
     * Adds route "facebook" to the passed object itself before serializing it. If adding the route
     * fails, the object is still sent without it.
     */
    public static void sendResult(final JSONObject object){
        try {
            object.put("route", "facebook");
        }
        catch (Exception ex){
        }
        GameSpecificHandler.sendTrackingPayloadWithKey("fbWrapperObj.jsbCallBack", object.toString());
    }

    /**
     * success is 0 only when status is SUCCESS and a LoginResult is stored; any other case sends
     * success -1 with no token or profile fields. Profile fields are copied only when present in
     * profileData.
     */
    public static void loginCallback(FacebookHelper.CallbackStatus status, JSONObject profileData){
        JSONObject loginObj = new JSONObject();
        try {
            loginObj.put("type", "login");
            Analytics.sendReport("FBLogin Call back"+status);
            if(status == CallbackStatus.SUCCESS && lastLoginResult != null) {
                loginObj.put("success", 0);
                loginObj.put("accessToken", lastLoginResult.getAccessToken().getToken());
                Set<String> perms = lastLoginResult.getRecentlyGrantedPermissions();
                String permStr = "";
                // Permissions are joined in set iteration order, so {"email","public_profile"} may
                // give "email,public_profile,", which is then trimmed to "email,public_profile".
                for (String perm : perms) {
                    permStr += perm + ",";
                }
                if(permStr.length() > 0){
                    permStr = permStr.substring(0, permStr.length()-1);
                }
                loginObj.put("permissions", permStr);
                if(profileData!= null){
                    if(profileData.has("id")){
                        loginObj.put("id", profileData.get("id"));
                    }
                    if(profileData.has("name")){
                        loginObj.put("name", profileData.get("name"));
                    }
                    if(profileData.has("gender")){
                        loginObj.put("gender", profileData.get("gender"));
                    }
                    if(profileData.has("email")){
                        loginObj.put("email", profileData.get("email"));
                    }
                    if(profileData.has("token_for_business")){
                        loginObj.put("token_for_business", profileData.get("token_for_business"));
                    }
                }
            }
            else{
                loginObj.put("success", -1);
            }
        }
        catch(JSONException jex){
            Analytics.logException(jex);
        }
        sendResult(loginObj);
    }
    /**
     * A null permission set gives an empty permissions string.
     */
    public static void sendRefreshToken(String accessToken, Set<String> perms){
        String permStr = "";
        if(perms != null) {
            for (String perm : perms) {
                permStr += perm + ",";
            }
            if(permStr.length() > 0){
                permStr = permStr.substring(0, permStr.length()-1);
            }
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "refreshToken");
            obj.put("accessToken", accessToken);
            obj.put("permissions", permStr);
        }
        catch(JSONException jex){
            Analytics.logException(jex);
        }
        FacebookHelper.sendResult(obj);
    }
}

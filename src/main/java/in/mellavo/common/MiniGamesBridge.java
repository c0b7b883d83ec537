/*
 * Routes Flutter method-channel calls from the mini-games to native handlers. handleMethodCall
 * reads the action name from argument "a" and copies any of a fixed set of event arguments into a
 * JSON payload. It then switches on the action name. Most branches forward a
 * "psMiniGamesObj."-prefixed key and a data string to NotificationScheduler.isSupported, while two
 * branches send tracking payloads through GameSpecificHandler.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecificHandler;
import in.mellavo.NotificationScheduler;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;

public class MiniGamesBridge {
    /**
     * Argument "a" is required, because a null name makes the string switch throw
     * NullPointerException. The method returns true for every name, including unknown ones, which
     * match no case and do nothing.
     */
    public static boolean handleMethodCall(MethodCall methodCall) {
        String eventName = methodCall.argument("a");
        JSONObject eventPayload = new JSONObject();

        // Only arguments that are present get copied, so the payload keys vary from call to call.
        // Any exception while building the payload is swallowed, and the payload stays as far as
        // it was filled.
        try {

            if(methodCall.hasArgument("eventType")){
                eventPayload.put("eventType", methodCall.argument("eventType"));
            }

            if(methodCall.hasArgument("ticketsLeft")){
                eventPayload.put("ticketsLeft", methodCall.argument("ticketsLeft"));
            }

            if(methodCall.hasArgument("score")){
                eventPayload.put("score", methodCall.argument("score"));
            }

            if(methodCall.hasArgument("wordsSolved")){
                eventPayload.put("wordsSolved", methodCall.argument("wordsSolved"));
            }

            if(methodCall.hasArgument("longestWordFound")){
                eventPayload.put("longestWordFound", methodCall.argument("longestWordFound"));
            }

            if(methodCall.hasArgument("invalidWordsCount")){
                eventPayload.put("invalidWordsCount", methodCall.argument("invalidWordsCount"));
            }

            if(methodCall.hasArgument("objectIndex")){
                eventPayload.put("objectIndex", methodCall.argument("objectIndex"));
            }

            if(methodCall.hasArgument("objectsRevealedInSceneCount")){
                eventPayload.put("objectsRevealedInSceneCount", methodCall.argument("objectsRevealedInSceneCount"));
            }

            if(methodCall.hasArgument("objectsRevealedInStageCount")){
                eventPayload.put("objectsRevealedInStageCount", methodCall.argument("objectsRevealedInStageCount"));
            }


        }catch (Exception e){

        }

        switch (eventName){
            // Passes the channel's method name as the data, not the payload.
            case "startRewardedVideo": requestRewardedVideo(methodCall.method);
            break;
            case "closeGame": closeGame(eventPayload);
            break;
            case "handleMiniGamesData": handleMiniGamesData(eventPayload);
            break;
            case "playInterstitial": notifyPlayInterstitial();
            break;
            case "onPlayAnotherAction": notifyPlayAnotherAction();
            break;
            // Forwards the "gameName" argument as the data.
            case "initComplete": notifyInitComplete(methodCall.argument("gameName"));
            break;
            // Forwards the raw "resp" argument, which notifyResponse escapes before sending.
            case "respHandler": notifyResponse(methodCall.argument("resp"));
            break;
            case "updatePSContentCheckAndDownloadStatus": notifyContentCheckStatus();
            break;
            case "objectRevealed":
                // Both tracking cases send the whole collected payload as a JSON string.
                GameSpecificHandler.sendTrackingPayloadWithKey("psMiniGamesObj.letterHuntObjectRevealed", eventPayload.toString());
                break;
            case "assetsDownloaded":
                GameSpecificHandler.sendTrackingPayloadWithKey("psMiniGamesObj.letterHuntAssetsDownloaded", eventPayload.toString());
                break;
        }

        return true;
    }

    /**
     * The payload is forwarded as its JSON text.
     */
    public static void handleMiniGamesData(JSONObject eventPayload){
        Log.i("Crossword 2.0", "PSMiniGames -> control reached on Native side and calling handleMiniGamesData");
        NotificationScheduler.isSupported("psMiniGamesObj.handleMiniGamesData",eventPayload.toString());
    }

    public static void closeGame(JSONObject eventPayload){
        Log.i("Crossword 2.0", "PSMiniGames -> control reached on Native side and calling closeGame");
        NotificationScheduler.isSupported("psMiniGamesObj.closeGame",eventPayload.toString());
    }

    public static void requestRewardedVideo(final String data) {
        Log.i("Crossword 2.0", "PSMiniGames -> control reached on Native side and calling startRewardedVideo");
        NotificationScheduler.isSupported("psMiniGamesObj.startRewardedVideo", data);
    }

    public static void notifyInitComplete(final String gameName) {
        NotificationScheduler.isSupported("psMiniGamesObj.miniGameInitComplete", gameName);
    }

    /**
     * Actions that carry no arguments send an empty string as their data.
     */
    public static void notifyPlayInterstitial() {
        NotificationScheduler.isSupported("psMiniGamesObj.playInterstitial","");
    }

    public static void notifyPlayAnotherAction() {
        NotificationScheduler.isSupported("psMiniGamesObj.onPlayAnotherAction","");
    }

    public static void notifyContentCheckStatus() {
        NotificationScheduler.isSupported("psMiniGamesObj.updatePSContentCheckAndDownloadStatus","");
    }

    /**
     * Doubles every backslash, so a\b becomes a\\b, before forwarding. The replace call runs
     * outside the try, so the response must be non-null. An exception from the forward call is
     * logged and not rethrown.
     */
    public static void notifyResponse(final String response) {
        String data = response.replace("\\", "\\\\");
        Log.d("Crossword 2.0", "PSMiniGames -> control reached on Native side and calling respHandler "+data);
        try {
            NotificationScheduler.isSupported("psMiniGamesObj.respHandler",data);
        } catch (Exception e){
            Log.d("Crossword 2.0", "PSMiniGames -> control reached on Native side and calling respHandler catch "+e.toString());
        }
    }
}

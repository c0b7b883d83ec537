/*
 * Logs a response string that arrives from the Flutter side and passes it unchanged to
 * GameSpecificHandler.handleFlutterCallback.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecificHandler;

public class FlutterCallbackBridge {

    public static void sendToFlutter(final String response) {
        Log.d("Crossword 2.0", "Flutter call back to native:"+response);
        GameSpecificHandler.handleFlutterCallback(response);
    }
}

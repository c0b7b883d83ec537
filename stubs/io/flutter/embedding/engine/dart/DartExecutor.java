/*
 * Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor, the messenger between
 * Android and Dart. No Dart runs here: what the app sends to Dart is written to the log under the tag
 * "Flutter", and a run or a test plays the Dart side by handing a MethodCall on a channel to dispatch,
 * which calls the handler that the app registered on that channel.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /**
     * Takes a method-call handler, unlike Flutter's binary one, and a null handler makes dispatch
     * answer notImplemented.
     */
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, String method, Object arguments) {
        Log.i("Flutter", "to Dart on " + channel + ": " + method + " " + arguments);
    }

    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(call, result);
    }
}

/*
 * Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel: a named channel on the
 * DartExecutor. invokeMethod goes to the log (no Dart runs); calls from the Dart side reach the handler.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, method, arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Has no error method, unlike Flutter's Result.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}

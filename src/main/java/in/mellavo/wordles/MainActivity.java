/*
 * Hosts the Flutter UI and is the native end of the shared channel. Dart calls arriving on
 * FlutterBridge.CHANNEL are routed by method name to the game, app-utility, Facebook or mini-game
 * handler, and that handler's return value becomes the answer. Every lifecycle callback is
 * forwarded to AppUtil, and the launch intent and later intents go to GameSpecificHandler. The
 * activity also keeps a static last-active time and marks Launcher.isForeground between resume and
 * pause.
 */
package in.mellavo.wordles;

import android.content.Intent;
import android.os.Bundle;

import in.mellavo.GameSpecificHandler;
import in.mellavo.common.AppUtil;
import in.mellavo.common.FacebookHelper;
import in.mellavo.common.InstallReferrerHandler;
import in.mellavo.common.MiniGamesBridge;
import in.mellavo.common.network.FlutterBridge;
import in.mellavo.common.network.Launcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    /**
     * Static, so it is shared by all instances and can be read or set without an activity.
     */
    private static long lastActiveTime;

    public static long getLastActiveTime(){
        return lastActiveTime;
    }

    public static void setLastActiveTime(long time){
        lastActiveTime = time;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Handles calls coming from Dart. FlutterBridge makes its own channel object under the
        // same name for messages going the other way.
        new MethodChannel(flutterEngine.getDartExecutor(), FlutterBridge.CHANNEL).setMethodCallHandler(this::onDartCall);
    }

    // each call from the Dart side goes, by its method name, to the handler of that part
    private void onDartCall(MethodCall call, MethodChannel.Result result) {
        // A known method answers at once with success and whatever its handler returned, null
        // included. Any other name answers notImplemented, which TestApp.callDart reports as its
        // NOT_IMPLEMENTED marker.
        switch (call.method) {
            case "gameSpecific":
                result.success(GameSpecificHandler.handleDartCall(call));
                break;
            case "appUtil":
                result.success(AppUtil.handleDartCall(call));
                break;
            case "facebook":
                result.success(FacebookHelper.handleMethodCall(call));
                break;
            case "miniGames":
                result.success(MiniGamesBridge.handleMethodCall(call));
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppUtil and GameSpecificHandler receive the activity before AppUtil's onCreate hook and
        // the intent handling below run.
        AppUtil.initialize(this);
        GameSpecificHandler.init(this);
        AppUtil.onCreate(savedInstanceState);
        // Starts the install referrer lookup. Its outcome comes back later through the referrer
        // library's listener, not from this call.
        new InstallReferrerHandler().connectReferrerClient(this);
        // The launch intent is handled here and later ones in onNewIntent, so an intent such as a
        // notification tap reaches the same handler whether the activity is new or already
        // running.
        GameSpecificHandler.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GameSpecificHandler.handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtil.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtil.onResume();
        Launcher.isForeground = true;
    }

    @Override
    protected void onPause() {
        // The flag is cleared first, before AppUtil and super run. In onResume it is set last,
        // after them.
        Launcher.isForeground = false;
        AppUtil.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtil.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtil.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        // AppUtil is told before super tears the activity down.
        AppUtil.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtil.onActivityResult(requestCode, resultCode, data);
    }
}

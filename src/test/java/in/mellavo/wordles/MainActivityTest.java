/*
 * One test writes player and state files, runs MainActivity through two foreground cycles and a
 * destroy, then checks that GameState was filled from the files and that each lifecycle callback
 * reached Dart in order. The other plays the Dart side, calling one method on each channel, and
 * checks the answer each handler returns.
 */
package in.mellavo.wordles;

import static in.mellavo.TestApp.callDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import in.mellavo.GameState;
import in.mellavo.TestApp;
import in.mellavo.common.network.FlutterBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startReadsTheDartFilesAndSendsEveryLifecycleEventToDart() throws Exception {
        // The "cl" value 12 is read back as the current level.
        TestApp.writeDartFiles(new JSONObject().put("pi", "player-7").put("sid", "session-7"),
                new JSONObject().put("ist", TestApp.nowSeconds()).put("ll", TestApp.localDayOfYear()).put("cl", 12));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() gives onStart and onResume; this chain adds the other eight of the ten expected,
        // since restart() runs onRestart then onStart.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        TestApp.idle();

        assertTrue(FlutterBridge.isChannelsReady());
        assertEquals("player-7", GameState.getInstance().getPlayerId());
        assertEquals(12, GameState.getInstance().getCurrentLevel());
        List<String> lifecycle = new ArrayList<>();
        for (String message : TestApp.toDart()) {
            JSONObject json = new JSONObject(message);
            // Only psUtil messages whose action starts with "on" count; other messages to Dart are
            // skipped.
            if (json.getString("route").equals("psUtil") && json.getString("action").startsWith("on")) {
                lifecycle.add(json.getString("action"));
            }
        }
        // onCreate is not among the lifecycle events sent.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume",
                "onPause", "onStop", "onDestroy"), lifecycle);
    }

    @Test
    public void eachDartCallReachesItsHandlerAndIsAnswered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // "robolectric" is the device model that Robolectric reports.
        assertEquals("robolectric", callDart(activity, "appUtil", Map.of("a", "getDeviceModel")));
        assertEquals("true", callDart(activity, "gameSpecific", Map.of("a", "sendTestNotif")));
        assertEquals(false, callDart(activity, "facebook", Map.of("a", "isLoggedIn")));
        assertEquals(true, callDart(activity, "miniGames", Map.of("a", "closeGame")));
        // The chat call is answered as not implemented.
        assertEquals(TestApp.NOT_IMPLEMENTED, callDart(activity, "chat", Map.of("a", "open")));
    }
}

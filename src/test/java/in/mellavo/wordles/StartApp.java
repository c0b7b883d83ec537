/*
 * Runs the app once for a person to watch rather than to assert. ShadowLog sends the app's log to
 * standard output, and "==" lines mark each step. The run starts GameServer, launches the
 * activity, makes four Dart calls and prints each answer, then sends the app to the background,
 * brings it back and destroys it.
 */
package in.mellavo.wordles;

import in.mellavo.TestApp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.GameServer;

/**
 * Starts the app: Robolectric does Android's part, the Flutter stand-in the Dart side, and the game-server
 * stand-in answers on this machine. The app's log goes to the terminal (README.md, "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void dartCalls(MainActivity activity, String method, Map<String, Object> arguments) {
        // Prints the method, its arguments and the value callDart returns.
        System.out.println("== Dart calls " + method + " " + arguments + " -> " + TestApp.callDart(activity, method, arguments));
    }

    @Test
    public void start() throws Exception {
        // Set before the server and activity start, so their first log lines are shown too.
        ShadowLog.stream = System.out;
        GameServer.start();
        System.out.println("== Android launches MainActivity");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The condition is never true, so this idles for the full timeout and gives the launch's
        // network calls time to finish.
        TestApp.idleUntil(() -> false, 3000);

        dartCalls(app.get(), "appUtil", Map.of("a", "getDeviceModel"));
        dartCalls(app.get(), "gameSpecific", Map.of("a", "setupDailyAlarm"));
        dartCalls(app.get(), "facebook", Map.of("a", "login", "p", "public_profile"));
        dartCalls(app.get(), "miniGames", Map.of("a", "objectRevealed", "objectIndex", 2));
        TestApp.idle();

        System.out.println("== the app goes to the background and comes back");
        app.pause().stop().restart().resume();
        // Waits the full timeout again so the ping and tracking on resume can be logged before the
        // activity is destroyed.
        TestApp.idleUntil(() -> false, 3000);
        app.pause().stop().destroy();
        TestApp.idle();
    }
}

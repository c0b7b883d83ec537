/*
 * Checks that the app, after its first ping fails because no server is listening yet, pings again
 * when it comes back to the foreground and stores the server's clock in shared preferences.
 * GameServer answers user/ping with "ts" set to its own clock in whole seconds, so the stored
 * value must fall between two readings of the test's clock.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import in.mellavo.TestApp;
import in.mellavo.wordles.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

// a class of its own: the server stand-in is not up when the app starts
@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @Test
    public void theServerTimeIsSavedWhenTheAppComesBackToTheFront() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The first ping must fail, because GameServer.start() has not yet been called in this
        // test.
        assertTrue(TestApp.idleUntil(() -> TestApp.logged("Crossword 2.0", "Action:ping error response"), 20000));
        app.pause().stop();
        // The server starts only after the activity is stopped, so the ping on resume is the first
        // one it can answer.
        GameServer.start();
        // The lower bound is read before the resume, so the server time stored for that ping can
        // be no earlier than this.
        long before = TestApp.nowSeconds();

        app.restart().resume();

        SharedPreferences prefs = app.get().getSharedPreferences("in.mellavo.wordles.serverTimePrefs", 0);
        // -1 is the default for a missing key, so a positive value means a sync has been stored.
        assertTrue(TestApp.idleUntil(() -> prefs.getLong("last_synced_server_time", -1) > 0, 20000));
        long serverTime = prefs.getLong("last_synced_server_time", -1);
        assertTrue(serverTime >= before && serverTime <= TestApp.nowSeconds());
        // GameServer logs the request path followed by the posted JSON data.
        assertTrue(TestApp.logged("GameServer", "/login/rest {\"c\":\"user\",\"a\":\"ping\"}"));

        // The reset leaves 0 under the key, not a missing key: a missing key would read as the -1
        // default.
        ServerTimeSync.resetServerTime();
        assertEquals(0, prefs.getLong("last_synced_server_time", -1));
    }
}

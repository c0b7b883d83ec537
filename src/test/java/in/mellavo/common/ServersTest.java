/*
 * Runs the app against the local GameServer, which @Before starts for each test; start() returns
 * at once once the static server field is set. One test checks that a first launch posts a
 * track/sync request and that the server's fixed reply is logged by the app. The other feeds a
 * Play install referrer with UTM fields, then checks that the referral code is sent to Dart for
 * validation and that the install line reaching the server carries those fields.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NetworkDispatcher;

import in.mellavo.TestApp;
import in.mellavo.wordles.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    @Before
    public void serverUp() throws Exception {
        GameServer.start();
    }

    /**
     * Builds ReferrerDetails from a Bundle with the Install Referrer library's keys; the two fixed
     * timestamps, 100 s apart, come back in the tracked line as 1700000000_1700000100.
     */
    static ReferrerDetails playReferrer(String installReferrer) {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", installReferrer);
        bundle.putLong("referrer_click_timestamp_seconds", 1700000000L);
        bundle.putLong("install_begin_timestamp_seconds", 1700000100L);
        return new ReferrerDetails(bundle);
    }

    @Test
    public void aFirstLaunchTracksToTheServerAndItsReplyReachesTheHandler() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // The expected text is GameServer's hard-coded track/sync reply, as logged by the app.
        assertTrue(TestApp.idleUntil(() -> TestApp.logged("Crossword 2.0",
                "Got response:{\"s\":true,\"c\":\"track\",\"a\":\"sync\",\"d\":{}}"), 20000));
        // The first-launch marker is looked for in the posted JSON that GameServer logs.
        assertTrue(TestApp.logged("GameServer", ":first_launch:start:"));
        // the tracking line and the ping went through one request queue, with its four network threads
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }

    @Test
    public void anInstallWithASessionIsTrackedToTheServerAfterTheCodesDelay() throws Exception {
        // The "tr-9" value written here is the prefix of the tr field that the server receives.
        TestApp.writeDartFiles(new JSONObject().put("pi", "p-9").put("sid", "s-9").put("tr", "tr-9"), new JSONObject());
        Robolectric.buildActivity(MainActivity.class).setup();

        new InstallReferrerHandler().processReferrerDetails(
                playReferrer("utm_source=friends&utm_medium=invite&utm_term=ref&utm_content=CODE42&utm_campaign=spring"));

        // "react" from this event also appears in the tracked line, right after tr-9.
        assertTrue(TestApp.logged("Firebase", "event react"));
        // the referral code is checked after 10 s, the install tracked after 30 s
        assertTrue(TestApp.idleUntil(() -> TestApp.trackedToDart().contains("install:code:validating:server:CODE42:auto::0:"), 25000));
        // The tr field traces to tr-9, react, utm_source friends, utm_medium invite, unknown_dl,
        // utm_content CODE42, utm_campaign spring, then the click and install-begin timestamps.
        assertTrue(TestApp.idleUntil(() -> TestApp.logged("GameServer",
                "\"tr\":\"tr-9:react:friends:invite:unknown_dl:CODE42:spring:1700000000_1700000100:"), 40000));
    }
}

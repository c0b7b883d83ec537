/*
 * Robolectric tests that launch MainActivity and call its channel methods as Dart would, by method
 * name with an "a" action argument. Each test checks the direct answers and the messages that then
 * reach Dart. Before every launch the test resets the foreground flag and gives the device 3 GiB
 * of memory, so the memory answer is known. Asynchronous messages are awaited by idling the main
 * looper, or by polling it for a bounded real time.
 */
package in.mellavo.common;

import static in.mellavo.TestApp.callDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import in.mellavo.TestApp;
import in.mellavo.common.network.Launcher;
import in.mellavo.wordles.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DartCallsTest {
    private MainActivity activity;

    @Before
    public void start() {
        // a new process: the previous test's activity was never paused
        Launcher.isForeground = false;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB, which getTotalMemory reports as "3072", in MiB.
        memory.totalMem = 3L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the startup work posted to the main looper before any test reads messages sent to
        // Dart.
        TestApp.idle();
    }

    private Object appUtil(String action) {
        return callDart(activity, "appUtil", Map.of("a", action));
    }

    private boolean dartGot(String message) {
        return TestApp.toDart().contains(message);
    }

    @Test
    public void deviceFactsAnswerFromTheDevice() throws Exception {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        assertEquals("", appUtil("getAdvertiserId"));
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), appUtil("getDeviceId"));
        assertNull(appUtil("getAdjustId"));
        assertEquals("", appUtil("getCountry"));
        // appUtil answers in strings, so numbers are compared with "" prepended.
        assertEquals("" + metrics.widthPixels, appUtil("getDeviceWidth"));
        assertEquals("" + metrics.heightPixels, appUtil("getDeviceHeight"));
        assertEquals(Build.VERSION.RELEASE, appUtil("getOsVersion"));
        assertEquals(Build.MODEL, appUtil("getDeviceModel"));
        assertEquals("true", appUtil("isOnline"));
        assertEquals("1", appUtil("versionCode"));
        assertEquals("" + activity.getWindowManager().getDefaultDisplay().getRefreshRate(), appUtil("getDeviceRefreshRate"));
        assertEquals("3072", appUtil("getTotalMemory"));
        assertNull(appUtil("getBatteryLevel"));
        // The blockingCalls message is sent later, off the call, so it is polled for up to 20 s.
        assertTrue(TestApp.idleUntil(() -> dartGot(
                "{\"route\":\"native\",\"action\":\"blockingCalls\",\"advertiserId\":\"\",\"isLimitAdTracking\":false}"), 20000));
    }

    @Test
    public void forcedUpdateEndsInTheUpdateLibrarysFailureWithoutPlay() throws Exception {
        // The call answers with its own action name. The outcome only shows later, in the log.
        assertEquals("forceUpdate", appUtil("forceUpdate"));

        assertTrue(TestApp.idleUntil(() -> TestApp.logged("Crossword 2.0", "force update failed"), 20000));
        assertFalse(TestApp.logged("Crossword 2.0", "force update start"));
    }

    @Test
    public void facebookAnswersAndItsLoginResultReachesDart() throws Exception {
        // Facebook actions answer with booleans, not the strings appUtil gives.
        assertEquals(false, callDart(activity, "facebook", Map.of("a", "isLoggedIn")));
        assertEquals(true, callDart(activity, "facebook", Map.of("a", "login", "p", "public_profile,email")));
        assertEquals(true, callDart(activity, "facebook", Map.of("a", "logout")));
        assertEquals(true, callDart(activity, "facebook", Map.of("a", "refreshToken")));
        assertEquals(false, callDart(activity, "facebook", Map.of("a", "share")));
        TestApp.idle();

        List<String> facebook = TestApp.toDart();
        // toDart builds a fresh list, so filtering it here changes nothing elsewhere. Exactly one
        // Facebook message, the failed login, is expected.
        facebook.removeIf(message -> !message.contains("\"route\":\"facebook\""));
        assertEquals(1, facebook.size());
        JSONObject login = new JSONObject(facebook.get(0));
        assertEquals("login", login.getString("type"));
        assertEquals(-1, login.getInt("success"));
    }

    @Test
    public void aSuccessfulLoginWithoutItsLoginResultAnswersFailure() throws Exception {
        // The success status comes with only an id and no login result, yet it still reports
        // failure (-1) to Dart.
        FacebookHelper.loginCallback(FacebookHelper.CallbackStatus.SUCCESS, new JSONObject().put("id", "42"));
        TestApp.idle();

        assertTrue(dartGot("{\"type\":\"login\",\"success\":-1,\"route\":\"facebook\"}"));
    }

    @Test
    public void miniGameEventsCarryTheirArgumentsToDart() throws Exception {
        // A HashMap, because the eleven entries are more than Map.of accepts.
        Map<String, Object> revealed = new HashMap<>();
        revealed.put("a", "objectRevealed");
        String[] copied = {"eventType", "ticketsLeft", "score", "wordsSolved", "longestWordFound", "invalidWordsCount",
                "objectIndex", "objectsRevealedInSceneCount", "objectsRevealedInStageCount"};
        for (int i = 0; i < copied.length; i++) {
            // Each key's value is its index, so the payload check below can tell the keys apart.
            revealed.put(copied[i], i);
        }
        revealed.put("gameName", "letterHunt");

        assertEquals(true, callDart(activity, "miniGames", revealed));
        assertEquals(true, callDart(activity, "miniGames", Map.of("a", "assetsDownloaded", "score", 7)));
        assertEquals(true, callDart(activity, "miniGames", Map.of("a", "respHandler", "resp", "{\"ok\":1}")));
        TestApp.idle();

        List<String> toDart = TestApp.toDart();
        // The second-to-last message is the objectRevealed payload, with only the nine copied
        // keys, so "a" and "gameName" are not forwarded. The last is assetsDownloaded's, so
        // respHandler adds no message after them.
        JSONObject payload = new JSONObject(toDart.get(toDart.size() - 2));
        assertEquals(copied.length, payload.length());
        for (int i = 0; i < copied.length; i++) {
            assertEquals(i, payload.getInt(copied[i]));
        }
        assertEquals("{\"score\":7}", toDart.get(toDart.size() - 1));
    }

    @Test
    public void analyticsSendsTheInstanceIdToDartAndEventsToFirebase() throws Exception {
        JSONObject instanceId = null;
        // Takes the last message that mentions the instance id. If none arrives, the null fails
        // the test at the first read.
        for (String message : TestApp.toDart()) {
            if (message.contains("firebaseAppInstanceId")) {
                instanceId = new JSONObject(message);
            }
        }
        assertEquals("psUtil", instanceId.getString("route"));
        assertEquals(Analytics.instanceId, instanceId.getString("data"));
        assertFalse(Analytics.instanceId.isEmpty());
        assertTrue(TestApp.logged("Firebase", "event app_open"));
        assertTrue(TestApp.logged("Firebase", "report App resumed"));
        assertTrue(TestApp.logged("Firebase", "key device_model=" + Build.MODEL));
    }

    @Test
    public void flutterCallbackReachesDart() {
        // The string is expected to reach Dart unchanged once the main looper has run.
        FlutterCallbackBridge.sendToFlutter("{\"route\":\"callback\",\"id\":3}");
        TestApp.idle();

        assertTrue(dartGot("{\"route\":\"callback\",\"id\":3}"));
    }
}

/*
 * Robolectric tests for how InstallReferrerHandler reads a Play referrer string, which is built
 * with ServersTest.playReferrer. Each test starts from a freshly launched MainActivity, whose
 * onCreate has already tried the referrer connection. The tests check the install event logged
 * under Firebase, the tracking lines sent to Dart, the decoded install info, and that a bad escape
 * is reported while the connection is still ended.
 */
package in.mellavo.common;

import static in.mellavo.common.ServersTest.playReferrer;
import static org.junit.Assert.assertTrue;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import in.mellavo.TestApp;
import in.mellavo.wordles.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Before
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void anInstallWithoutASessionIsTrackedToDartAfterTheCodesDelay() throws Exception {
        // Play is absent here: the referrer library's answer for that
        assertTrue(TestApp.logged("Crossword 2.0", "InstallReferrer not supported"));

        new InstallReferrerHandler().processReferrerDetails(
                playReferrer("utm_source=friends&utm_medium=invite&utm_term=ref&utm_content=CODE42&utm_campaign=spring"));

        assertTrue(TestApp.logged("Firebase", "event install"));
        // Both install lines reach Dart only after a delay, so polling allows up to 60 s of real
        // time.
        assertTrue(TestApp.idleUntil(() -> TestApp.trackedToDart().containsAll(List.of(
                "install:friends:invite:unknown_dl:CODE42:spring:1700000000_1700000100:0:", "install:code:missing:refid:CODE42:::0:")), 60000));
    }

    @Test
    public void theReferrerIsDecodedAndReadParameterByParameter() {
        // "%20" decodes to a space, and a key with no "=" does not stop the remaining parameters
        // from being read.
        new InstallReferrerHandler().processReferrerDetails(playReferrer("utm_medium&utm_term=organic&utm_campaign=big%20sale"));

        assertTrue(TestApp.logged("Crossword 2.0", "Install info:install;unknown;;organic;;big sale"));
    }

    @Test
    public void aStrayPercentInTheReferrerIsReportedAndTheConnectionStillEnds() {
        boolean[] ended = new boolean[1];
        InstallReferrerHandler handler = new InstallReferrerHandler();
        // A fake client replaces the real one, so the setup callback below reads this referrer and
        // endConnection can be observed.
        handler.referrerClient = new InstallReferrerClient() {
            public boolean isReady() {
                return true;
            }

            public void startConnection(InstallReferrerStateListener listener) {
            }

            public void endConnection() {
                ended[0] = true;
            }

            public ReferrerDetails getInstallReferrer() {
                // "%of" is not a valid percent escape, so decoding throws
                // IllegalArgumentException.
                return playReferrer("utm_source=friends&utm_campaign=50%off");
            }
        };

        handler.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);

        assertTrue(ended[0]);
        // The decoding error is logged with its exception under the Firebase tag instead of
        // escaping the callback.
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream().anyMatch(item -> item.throwable instanceof IllegalArgumentException));
    }
}

/*
 * Checks that before any MainActivity exists, messages passed to sendOrQueue or queueRouteEvent
 * are held, while one passed to send is not. Creating the activity opens the channel, and the held
 * messages then go to Dart first, in the order they were queued.
 */
package in.mellavo.wordles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import in.mellavo.TestApp;
import in.mellavo.common.network.FlutterBridge;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// a class of its own: the channel is opened once per process
@RunWith(RobolectricTestRunner.class)
public class FlutterBridgeTest {

    @Test
    public void messagesHeldBeforeTheChannelIsReadyGoOutInOrderOnceItIs() {
        FlutterBridge.sendOrQueue("{\"route\":\"first\"}", false, true);
        FlutterBridge.queueRouteEvent("psUtil", "second");
        // Sent while the channel is closed, this message must not be among the first two
        // delivered.
        FlutterBridge.send("{\"route\":\"dropped\"}", false);
        TestApp.idle();
        assertFalse(FlutterBridge.isChannelsReady());
        assertEquals(0, TestApp.toDart().size());

        // create() alone is enough to open the channel; no resume is needed.
        Robolectric.buildActivity(MainActivity.class).create();
        TestApp.idle();

        // queueRouteEvent("psUtil", "second") arrives as JSON with route psUtil and action second.
        assertEquals(Arrays.asList("{\"route\":\"first\"}", "{\"route\":\"psUtil\",\"action\":\"second\"}"),
                TestApp.toDart().subList(0, 2));
    }
}

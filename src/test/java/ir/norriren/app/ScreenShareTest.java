/*
 * Checks screen sharing through the ScreenShare plugin and ScreenShareService, with AndroidHost
 * giving the consent result, the projection and a one-colour screen. Each test posts start,
 * answers the consent screen and runs the service the plugin started; frames arrive as JPEG events
 * on a listener, and a new one comes only after an ack, a repeat event coming instead when the
 * screen is unchanged. Stopping from the plugin or from the notification's action must emit one
 * stopped event, and a refused consent rejects start without a service.
 */
package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShareTest {
    private Page page;
    private ServiceController<ScreenShareService> service;
    private String frames;
    private String repeats;

    @Before
    public void launch() throws Exception {
        // So that the only screen asked for a result is the consent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        page = new Page();
        // Listeners are added before start so no frame or repeat event is missed; listen confirms
        // each with a later call.
        frames = page.listen("ScreenShare", "frame");
        repeats = page.listen("ScreenShare", "repeat");
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    /** Starts sharing, answers the consent screen, and runs the service that the plugin starts. */
    private JSONObject start(int consent) throws Exception {
        // Posted rather than called: its answer comes only after the consent below, so waiting
        // here would time out.
        String start = page.post("ScreenShare", "start", "{\"maxSize\":48,\"fps\":50,\"quality\":100}");
        ShadowActivity screen = shadowOf(page.activity);
        Page.waitFor(() -> screen.peekNextStartedActivityForResult() != null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, consent,
                consent == Activity.RESULT_OK ? new Intent() : null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // No service is started when the consent is refused.
        if (started != null) {
            service = Robolectric.buildService(ScreenShareService.class, started).create().startCommand(0, 1);
        }
        // A non-empty list means the start call has answered.
        Page.waitFor(() -> !page.events(start).isEmpty());
        return page.answer(start);
    }

    private List<JSONObject> frames(int count) throws Exception {
        Page.waitFor(() -> page.events(frames).size() >= count);
        return page.events(frames);
    }

    @Test
    public void sharesTheScreenFrameByFrame() throws Exception {
        JSONObject a = start(Activity.RESULT_OK);
        JSONObject size = a.getJSONObject("data");
        // maxSize 48 caps the longer side, so one of width or height is exactly 48.
        assertEquals(48, Math.max(size.getInt("width"), size.getInt("height")));

        JSONObject frame = frames(1).get(0);
        assertEquals(size.getInt("width"), frame.getInt("width"));
        byte[] jpeg = Base64.decode(frame.getString("data"), Base64.DEFAULT);
        // A JPEG begins with the bytes FF D8.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        // The new colour is drawn into every mirror, giving a changed image for the next frame.
        AndroidHost.showOnScreen(0xFFCC0000);
        page.post("ScreenShare", "ack", "{}");
        assertTrue(frames(2).get(1).getString("data").length() > 0);

        String stopped = page.listen("ScreenShare", "stopped");
        page.call("ScreenShare", "stop", "{}");
        // The test destroys the service itself, as the system would after it stopped.
        service.destroy();
        service = null;
        assertEquals(1, page.events(stopped).size());
    }

    @Test
    public void anUnchangedScreenRepeatsAndNoFrameComesBeforeTheAck() throws Exception {
        start(Activity.RESULT_OK);
        frames(1);
        AndroidHost.showOnScreen(0xFF0000CC);
        // For 300 ms after a change with no ack, no second frame may come.
        long later = System.currentTimeMillis() + 300;
        Page.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, page.events(frames).size());

        page.post("ScreenShare", "ack", "{}");
        frames(2);
        // Nothing changed since the second frame, so this ack must yield a repeat event and no
        // third frame.
        page.post("ScreenShare", "ack", "{}");
        Page.waitFor(() -> !page.events(repeats).isEmpty());
        assertEquals(2, page.events(frames).size());
    }

    @Test
    public void theNotificationsStopEndsSharing() throws Exception {
        start(Activity.RESULT_OK);
        String stopped = page.listen("ScreenShare", "stopped");
        // The foreground notification puts its stop action first.
        Notification sharing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop sharing", sharing.actions[0].title.toString());
        sharing.actions[0].actionIntent.send();
        // Sending the action only records a service start; it is delivered here to the running
        // service as start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertEquals(1, page.events(stopped).size());
        assertFalse(ScreenShareService.isRunning());
    }

    @Test
    public void aRefusedConsentRejectsCancelled() throws Exception {
        // A cancel rejects the start call with code cancelled and leaves no service running.
        JSONObject answer = start(Activity.RESULT_CANCELED);
        assertFalse(answer.getBoolean("success"));
        assertEquals("cancelled", answer.getJSONObject("error").getString("code"));
        assertFalse(ScreenShareService.isRunning());
    }
}

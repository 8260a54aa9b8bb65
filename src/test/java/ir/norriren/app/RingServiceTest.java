/*
 * Runs RingService against an in-process CallServer to check when the app rings while it is in the
 * background. Before each test the server starts, the page launches, the app is pointed at the
 * server and Bob signs in as the caller; most tests then sign Ana into the app, pause the activity
 * so the service starts, wait for her event stream and drive calls, declines and dropped streams
 * from the server side. A ring counts as shown only when Ringer reports it and a notification
 * tagged call-<id> exists. After each test the service is destroyed, the ringer stopped and the
 * server stopped.
 */
package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.CallServer;

@RunWith(RobolectricTestRunner.class)
public class RingServiceTest {
    private CallServer server;
    private Application app;
    private Page page;
    private ServiceController<RingService> ring;
    private String bob;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Port 0 takes a free port; url() reports the one chosen.
        server = CallServer.start(0);
        page = new Page();
        // server.url points the app at the stand-in.
        Server.remember(app, server.url());
        // Bob's session cookie, sent when placing and declining calls as his page would.
        bob = Users.signIn(server, "bob");
    }

    @After
    public void stop() {
        // ring stays null when leaving the app started no service.
        if (ring != null) ring.destroy();
        // Ringing is read through static Ringer calls, so it is stopped here apart from the
        // service.
        Ringer.stop();
        server.stop();
    }

    /** Brings the app to the front and back, as the user does; returns whether RingService started. */
    private boolean resumeAndLeave() {
        // Pause, resume, pause mimics the user leaving; Robolectric only records a started
        // service, so it is built and started here by hand with start id 1.
        page.controller.pause().resume().pause();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return false;
        ring = Robolectric.buildService(RingService.class, started).create().startCommand(0, 1);
        return true;
    }

    private boolean shown(String id) {
        // Notifications are looked up by tag call-<id> and notification id 0.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("call-" + id, 0) != null;
    }

    private void waitForStream() {
        // Once Ana's event stream is open, events the server sends from now on reach the service.
        Page.waitFor(() -> server.listening("ana"));
    }

    private void networkComesBack() {
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Every registered network callback hears of a new network, as when connectivity
            // returns, which is what makes the service reconnect here.
            callback.onAvailable(ShadowNetwork.newInstance(2));
        }
    }

    /** Signs the app in, leaves it, and has Bob call; returns the call once it rings. */
    private String ringingCall() throws Exception {
        Users.signInTheApp(server, "ana");
        // Fails the test at once if leaving the app did not start the service.
        assertTrue(resumeAndLeave());
        waitForStream();
        // The server pushes an incoming event on Ana's open stream.
        String id = Users.call(server, bob, "ana", "Bob", "audio");
        Page.waitFor(() -> Ringer.isRinging(id) && shown(id));
        return id;
    }

    @Test
    public void ringsWhileClosedUntilTheRingEnds() throws Exception {
        String id = ringingCall();

        // The decline sends ring-ended on Ana's stream; the ring and its notification must both
        // go.
        assertEquals(200, Users.decline(server, bob, id));
        Page.waitFor(() -> !Ringer.isRinging(id) && !shown(id));
    }

    @Test
    public void aHelloWithoutTheCallEndsItsRing() throws Exception {
        String id = ringingCall();

        // The ring-ended is missed while the connection is down.
        server.dropStreams();
        // The call leaves the server's ringing list while no stream is open, so no ring-ended
        // reaches the app.
        Users.decline(server, bob, id);
        // The hello on reconnect lists only calls still ringing; this call's absence alone must
        // end its ring.
        networkComesBack();
        Page.waitFor(() -> !Ringer.isRinging(id) && !shown(id));
    }

    @Test
    public void theSameCallRingsOnce() throws Exception {
        String id = ringingCall();
        // The page took the call in; the server still lists it as ringing on reconnect.
        page.call("IncomingCall", "clear", "{\"id\":\"" + id + "\"}");

        // The first call was never declined, so the hello after reconnecting still lists it.
        server.dropStreams();
        networkComesBack();
        // A later call shows once the hello before it is handled.
        String next = Users.call(server, bob, "ana", "Bob", "audio");
        // Waiting for the later call proves the hello before it was handled before the first call
        // is checked.
        Page.waitFor(() -> shown(next));
        // The cleared call must not come back from the hello's ringing list.
        assertFalse(shown(id));
    }

    @Test
    public void aStreamThatHeldReconnectsSoonAfterItBreaks() throws Exception {
        // A server whose every event stream opens with 200, then breaks off with a reset.
        List<Socket> streams = new CopyOnWriteArrayList<>();
        // Closing this socket when the block ends makes accept throw, which ends the thread below.
        try (ServerSocket resetting = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket stream = resetting.accept();
                        streams.add(stream);
                        stream.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n"
                                .getBytes(StandardCharsets.UTF_8));
                        Thread.sleep(300);
                        // SO_LINGER with zero makes close send a reset rather than a normal end of
                        // stream.
                        stream.setSoLinger(true, 0);
                        stream.close();
                    }
                } catch (IOException | InterruptedException closed) {
                    // The test is over.
                }
            }).start();
            String url = "http://localhost:" + resetting.getLocalPort();
            Server.remember(app, url);
            // A session cookie so the service tries to connect; this server never reads it.
            android.webkit.CookieManager.getInstance().setCookie(url, "lm_session=s1");
            assertTrue(resumeAndLeave());
            // Each break waits the shortest retry (3 s), not a doubled one.
            Page.waitFor(() -> streams.size() >= 2);
            // Each stream holds 300 ms, then a 3 s wait, about 3.3 s, fits in waitFor's five
            // seconds; a doubled 6 s wait before the third would time out.
            Page.waitFor(() -> streams.size() >= 3);
        }
    }

    @Test
    public void aRefusedSessionStopsTheService() throws Exception {
        // A session cookie the server never gave.
        android.webkit.CookieManager.getInstance().setCookie(server.url(), "lm_session=stale");
        assertTrue(resumeAndLeave());
        // The server answers the stale cookie with 401, after which the service must stop itself.
        Page.waitFor(() -> shadowOf(ring.get()).isStoppedBySelf());
    }

    @Test
    public void ringWhenClosedOffKeepsItStopped() throws Exception {
        Users.signInTheApp(server, "ana");
        // The plugin answers with the setting as it now stands.
        org.json.JSONObject settings = page.call("IncomingCall", "setRingWhenClosed", "{\"on\":false}");
        assertFalse(settings.getJSONObject("data").getBoolean("ringWhenClosed"));
        // With the setting off, leaving the app starts no service.
        assertFalse(resumeAndLeave());
    }
}

package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CallServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private CallServer server;
    private Application app;
    private Page page;
    private String id;

    @Before
    public void placeACall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = CallServer.start(0);
        page = new Page();
        Server.remember(app, server.url());
        Users.signInTheApp(server, "ana");
        id = Users.call(server, Users.signIn(server, "bob"), "ana", "Bob", "video");
        // In the background, so the call shows as a notification.
        page.controller.pause();
    }

    @After
    public void stop() {
        Ringer.stop();
        server.stop();
    }

    private Notification show() throws Exception {
        JSONObject shown = page.call("IncomingCall", "show", "{\"id\":\"" + id + "\",\"name\":\"Bob\",\"video\":true}");
        assertTrue(shown.getJSONObject("data").getBoolean("native"));
        assertTrue(Ringer.isRinging(id));
        return notification();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("call-" + id, 0);
    }

    @Test
    public void answerFromTheNotificationReachesThePageOnce() throws Exception {
        Notification call = show();
        assertEquals("Video call", String.valueOf(call.extras.getCharSequence(Notification.EXTRA_TEXT)));
        String answers = page.listen("IncomingCall", "answer");

        call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class).send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        page.controller.newIntent(opened).resume();

        assertEquals(1, page.events(answers).size());
        assertEquals("{\"id\":\"" + id + "\",\"kind\":\"video\"}", page.events(answers).get(0).toString());
        assertFalse(Ringer.isRinging(id));
        assertNull(notification());
        assertEquals(id, page.call("IncomingCall", "takeAnswer", "{}").getJSONObject("data").getString("id"));
        assertEquals(0, page.call("IncomingCall", "takeAnswer", "{}").getJSONObject("data").length());
        // The intent seen again answers nothing more.
        page.controller.newIntent(opened);
        assertEquals(1, page.events(answers).size());
    }

    @Test
    public void declineFromTheNotificationReachesServerAndPage() throws Exception {
        String declined = page.listen("AudioRoute", "declined");
        show().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        Page.idle();

        assertFalse(Ringer.isRinging(id));
        assertNull(notification());
        assertEquals(id, page.events(declined).get(0).getString("value"));
        Page.waitFor(() -> server.declined.contains(id));
    }

    @Test
    public void settingsReportAndOpenTheSystemScreens() throws Exception {
        JSONObject settings = page.call("IncomingCall", "getSettings", "{}").getJSONObject("data");
        assertTrue(settings.getBoolean("ringWhenClosed"));
        assertTrue(settings.getBoolean("callNotifications"));
        assertFalse(settings.getBoolean("overApps"));
        String[][] screens = {
            {"openOverAppsSettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
            {"openNotificationSettings", Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS},
            {"openBatterySettings", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
            {"openFullScreenSettings", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
            {"openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
        };
        shadowOf(app).clearNextStartedActivities();
        for (String[] screen : screens) {
            page.call("IncomingCall", screen[0], "{}");
            assertEquals(screen[0], screen[1], shadowOf(app).getNextStartedActivity().getAction());
        }
    }
}

package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.ArrayList;
import java.util.List;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;
    private AudioManager audio;
    private ServiceController<CallService> service;

    @Before
    public void startACall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        audio = app.getSystemService(AudioManager.class);
        List<AudioDeviceInfo> devices = new ArrayList<>();
        for (int type : new int[] {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER}) {
            devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        }
        shadowOf(audio).setAvailableCommunicationDevices(devices);
        page = new Page();
        page.call("AudioRoute", "update", "{\"title\":\"Bob\",\"video\":true}");
    }

    @After
    public void hangUp() throws Exception {
        page.call("AudioRoute", "stop", "{}");
        if (service != null) service.destroy();
    }

    /** Runs CallService for each start the app asked of Android; returns its notification. */
    private Notification notification() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(CallService.class, start).create();
            service.withIntent(start).startCommand(0, 1);
        }
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static PendingIntent button(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.equals(String.valueOf(action.title))) return action.actionIntent;
        }
        throw new AssertionError("No button " + title);
    }

    private static String routes(JSONObject answer) throws Exception {
        JSONObject state = answer.getJSONObject("data");
        return state.getJSONArray("routes").join(",") + " on " + state.optString("current", "none");
    }

    @Test
    public void aCallRoutesItsAudioAndShowsItsNotification() throws Exception {
        assertEquals("\"earpiece\",\"speaker\" on none", routes(page.call("AudioRoute", "start", "{}")));
        assertTrue(AudioRoutePlugin.inCall);
        // Telecom refuses the call here, so the plugin holds audio focus.
        assertTrue(TelecomCall.isActive() || shadowOf(audio).getLastAudioFocusRequest() != null);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        Notification call = notification();
        assertEquals("Bob", call.extras.getString(Notification.EXTRA_TITLE));
        button(call, "Mute");
        button(call, "Speaker");

        assertEquals("\"earpiece\",\"speaker\" on speaker", routes(page.call("AudioRoute", "setRoute", "{\"route\":\"speaker\"}")));
        assertEquals("\"earpiece\",\"speaker\" on earpiece", routes(page.call("AudioRoute", "setRoute", "{\"route\":\"earpiece\"}")));
        page.call("AudioRoute", "update", "{\"muted\":true}");
        button(notification(), "Unmute");

        page.call("AudioRoute", "stop", "{}");
        assertFalse(AudioRoutePlugin.inCall);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aRouteThePhoneLacksIsRejected() throws Exception {
        page.call("AudioRoute", "start", "{}");
        JSONObject answer = page.call("AudioRoute", "setRoute", "{\"route\":\"bluetooth\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Not available: bluetooth", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void theNotificationButtonsReachThePageAndTheRoute() throws Exception {
        String actions = page.listen("AudioRoute", "action");
        page.call("AudioRoute", "start", "{}");
        Notification call = notification();
        button(call, "Mute").send();
        Page.waitFor(() -> !page.events(actions).isEmpty());
        assertEquals("mute", page.events(actions).get(0).getString("value"));

        button(call, "Speaker").send();
        Page.waitFor(() -> audio.getCommunicationDevice() != null);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        button(notification(), "Speaker off").send();
        Page.waitFor(() -> audio.getCommunicationDevice().getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    }

    @Test
    public void hangUpWithoutAListenerEndsTheCall() throws Exception {
        page.call("AudioRoute", "start", "{}");
        notification().extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent.class).send();
        Page.waitFor(() -> !AudioRoutePlugin.inCall);
    }

    @Test
    public void pictureInPictureOffersMuteAndHangUp() throws Exception {
        page.call("AudioRoute", "start", "{}");
        page.call("AudioRoute", "update", "{\"muted\":true}");
        Page.idle();
        assertTrue(AndroidHost.PictureInPicture.params.isAutoEnterEnabled());
        List<RemoteAction> actions = AndroidHost.PictureInPicture.params.getActions();
        assertEquals("Unmute", actions.get(0).getTitle().toString());
        assertEquals("Hang up", actions.get(1).getTitle().toString());

        String pip = page.listen("AudioRoute", "pip");
        page.activity.onPictureInPictureModeChanged(true, page.activity.getResources().getConfiguration());
        assertEquals("on", page.events(pip).get(0).getString("value"));
        actions.get(1).getActionIntent().send();
        Page.waitFor(() -> !AudioRoutePlugin.inCall);
        Page.idle();
        assertFalse(AndroidHost.PictureInPicture.params.isAutoEnterEnabled());
    }
}

/*
 * Runs the device side of a call for the page, as a Capacitor plugin. start puts the phone in
 * communication mode, keeps the screen and the WebView renderer awake, starts the foreground
 * CallService and takes audio focus, either through a telecom call or directly; end undoes each of
 * these. Routes named earpiece, speaker, headset and bluetooth come from the telecom call when it
 * lists any, otherwise from AudioManager devices, and state, current and route all make that same
 * choice. The static emit and toggleSpeaker let notification actions reach the live instance.
 * Device, focus and telecom callbacks run on the main handler and report hold, action and change
 * events to the page.
 */
package ir.norriren.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin implements TelecomCall.Listener {

    /**
     * SharedPreferences key that records that the Bluetooth permission prompt was shown; once it
     * is set, askBluetooth does not ask again.
     */
    private static final String ASKED_BLUETOOTH = "askedBluetooth";

    /**
     * The most recently loaded plugin, read by the static emit and toggleSpeaker so code without a
     * plugin reference can reach it; volatile so the write in load is seen by other threads.
     */
    private static volatile AudioRoutePlugin instance;
    /** Set while a call is in progress. */
    static volatile boolean inCall;
    /** True while a call is in progress. */
    private boolean active;
    /** Whether the call is currently on hold. */
    private boolean onHold;
    /**
     * Handler on the main looper: device and focus callbacks are delivered here, and telecom
     * callbacks post onto it, so call state changes on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The focus request held during a call, released when the call ends. */
    @Nullable
    private AudioFocusRequest focusRequest;
    private AudioManager audio;
    /**
     * A transient focus loss maps to hold and a regained full focus maps to resume; other changes,
     * such as a permanent loss or ducking, are ignored. setHold drops repeats and ignores changes
     * when no call is active.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            setHold(true);
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            setHold(false);
        }
    };


    /** Reports route changes when audio devices are plugged in or removed. */
    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] devices) { changed(); }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) { changed(); }
    };

    @Override
    public void load() {
        instance = this;
        audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Sends an event with a single value field and returns true only when the page listens for
     * that event. With no listener, a hang-up action still ends the call natively, so the
     * notification's hang-up works without the page; every other unheard event is dropped and
     * false is returned.
     */
    static boolean emit(String event, String value) {
        AudioRoutePlugin self = instance;
        if (self != null && self.hasListeners(event)) {
            JSObject data = new JSObject();
            data.put("value", value);
            self.notifyListeners(event, data, true);
            return true;
        }
        if (self != null && "action".equals(event)
                && CallActionReceiver.HANG_UP.equals(value)) {
            self.end();
        }
        return false;
    }

    /**
     * Flips between speaker and the best other route, and does nothing when no call is active.
     * Example: on speaker with an earpiece and a Bluetooth device present, the next route is
     * bluetooth; on earpiece, the next route is speaker.
     */
    static void toggleSpeaker() {
        AudioRoutePlugin self = instance;
        if (self == null || !self.active) {
            return;
        }
        self.main.post(() -> {
            Map<String, AudioDeviceInfo> options = self.routes();
            String now = self.current(options);
            String next = "speaker".equals(now)
                    ? firstOf(self, options,
                            "bluetooth",
                            "headset",
                            "earpiece")
                    : "speaker";
            self.route(next);
            // changed runs even if route returned false, so the notification label and the page
            // always reflect the actual route afterwards.
            self.changed();
        });
    }

    /**
     * Checks the names in argument order against device routes and telecom routes, and falls back
     * to speaker when none is present; with only a speaker, the toggle stays on speaker.
     */
    private static String firstOf(AudioRoutePlugin self, Map<String, AudioDeviceInfo> phone,
                String... options) {
        for (String option : options) {
            if (phone.containsKey(option) || self.telecomHas(option)) {
                return option;
            }
        }
        return "speaker";
    }


    /**
     * Can be called more than once. The one-time setup (device callback, screen flags, focus,
     * Bluetooth prompt) is guarded by active, while the service start, communication mode,
     * proximity and picture-in-picture are applied again on every call. Resolves with the same
     * state as getRoutes.
     */
    @PluginMethod
    public void start(PluginCall call) {
        if (!active) {
            active = true;
            inCall = true;
            audio.registerAudioDeviceCallback(deviceCallback, main);
            getActivity().runOnUiThread(() -> {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            });
            keepPageAwake(true);
            // Without a telecom call, take audio focus directly
            if (!TelecomCall.start(getContext(),
                    CallService.info.title,
                    CallService.info.video,
                    this)) {
                requestFocus();
            }
            askBluetooth();
        }
        // Attempted on every start; CallService.start itself returns without starting unless
        // RECORD_AUDIO is granted.
        CallService.start(getContext());
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        updateProximity();
        updatePictureInPicture();
        call.resolve(state());
    }


    /**
     * Each field keeps its old value when its argument is absent, and Boolean.TRUE.equals turns a
     * null result into false. The notification and sensors are refreshed only during a call;
     * otherwise the new values wait for start.
     */
    @PluginMethod
    public void update(PluginCall call) {
        CallService.Info info = CallService.info;
        info.title = call.getString("title", info.title);
        info.text = call.getString("text", info.text);
        info.video = Boolean.TRUE.equals(call.getBoolean("video", info.video));
        info.muted = Boolean.TRUE.equals(call.getBoolean("muted", info.muted));
        if (active) {
            CallService.refresh(getContext());
            updateProximity();
            updatePictureInPicture();
        }
        call.resolve();
    }


    /** Enumerates and reports the current available routes */
    @PluginMethod
    public void getRoutes(PluginCall call) {
        call.resolve(state());
    }

    /** Set preferred audio route and report if that's allowed */
    @PluginMethod
    public void setRoute(PluginCall call) {
        // A missing route becomes the empty string, which matches no device route.
        String route = call.getString("route", "");
        if (!route(route)) {
            call.reject("Not available: " + route);
            return;
        }
        updateProximity();
        // The notification's speaker label follows the requested route.
        CallService.info.speaker = "speaker".equals(route);
        CallService.refresh(getContext());
        call.resolve(state());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        end();
        call.resolve();
    }

    /**
     * Ends any active call, then clears the static instance only if it still points here, so a
     * newer instance loaded in the meantime keeps its reference.
     */
    @Override
    protected void handleOnDestroy() {
        end();
        if (instance == this) {
            instance = null;
        }
    }

    /** Idempotent: does nothing when no call is active. */
    private void end() {
        if (!active) {
            return;
        }
        active = false;
        inCall = false;
        onHold = false;
        audio.unregisterAudioDeviceCallback(deviceCallback);

        TelecomCall.end();
        abandonFocus();
        // On API 31 and later, the chosen communication device is cleared; older versions turn off
        // SCO and the speakerphone through the legacy path.
        if (Build.VERSION.SDK_INT >= 31) {
            audio.clearCommunicationDevice();
        } else {
            setRouteLegacy("earpiece");
        }

        audio.setMode(AudioManager.MODE_NORMAL);
        Activity activity = getActivity();
        // Guarded because getActivity can return null, and the window work is then skipped.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            });
        }
        keepPageAwake(false);
        releaseProximity();
        CallService.stop(getContext());
        updatePictureInPicture();
    }


    /** Forwards a hang-up from the telecom call to the page. */
    @Override
    public void onTelecomHangUp() {
        // Going through emit means a hang-up with no page listener ends the call natively.
        main.post(() -> emit("action", CallActionReceiver.HANG_UP));
    }

    @Override
    public void onTelecomHold(boolean onHold) {
        // Posted so that hold changes run on the main thread, the same thread the focus listener
        // uses.
        main.post(() -> setHold(onHold));
    }

    @Override
    public void onTelecomMuted(boolean muted) {
        // Only tells the page; CallService.info.muted is not changed here and follows later update
        // calls.
        main.post(() -> emit("action",
                muted ? CallActionReceiver.MUTE : CallActionReceiver.UNMUTE));

    }
    @Override
    public void onTelecomRoutes() {
        main.post(this::changed);
    }

    @Override
    public void onTelecomFailed() {
        // When the telecom call cannot be used, focus is taken directly instead, but only if the
        // call is still active when the post runs.
        main.post(() -> {
            if (active) {
                requestFocus();
            }
        });
    }

    /**
     * Emits hold on or off only for a real change during a call, so repeated focus and telecom
     * callbacks produce one event.
     */
    private void setHold(boolean held) {
        if (!active || held == onHold) {
            return;
        }
        onHold = held;
        emit("hold", held ? "on" : "off");
    }


    /**
     * Requests full, non-transient focus for voice communication; focusListener then reports later
     * losses and gains. On API 26 and later, the request is kept so abandonFocus releases the same
     * object.
     */
    private void requestFocus() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        if (Build.VERSION.SDK_INT >= 26) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener, main)
                    .build();
            audio.requestAudioFocus(focusRequest);
        } else {
            requestFocusLegacy();
        }
    }

    /**
     * With no stored request nothing is abandoned; the field is cleared either way, so a second
     * end has nothing to release.
     */
    private void abandonFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest != null) {
                audio.abandonAudioFocusRequest(focusRequest);
            }
            focusRequest = null;
        } else {
            abandonFocusLegacy();
        }
    }

    /**
     * The pre-26 API keys focus by listener, so abandonFocusLegacy must pass this same
     * focusListener.
     */
    @SuppressWarnings("deprecation")
    private void requestFocusLegacy() {
        audio.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressWarnings("deprecation")
    private void abandonFocusLegacy() {
        audio.abandonAudioFocus(focusListener);
    }

    /**
     * Created on first need and then reused; it is not reference counted, so a single release
     * undoes any number of acquires.
     */
    private PowerManager.WakeLock proximity;

    /** Turn the screen off when the call is held to the ear, and back on when it is drawn away. */
    private void updateProximity() {
        // Held only for audio calls on the earpiece. Speaker, headset, bluetooth or video release
        // it so the screen stays on.
        if (active && !CallService.info.video && "earpiece".equals(current(routes()))) {
            if (proximity == null) {
                PowerManager power = getContext().getSystemService(PowerManager.class);
                // Not every device has a proximity sensor; without one this does nothing
                if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    return;
                }
                proximity = power.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "NorriRen:ear");
                proximity.setReferenceCounted(false);
            }
            if (!proximity.isHeld()) {
                // The same cap as the call's own wake lock, in case release never runs.
                proximity.acquire(CallService.MAX_CALL_MS);
            }
        } else {
            releaseProximity();
        }
    }

    /**
     * RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the object moves away, so the
     * screen does not light up while still at the ear.
     */
    private void releaseProximity() {
        if (proximity != null && proximity.isHeld()) {
            proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }

    /**
     * Only a MainActivity gets the update, run on its UI thread; any other activity, or none, is
     * skipped.
     */
    private void updatePictureInPicture() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(((MainActivity) activity)::updatePictureInPicture);
        }
    }

    /** Asks for BLUETOOTH_CONNECT once, when a Bluetooth route is available. */
    private void askBluetooth() {
        // Skipped below API 31, where BLUETOOTH_CONNECT does not exist, when the permission is
        // already granted, or when no Bluetooth device is listed.
        if (Build.VERSION.SDK_INT < 31
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED
                || !routes().containsKey("bluetooth")) {
            return;
        }
        SharedPreferences prefs = Server.prefs(getContext());
        if (prefs.getBoolean(ASKED_BLUETOOTH, false)) {
            return;
        }
        // The flag is saved before the prompt, so a dismissed prompt is not shown again.
        prefs.edit().putBoolean(ASKED_BLUETOOTH, true).apply();
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
    }

    /** Keeps the WebView renderer at important priority while a call is running. */
    private void keepPageAwake(boolean awake) {
        if (Build.VERSION.SDK_INT < 26 || getBridge() == null) {
            return;
        }
        final WebView web = getBridge().getWebView();
        // While awake, waivedWhenNotVisible is false, so important priority holds even when the
        // page is hidden; on end it stays important but is waived once the page is not visible.
        getActivity().runOnUiThread(() -> web.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, !awake));
    }


    /**
     * Called for device changes, telecom route changes and the speaker toggle. During a call it
     * syncs the notification's speaker label and the proximity lock with the current route; in
     * every case it sends the page a change event with the full state.
     */
    private void changed() {
        if (active) {
            CallService.info.speaker = "speaker".equals(current(routes()));
            CallService.refresh(getContext());
            updateProximity();
        }
        notifyListeners("change", state());
    }


    private boolean telecomHas(String route) {
        return TelecomCall.isActive() && TelecomCall.routes().contains(route);
    }

    /**
     * Telecom routing is used whenever the telecom call lists routes; otherwise the name must be a
     * present device. The result is the AudioManager result on API 31 and later, and always true
     * on the legacy path.
     */
    private boolean route(String route) {
        if (TelecomCall.isActive() && !TelecomCall.routes().isEmpty()) {
            return TelecomCall.setRoute(route);
        }
        Map<String, AudioDeviceInfo> options = routes();
        if (!options.containsKey(route)) {
            return false;
        }
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 31) {
            return audio.setCommunicationDevice(options.get(route));
        }
        setRouteLegacy(route);
        return true;
    }

    /**
     * Produces routes (a list of names), current (a name or null) and names (a bluetooth entry
     * when a product name may be shown), taken from telecom when it lists routes and from devices
     * otherwise.
     */
    private JSObject state() {
        JSObject state = new JSObject();
        JSObject names = new JSObject();
        if (TelecomCall.isActive() && !TelecomCall.routes().isEmpty()) {
            state.put("routes", new JSArray(TelecomCall.routes()));
            state.put("current", TelecomCall.currentRoute());
            String bluetooth = TelecomCall.bluetoothName();
            if (bluetooth != null) {
                names.put("bluetooth", bluetooth);
            }
        } else {
            Map<String, AudioDeviceInfo> options = routes();
            state.put("routes", new JSArray(options.keySet()));
            state.put("current", current(options));
            AudioDeviceInfo bluetooth = options.get("bluetooth");
            // The device name is only reported with BLUETOOTH_CONNECT.
            if (bluetooth != null && bluetooth.getProductName() != null && bluetoothVisible()) {
                names.put("bluetooth", bluetooth.getProductName().toString());
            }
        }

        state.put("names", names);
        return state;
    }

    private boolean bluetoothVisible() {
        return Build.VERSION.SDK_INT < 31
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keys come out in the fixed order earpiece, speaker, headset, bluetooth, each holding the
     * first matching device of that kind; kinds with no device are absent. Example: an earpiece, a
     * speaker and two SCO devices give three keys, with the first SCO device under bluetooth.
     */
    private Map<String, AudioDeviceInfo> routes() {
        List<AudioDeviceInfo> devices = Build.VERSION.SDK_INT >= 31
                ? audio.getAvailableCommunicationDevices()
                : Arrays.asList(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS));

        Map<String, AudioDeviceInfo> routes = new LinkedHashMap<>();
        for (String type : new String[]{
                "earpiece", "speaker",
                "headset", "bluetooth"}) {
            for (AudioDeviceInfo device : devices) {
                if (type.equals(routeOf(device.getType()))) {
                    routes.put(type, device);
                    break;
                }
            }
        }
        // Before API 31 a plugged-in wired headset takes the place of the earpiece.
        if (Build.VERSION.SDK_INT < 31 && routes.containsKey("headset")) {
            routes.remove("earpiece");
        }
        return routes;
    }

    /**
     * Below API 31 the route is inferred in priority order: SCO on gives bluetooth, then
     * speakerphone gives speaker, then a listed headset, then the earpiece, else null. On API 31
     * and later, no device or a type routeOf does not know also gives null.
     */
    private String current(Map<String, AudioDeviceInfo> routes) {
        if (TelecomCall.isActive() && !TelecomCall.routes().isEmpty()) {
            return TelecomCall.currentRoute();
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo device = audio.getCommunicationDevice();
            return device == null ? null : routeOf(device.getType());
        }
        if (audio.isBluetoothScoOn()) {
            return "bluetooth";
        }
        if (audio.isSpeakerphoneOn()) {
            return "speaker";
        }
        if (routes.containsKey("headset")) {
            return "headset";
        }
        return routes.containsKey("earpiece") ? "earpiece" : null;
    }

    /**
     * Bluetooth turns the speaker off and starts SCO. Any other name stops SCO if it is on and
     * turns the speakerphone on only for speaker, so earpiece and headset both mean speakerphone
     * off.
     */
    @SuppressWarnings("deprecation")
    private void setRouteLegacy(String route) {
        if (route.equals("bluetooth")) {
            audio.setSpeakerphoneOn(false);
            audio.startBluetoothSco();
            audio.setBluetoothScoOn(true);
            return;
        }
        if (audio.isBluetoothScoOn()) {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        }
        audio.setSpeakerphoneOn(route.equals("speaker"));
    }

    /** Maps an audio device type to a route name, or null if it is not a call route. */
    private static String routeOf(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:  return "speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "headset";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "bluetooth";
            default:
                return null;
        }
    }
}

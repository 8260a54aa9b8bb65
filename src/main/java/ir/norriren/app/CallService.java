/*
 * Foreground service that keeps a call running outside the app. It shows an ongoing call-style
 * notification built from the shared static info, and holds a partial wake lock and a Wi-Fi lock
 * until it is destroyed. The plugin drives it through start, refresh and stop; refresh re-enters
 * start only while running is set, so it re-posts the notification without launching a stopped
 * service. stop replaces info before stopping, so the next call begins with a fresh start time and
 * empty labels.
 */
package ir.norriren.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

public class CallService extends Service {

    /**
     * Mutable call details shared by the plugin and the notification; a startedAt of zero means
     * the call has not started yet.
     */
    static final class Info {
        String title = "";
        String text = "";
        boolean video;
        boolean muted;
        boolean speaker;
        long startedAt;
    }
    
    private static final String CHANNEL = "call";
    private static final int NOTIFICATION_ID = 1;
    /* Upper bound for the wake lock, in case the service is never stopped. */
    static final long MAX_CALL_MS = 6 * 60 * 60 * 1000L;

    /**
     * Set after startForeground succeeds and cleared in onDestroy; refresh reads it.
     */
    private static volatile boolean running;

    /**
     * Replaced as a whole by stop rather than cleared field by field; volatile so the new object
     * is seen across threads.
     */
    static volatile Info info = new Info();

    /** Keep the CPU and Wi-Fi awake during the call. */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Does nothing without RECORD_AUDIO. The start time is set only on the first start after a
     * reset, so repeated starts through refresh keep the chronometer counting from the same
     * moment.
     */
    static void start(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (info.startedAt == 0) {
            info.startedAt = System.currentTimeMillis();
        }

        // A refused start throws; the exception is swallowed and no service runs.
        try {
            ContextCompat.startForegroundService(context, new Intent(context, CallService.class));
        } catch (RuntimeException ignore) {
        }

    }

    static void stop(Context context) {
        info = new Info();
        context.stopService(new Intent(context, CallService.class));
    }
    /** Re-posts the call notification if the service is running. */
    static void refresh(Context context) {
        if (!running) {
            return;
        }
        start(context);
    }

    /**
     * Runs on every start, so each refresh rebuilds the notification and re-posts it under the
     * same id. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel();
        // If the camera type is refused, fall back to the microphone alone
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                    types(true));
        } catch (RuntimeException e) {
            try {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                        types(false));
            } catch (RuntimeException e1) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        running = true;
        holdLocks();
        return START_NOT_STICKY;
    }

    /**
     * Below API 30 no types are passed. Otherwise it returns microphone, plus camera only when
     * asked for, when the call is video and when CAMERA is granted; the fallback call passes false
     * to drop camera.
     */
    private int types(boolean includeCamera) {
        if (Build.VERSION.SDK_INT < 30) {
            return 0;
        }
        boolean cameraAllowed = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if (includeCamera && info.video && cameraAllowed) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        return types;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, getString(R.string.call_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Reads info once into call, so a stop that replaces info mid-build cannot mix two calls'
     * values. An empty title falls back to the app name, and empty text falls back to an incoming
     * audio or video label.
     */
    private Notification notification() {
        Info call = info;

        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String name = call.title.isEmpty() ? getString(R.string.app_name) : call.title;
        String text = call.text.isEmpty()
                ? getString(call.video ? R.string.incoming_video : R.string.incoming_audio)
                : call.text;

        NotificationCompat.CallStyle style =
                NotificationCompat.CallStyle.forOngoingCall(
                        new Person.Builder().setName(name).setImportant(true).build(),
                        CallActionReceiver.intent(this, CallActionReceiver.HANG_UP, null))
                        .setIsVideo(call.video);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(name)
                .setContentText(text)
                .setStyle(style)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(true)
                .setShowWhen(true)
                .setWhen(call.startedAt > 0 ? call.startedAt : System.currentTimeMillis())
                .setColorized(true)
                .setColor(0xFF0B7A5C);

        // Mute and speaker buttons.
        builder.addAction(call.muted ? R.drawable.ic_call_mic : R.drawable.ic_call_mic_off,
                getString(call.muted ? R.string.call_unmute : R.string.call_mute),
                CallActionReceiver.intent(this,
                        call.muted ? CallActionReceiver.UNMUTE : CallActionReceiver.MUTE, null));

        // Always sends SPEAKER, which toggles; only the label follows info.speaker.
        builder.addAction(R.drawable.ic_call_speaker,
                getString(call.speaker ? R.string.call_speaker_off : R.string.call_speaker),
                CallActionReceiver.intent(this, CallActionReceiver.SPEAKER, null));

        return builder.build();
    }

    /**
     * Each lock is created and acquired once per service instance; later starts find it set and
     * skip it.
     */
    private void holdLocks() {
        // The wake lock expires on its own after MAX_CALL_MS.
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "NorriRen:call");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(MAX_CALL_MS);
        }
        if (wifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Without a Wi-Fi service, only the wake lock is held.
            if (wifi == null) {
                return;
            }
            // Low-latency mode on Android 10+
            int mode = Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wifi.createWifiLock(mode, "NorriRen:call");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        running = false;

        // Released only if still held, since the wake lock may already have timed out.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        wakeLock = null;
        wifiLock = null;
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task ends the call service
        stopSelf();
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

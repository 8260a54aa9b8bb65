package ir.norriren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps the app listening to the server while it is closed, so an incoming call can still ring.
//
// A foreground service holds one request open to the server's event stream and rings when a call
// arrives.
public class RingService extends Service {
    /**
     * This is the id of the foreground notification's channel.
     */
    static final String CHANNEL = "ready";

    private static final String KEY_WANTED = "ringWhenClosed";
    private static final int NOTIFICATION_ID = 2;
    // A read that waits this long counts as a dead connection, and the service reconnects.
    private static final int READ_TIMEOUT_MS = 240_000;
    /**
     * Retry waits double from 3 s up to a 60 s cap: 3, 6, 12, 24, 48, 60, 60 s and so on.
     */
    private static final int RETRY_MIN_MS = 3_000;
    private static final int RETRY_MAX_MS = 60_000;

    // Ids of the calls ringing now.
    private final Set<String> ringing = new HashSet<>();

    /**
     * running and connection are read by the worker and written from the main thread and network
     * callbacks, hence volatile.
     */
    private volatile boolean running;
    private volatile HttpURLConnection connection;
    private Thread worker;
    private ConnectivityManager.NetworkCallback networkCallback;

    static boolean wanted(Context context) {
        // Ringing while closed is on unless the user turned it off.
        return Server.prefs(context).getBoolean(KEY_WANTED, true);
    }

    static void setWanted(Context context, boolean on) {
        Server.prefs(context).edit().putBoolean(KEY_WANTED, on).apply();
        if (on) startIfWanted(context);
        else context.stopService(new Intent(context, RingService.class));
    }

    // Safe to call from anywhere, it does nothing unless the user turned this on and is signed in.
    static void startIfWanted(Context context) {
        if (!wanted(context) || !signedIn(context)) return;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, RingService.class));
        } catch (RuntimeException ignored) {
            // From the background Android may refuse to start a service.
        }
    }

    private static boolean signedIn(Context context) {
        String cookies = Server.cookies(context);
        // This only checks that a session cookie is stored, not that the server still accepts it.
        // A 401 or 403 stops the service later.
        return cookies != null && cookies.contains("lm_session=");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // After startForegroundService the service must go foreground promptly. From API 34 a
            // foreground type is also required.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                Build.VERSION.SDK_INT >= 34
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
        } catch (RuntimeException ignored) {
            // If going foreground is refused, stop rather than run as a plain background service.
            stopSelf();
            return START_NOT_STICKY;
        }
        // onStartCommand runs on every start request. The running flag keeps it to one worker and
        // one network callback.
        if (!running) {
            running = true;
            worker = new Thread(this::listen, "NorriRen-ring");
            worker.start();
            watchNetwork();
        }
        // START_STICKY asks the system to recreate the service after a kill. The intent is unused,
        // so a null one is fine.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the interrupted worker leaves its loop instead of reconnecting.
        running = false;
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // Already gone.
            }
            networkCallback = null;
        }
        // Disconnecting unblocks a worker stuck in readLine.
        dropConnection();
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    private void listen() {
        int delay = RETRY_MIN_MS;
        while (running) {
            // Status stays 0 when an IOException came before any response. That neither resets the
            // delay nor stops the service.
            int status = 0;
            try {
                status = readStream();
                // Only a stream that opened with 200 resets the backoff. A failed connect keeps
                // doubling it.
                if (status == HttpURLConnection.HTTP_OK) delay = RETRY_MIN_MS; // it held, so start fresh if it drops
            } catch (IOException ignored) {
                // The phone has no network, or the server restarted. Reconnect below.
            }
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                // Signed out. Nothing left to listen for, so stop rather than keep retrying.
                running = false;
                stopSelf();
                return;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
                // Woken early, by a new network or by onDestroy; the loop checks running.
            }
            // For example: 3000, then 6000, 12000, 24000, 48000, then capped at 60000 ms.
            delay = Math.min(delay * 2, RETRY_MAX_MS);
        }
    }

    // Holds the stream open until the line drops or the server ends it. Returns the status it ended on.
    private int readStream() throws IOException {
        HttpURLConnection current = Server.open(this, "/api/events?background=1");
        // Published so dropConnection, on another thread, can cut this request.
        connection = current;
        try {
            current.setConnectTimeout(20_000);
            current.setReadTimeout(READ_TIMEOUT_MS);
            current.setRequestProperty("Accept", "text/event-stream");
            int status = current.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return status;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Each data: line is handled on its own, so an event must fit on one line. Other
                // lines, such as event:, id: or comments, are skipped.
                while (running && (line = reader.readLine()) != null) {
                    // substring(5) drops "data:", and trim drops the optional space after it.
                    if (line.startsWith("data:")) handle(line.substring(5).trim());
                }
            } catch (IOException dropped) {
                // The stream opened with 200, so a drop after that, like a clean end, resets the backoff.
            }
            return HttpURLConnection.HTTP_OK;
        } finally {
            // Cleared before disconnecting so dropConnection does not act on a finished request.
            connection = null;
            current.disconnect();
        }
    }

    // Drops the request on another thread, so the caller is not held up by the network.
    private void dropConnection() {
        HttpURLConnection current = connection;
        // disconnect can block on the network, so callers such as onDestroy on the main thread do
        // not wait for it.
        if (current != null) new Thread(current::disconnect).start();
    }

    // When a network comes up, drop the old connection and wake the worker so it reconnects at once.
    private void watchNetwork() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                dropConnection();
                if (worker != null) worker.interrupt();
            }
        };
        try {
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            // Without this the service still reconnects on its own schedule, it is just slower to wake.
            networkCallback = null;
        }
    }

    private void handle(String json) {
        // Empty data lines and JSON that does not parse are skipped without ending the stream.
        if (json.isEmpty()) return;
        JSONObject event;
        try {
            event = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        switch (event.optString("type")) {
            case "incoming":
                // A new call to ring.
                JSONObject call = event.optJSONObject("call");
                if (call != null) ring(call);
                break;
            case "ring-ended":
                stopRinging(event.optString("id"));
                break;
            case "hello":
                // The calls ringing right now.
                JSONArray list = event.optJSONArray("ringing");
                Set<String> stillRinging = new HashSet<>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null) {
                        stillRinging.add(item.optString("id"));
                        ring(item);
                    }
                }
                // Whatever has ended while we were away had its ring-ended missed, so end it now.
                for (String id : new HashSet<>(ringing)) {
                    if (!stillRinging.contains(id)) stopRinging(id);
                }
                break;
            default:
                // Anything else is ignored.
        }
    }

    private void ring(JSONObject call) {
        String id = call.optString("id");
        // A call can arrive both as incoming and in a hello list. It rings once. Calls without an
        // id are skipped.
        if (id.isEmpty() || ringing.contains(id)) return;
        ringing.add(id);
        // Keep the CPU awake for a moment while the call is shown.
        PowerManager.WakeLock wake = getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NorriRen:ring");
        // The lock releases itself after 10 s, so there is no release call to forget.
        wake.acquire(10_000);
        // IncomingCalls is always called on the main thread.
        ContextCompat.getMainExecutor(this).execute(() -> IncomingCalls.showFromEvent(this, call));
    }

    private void stopRinging(String id) {
        ringing.remove(id);
        ContextCompat.getMainExecutor(this).execute(() -> IncomingCalls.clear(this, id));
    }

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Recreating the channel on each start is harmless. An existing channel keeps the
            // user's settings.
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.ready_channel), NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Silent and out of the way on purpose. It is here because Android will not let an app keep a
        // connection open in the background without one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(getString(R.string.ready_title))
            .setContentText(getString(R.string.ready_text))
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}

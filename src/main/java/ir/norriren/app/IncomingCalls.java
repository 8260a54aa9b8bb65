package ir.norriren.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Shows an incoming call as a notification and, where allowed, opens the call
 * screen over the lock screen.
 */
final class IncomingCalls {

  /** Notification channel for incoming calls. */
  private static final String CHANNEL = "incoming";

  /** How long an unanswered call notification stays. */
  private static final long MAX_RING_MS = 120_000;

  /**
   * Static helpers only.
   */
  private IncomingCalls() {}

  static void show(
      Context context,
      String id,
      String name,
      boolean video,
      String title,
      String body) {
    // With no id, nothing happens: no ring and no notification.
    if (id == null || id.isEmpty()) return;

    // Rings before the front check, so the ring also plays while the app is in front.
    Ringer.ring(context, id);

    // Nothing more to show while the app is in front.
    if (MainActivity.inFront) return;

    // Created before the check so a channel the user switched off is seen as off. Creating an
    // existing channel again keeps the user's importance.
    createChannel(context);

    if (!notificationsAllowed(context)) {
      // No notification can be shown, so try the call screen directly.
      showOnScreen(context, id, video, true);
      return;
    }

    if (name == null || name.isEmpty()) name = context.getString(R.string.app_name);
    if (title == null || title.isEmpty()) {
      title = context.getString(R.string.incoming_is_calling, name);
    }
    if (body == null || body.isEmpty()) {
      body = context.getString(video ? R.string.incoming_video : R.string.incoming_audio);
    }

    // Both open the app with EXTRA_INCOMING. Only answer adds the call id and kind.
    PendingIntent open = activity(context, id, video, false);
    PendingIntent answer = activity(context, id, video, true);
    PendingIntent decline = CallActionReceiver.intent(context, CallActionReceiver.DECLINE, id);

    Person from = new Person.Builder().setName(name).setImportant(true).build();
    // Silent because Ringer plays the ring. The timeout removes the notification after 120000 ms,
    // two minutes.
    Notification notification = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_call)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat
            .CallStyle.forIncomingCall(from, decline, answer)
            .setIsVideo(video))
        .setContentIntent(open)
        .setFullScreenIntent(open, true)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setAutoCancel(true)
        .setSilent(true)
        .setTimeoutAfter(MAX_RING_MS)
        .build();
    try {
      // The tag and id 0 must match clear() so the same call's notification is replaced and
      // cancelled.
      NotificationManagerCompat.from(context).notify(tag(id), 0, notification);
    } catch (SecurityException e) {
      // The permission was removed after the check above.
    } catch (RuntimeException e) {
      // SecurityException is caught first and posts nothing. Any other runtime failure falls back
      // to the plain notification.
      postPlain(context, id, title, body, open, answer, decline);
    }

    // Not forced here: the screen opens only when the device is asleep or locked.
    showOnScreen(context, id, video, false);
  }

  /** Plain notification with answer and decline actions, used when the call style one fails. */
  private static void postPlain(
      Context context,
      String id,
      String title,
      String body,
      PendingIntent open,
      PendingIntent answer,
      PendingIntent decline) {
    Notification fallback = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_call)
        .setContentTitle(title)
        .setContentText(body)
        .addAction(R.drawable.ic_call_end, context.getString(R.string.incoming_decline), decline)
        .addAction(R.drawable.ic_stat_call, context.getString(R.string.incoming_answer), answer)
        .setContentIntent(open)
        .setFullScreenIntent(open, true)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setSilent(true)
        .setTimeoutAfter(MAX_RING_MS)
        .build();
    try {
      NotificationManagerCompat.from(context).notify(tag(id), 0, fallback);
    } catch (RuntimeException e) {
      // Nothing left to try.
    }
  }

  /**
   * Wakes the screen and opens the call screen when the device is asleep or
   * locked, or when forced.
   */
  private static void showOnScreen(
      Context context, String id, boolean video, boolean forceShow) {
    PowerManager power = context.getSystemService(PowerManager.class);
    KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    // A missing manager counts as awake or unlocked.
    boolean asleep = power != null && !power.isInteractive();
    boolean locked = keyguard != null && keyguard.isKeyguardLocked();
    if (!asleep && !locked && !forceShow) return;

    if (power != null && asleep) {
      @SuppressWarnings("deprecation")
      PowerManager.WakeLock glance =
          power.newWakeLock(
              PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                  | PowerManager.ACQUIRE_CAUSES_WAKEUP
                  | PowerManager.ON_AFTER_RELEASE,
              "NorriRen:incoming");
      // Released by itself after 10 s. It lights the screen even when the call screen cannot open
      // below.
      glance.acquire(10_000);
    }
    // Without this grant only the notification's full-screen intent is left.
    if (!canOpenOverApps(context)) return;
    // EXTRA_INCOMING makes MainActivity show over the lock screen. SINGLE_TOP sends it to
    // onNewIntent when already on top.
    Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(IncomingCallPlugin.EXTRA_INCOMING, true);
    try {
      context.startActivity(intent);
    } catch (RuntimeException e) {
      // Starting the activity is not allowed here.
    }
  }

  /** Stops the ring and removes the call's notification. */
  static void clear(Context context, String id) {
    // Only null is skipped. An empty id still cancels the tag "call-".
    if (id == null) return;
    Ringer.stop(id);
    NotificationManagerCompat.from(context).cancel(tag(id), 0);
  }

  /** Reject an incoming call without opening the app or the page. */
  static void decline(Context context, String id) {
    clear(context, id);
    // The id goes into the path as given.
    Server.post(context, "/api/calls/" + id, "{\"action\":\"decline\"}");
    // Tells an open page that the call was declined.
    AudioRoutePlugin.emit("declined", id);
  }

  /** Full-screen intents need a grant from Android 14. */
  static boolean canUseFullScreen(Context context) {
    // Before Android 14 there is no grant to check.
    if (Build.VERSION.SDK_INT < 34) return true;
    return context
        .getSystemService(NotificationManager.class)
        .canUseFullScreenIntent();
  }

  /** Whether call notifications can be shown at all. */
  static boolean notificationsAllowed(Context context) {
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    // Before Android 8 there are no channels.
    if (Build.VERSION.SDK_INT < 26) return true;
    // A call channel switched off counts as not allowed.
    NotificationChannel channel = context.getSystemService(NotificationManager.class)
        .getNotificationChannel(CHANNEL);
    // A channel not created yet counts as allowed.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * The call channel's settings, or the app's notification settings while
   * notifications are off for the whole app.
   */
  static Intent notificationSettings(Context context) {
    if (Build.VERSION.SDK_INT < 26) {
      return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + context.getPackageName()));
    }
    // The channel must exist for its settings page to open.
    createChannel(context);
    // A channel page cannot help while the whole app is off, so the app's notification page opens
    // then.
    String channel = NotificationManagerCompat.from(context).areNotificationsEnabled()
        ? CHANNEL : null;
    return channelOrApp(context, channel);
  }

  /** Opens a channel's page, or the app's notifications when no channel is given. */
  static Intent channelOrApp(Context context, String channel) {
    Intent intent = new Intent(channel == null
        ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
        : Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    if (channel != null) intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
    return intent;
  }

  /** Showing the call over other apps; checked only from Android 10. */
  static boolean canOpenOverApps(Context context) {
    return Build.VERSION.SDK_INT < 29
        || Settings.canDrawOverlays(context);
  }

  static Intent overAppsSettings(Context context) {
    return new Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + context.getPackageName()));
  }

  private static PendingIntent activity(
      Context context, String id, boolean video, boolean answer) {
    Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(IncomingCallPlugin.EXTRA_INCOMING, true);
    if (answer) {
      intent.putExtra(IncomingCallPlugin.EXTRA_ANSWER, id)
          .putExtra(IncomingCallPlugin.EXTRA_KIND, video ? "video" : "audio");
    }
    return PendingIntent.getActivity(
        context,
        // The open and answer buttons are different intents for the same call.
        (id + (answer ? ":answer" : ":open")).hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void createChannel(Context context) {
    // Channels exist only from Android 8.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL, context.getString(R.string.incoming_channel), NotificationManager.IMPORTANCE_HIGH);
    // No sound or vibration here: Ringer plays the ring.
    channel.setSound(null, null);
    channel.enableVibration(false);
    channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  private static String tag(String id) {
    // For id "42" the tag is "call-42".
    return "call-" + id;
  }

  /** Shows a call from a server event. */
  static void showFromEvent(Context context, JSONObject data) {
    // optString gives "" for a missing id, which show ignores.
    String id = data.optString("id");
    String name = data.optString("fromName");
    // "from" is used when "fromName" is missing or empty.
    if (name.isEmpty()) name = data.optString("from");
    // Null title and body get the default texts.
    show(context, id, name, "video".equals(data.optString("kind")), null, null);
  }
}

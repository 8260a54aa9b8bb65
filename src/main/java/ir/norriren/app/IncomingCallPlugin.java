/*
 * Connects the web page to native incoming-call handling. The page calls show, clear and the
 * settings openers. Answers arriving in activity intents go through the static takeAnswer, which
 * stores one answer in a static slot and also sends it as an "answer" event to a loaded plugin.
 * The page's takeAnswer empties that slot once, so an answer that arrived before the page loaded
 * still reaches it. Each open*Settings method tries a specific screen and falls back to the app
 * details page.
 */
package ir.norriren.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IncomingCall")
public class IncomingCallPlugin extends Plugin {

  /** Extras the call activity is started with. */
  static final String EXTRA_ANSWER = "answerCall";
  /**
   * Only the value "video" means video; any other value or a missing one is read as audio.
   */
  static final String EXTRA_KIND = "answerKind";
  static final String EXTRA_INCOMING = "incomingCall";

  /** Current plugin instance; null until loaded. */
  private static volatile IncomingCallPlugin instance;

  /** One answer kept until the page asks for it. */
  private static JSObject pendingAnswer;

  @Override
  public void load() {
    // Static handle used by takeAnswer, which is called from activity code that holds no plugin
    // reference.
    instance = this;
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared only by the same object, so a destroy arriving after a newer instance loaded does
    // not drop that newer handle.
    if (instance == this) {
      instance = null;
    }
  }

  /**
   * Takes an answer from the intent, keeps it for the page and tells a loaded
   * plugin about it.
   */
  static void takeAnswer(Context context, Intent intent) {
    String id = intent == null ? null : intent.getStringExtra(EXTRA_ANSWER);
    if (id == null || id.isEmpty()) return;
    // Removing the extra keeps a re-read of the same intent from reporting the answer twice.
    intent.removeExtra(EXTRA_ANSWER);
    // Stops the ring and removes the call's notification.
    IncomingCalls.clear(context, id);
    // Read once into a local, so a destroy between the null check and the notify cannot null it
    // mid-use.
    IncomingCallPlugin plugin = instance;
    JSObject data = new JSObject();
    data.put("id", id);
    data.put("kind", "video".equals(intent.getStringExtra(EXTRA_KIND)) ? "video" : "audio");
    // Same lock as the page method takeAnswer; a newer answer overwrites an unread older one.
    synchronized (IncomingCallPlugin.class) {
      pendingAnswer = data;
    }
    // The retain flag lets Capacitor hold the event for a listener that is added later.
    if (plugin != null) plugin.notifyListeners("answer", data, true);
  }

  @PluginMethod
  public void show(PluginCall call) {
    IncomingCalls.show(
        getContext(),
        call.getString("id", ""),
        call.getString("name", ""),
        Boolean.TRUE.equals(call.getBoolean("video", false)),
        call.getString("title", ""),
        call.getString("body", ""));
    JSObject result = new JSObject();
    result.put("native", true);
    // Always resolves with native true once the notification path has run.
    call.resolve(result);
  }

  @PluginMethod
  public void clear(PluginCall call) {
    IncomingCalls.clear(getContext(), call.getString("id", ""));
    call.resolve();
  }

  /** Returns a kept answer once, e.g. one that arrived while the page was off. */
  @PluginMethod
  public void takeAnswer(PluginCall call) {
    JSObject kept;
    synchronized (IncomingCallPlugin.class) {
      kept = pendingAnswer;
      pendingAnswer = null;
    }
    // Resolves with an empty object when nothing is kept, and with a second call right after a
    // hit.
    call.resolve(kept == null ? new JSObject() : kept);
  }

  @PluginMethod
  public void getSettings(PluginCall call) {
    JSObject result = new JSObject();
    result.put("ringWhenClosed", RingService.wanted(getContext()));
    result.put("fullScreen", IncomingCalls.canUseFullScreen(getContext()));
    result.put("overApps", IncomingCalls.canOpenOverApps(getContext()));
    result.put("callNotifications", IncomingCalls.notificationsAllowed(getContext()));
    result.put("batteryUnrestricted",
        getContext().getSystemService(PowerManager.class)
            .isIgnoringBatteryOptimizations(getContext().getPackageName()));
    call.resolve(result);
  }

  @PluginMethod
  public void setRingWhenClosed(PluginCall call) {
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
    RingService.setWanted(getContext(), on);
    // Resolves the same call with the refreshed settings, so the page sees the new state.
    getSettings(call);
  }

  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    String uri = "package:" + getContext().getPackageName();
    // Falls back to the app details page when this screen cannot be started.
    if (open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse(uri)))) {
      call.resolve();
    } else {
      openAppSettings(call);
    }
  }

  @PluginMethod
  public void openFullScreenSettings(PluginCall call) {
    // This settings action exists only from API 34.
    if (Build.VERSION.SDK_INT >= 34) {
      Intent intent = new Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + getContext().getPackageName()));
      if (open(intent)) {
        call.resolve();
        return;
      }
    }
    openAppSettings(call);
  }

  @PluginMethod
  public void openOverAppsSettings(PluginCall call) {
    if (open(IncomingCalls.overAppsSettings(getContext()))) {
      call.resolve();
      return;
    }
    openAppSettings(call);
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    if (open(IncomingCalls.notificationSettings(getContext()))) {
      call.resolve();
      return;
    }
    openAppSettings(call);
  }

  @PluginMethod
  public void openReadySettings(PluginCall call) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT >= 26
        && open(IncomingCalls.channelOrApp(getContext(), RingService.CHANNEL))) {
      call.resolve();
      return;
    }
    openAppSettings(call);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName()));
    open(intent);
    // Resolves even when the page could not be opened.
    call.resolve();
  }

  private boolean open(Intent intent) {
    try {
      // Returns false instead of throwing, which lets callers fall back.
      getActivity().startActivity(intent);
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }
}

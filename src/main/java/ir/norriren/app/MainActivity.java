package ir.norriren.app;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

  /** Whether the page has been drawn; the splash screen stays until then. */
  private volatile boolean pageShown;
  /**
   * Written on the main thread and read by IncomingCalls.show, which may run elsewhere.
   */
  static volatile boolean inFront;
  private OnBackPressedCallback backInSite;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate.
    SplashScreen splash = SplashScreen.installSplashScreen(this);
    splash.setKeepOnScreenCondition(() -> !pageShown);

    // A dead or slow server should not keep the launch screen up forever.
    new Handler(Looper.getMainLooper()).postDelayed(() -> pageShown = true, 4000);

    // Capacitor plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(AudioRoutePlugin.class);
    registerPlugin(IncomingCallPlugin.class);
    registerPlugin(GoogleSignInPlugin.class);
    registerPlugin(NativeUiPlugin.class);
    registerPlugin(RecorderPlugin.class);
    // Registered only when the manifest declares the service it needs.
    if (declares(ScreenShareService.class)) {
      registerPlugin(ScreenSharePlugin.class);
    }
    super.onCreate(savedInstanceState);
    // After super.onCreate so the window exists. A launch from a call notification shows over the
    // lock screen.
    showOverLockScreen(getIntent());
    // Remembers the server address for code that runs without the page.
    if (getBridge() != null) Server.remember(this, getBridge().getServerUrl());
    // Picks up a call answered from the notification.
    IncomingCallPlugin.takeAnswer(this, getIntent());

    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      // Asked on every launch until granted.
      ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    askOverAppsOnce();

    // Back goes through the site's history first.
    backInSite = new OnBackPressedCallback(Build.VERSION.SDK_INT < 33) {
      @Override
      public void handleOnBackPressed() {
        WebView web = getBridge() != null ? getBridge().getWebView() : null;
        if (web != null && web.canGoBack()) {
          web.goBack();
        } else {
          // Back at the site's root: send the task to the back instead of finishing.
          moveTaskToBack(true);
        }
      }
    };
    getOnBackPressedDispatcher().addCallback(this, backInSite);

    if (getBridge() != null) {
      // Predictive back gestures from Android 13.
      boolean gesturesDrivePage = Build.VERSION.SDK_INT >= 33;

      // With predictive back, take back presses only while the site can go back.
      getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
          super.doUpdateVisitedHistory(view, url, isReload);
          // Disabled at the site's root so the system can run its own back gesture.
          if (gesturesDrivePage) backInSite.setEnabled(view.canGoBack());
        }
      });

      getBridge().addWebViewListener(new WebViewListener() {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
          pageShown = true;
        }

        @Override
        public void onReceivedError(WebView view) {
          // A load error also ends the splash, so a failed page is not hidden behind it.
          pageShown = true;
        }
      });
    }
  }

  private boolean declares(Class<?> service) {
    try {
      getPackageManager().getServiceInfo(new ComponentName(this, service), 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      // Thrown when the manifest does not declare the service.
      return false;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Lock-screen state is set first, then a notification answer is picked up, then links are
    // handled.
    super.onNewIntent(intent);
    showOverLockScreen(intent);
    IncomingCallPlugin.takeAnswer(this, intent);
    finishGoogleSignIn(intent);
    openShortcut(intent);
  }

  /** Opens a link on the server's host within the app. */
  private void openShortcut(Intent intent) {
    Uri target = intent != null ? intent.getData() : null;
    WebView web = getBridge() != null ? getBridge().getWebView() : null;
    String base = getBridge() != null ? getBridge().getServerUrl() : null;
    if (target == null || web == null || base == null) return;
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;

    Uri server = Uri.parse(base);
    // Only https links on exactly the server's host open here. A subdomain does not match.
    if (!"https".equals(target.getScheme())) return;
    if (target.getHost() == null || !target.getHost().equals(server.getHost())) return;

    // Loaded on the web view's own thread.
    web.post(() -> web.loadUrl(target.toString()));
  }

  /** Asks once for permission to show calls over other apps. */
  private void askOverAppsOnce() {
    if (IncomingCalls.canOpenOverApps(this)) return;
    SharedPreferences prefs = Server.prefs(this);
    if (prefs.getBoolean("askedOverApps", false)) return;
    // Marked before the dialog shows, so it appears at most once even if dismissed.
    prefs.edit().putBoolean("askedOverApps", true).apply();
    new AlertDialog.Builder(this)
        .setTitle(R.string.lock_screen_title)
        .setMessage(R.string.lock_screen_text)
        .setPositiveButton(R.string.lock_screen_allow, (dialog, which) -> {
          try {
            startActivity(IncomingCalls.overAppsSettings(this));
          } catch (RuntimeException e) {
            // No settings screen to open.
          }
        })
        .setNegativeButton(R.string.lock_screen_later, null)
        .show();
  }

  @Override
  public void onResume() {
    super.onResume();
    // True only between onResume and onPause. IncomingCalls.show then skips the notification.
    inFront = true;
    RingService.startIfWanted(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    inFront = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Once hidden, stop showing over the lock screen.
    showOverLockScreen(null);
  }

  /** Refreshes the picture-in-picture parameters, e.g. after mute changed. */
  void updatePictureInPicture() {
    // Picture-in-picture needs Android 8.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      setPictureInPictureParams(pipParams());
    } catch (IllegalStateException | IllegalArgumentException e) {
      // Parameters not accepted now.
    }
  }

  /**
   * Home during a video call puts it in a small window.
   *
   * <p>From Android 12 auto-enter, set in pipParams(), does this instead.
   */
  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // From Android 12 auto-enter in pipParams handles Home.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
    // Only during a video call.
    if (!CallService.info.video || !AudioRoutePlugin.inCall) return;
    try {
      enterPictureInPictureMode(pipParams());
    } catch (IllegalStateException | IllegalArgumentException e) {
      // Not allowed here. The call keeps going.
    }
  }

  @Override
  public void onPictureInPictureModeChanged(
      boolean inPip, Configuration config) {
    super.onPictureInPictureModeChanged(inPip, config);
    // Lets the page change its layout for the small window.
    AudioRoutePlugin.emit("pip", inPip ? "on" : "off");
  }

  /** A 3:4 window with mute and hang-up buttons. */
  private PictureInPictureParams pipParams() {
    PictureInPictureParams.Builder b =
        new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(3, 4));

    List<RemoteAction> actions = new ArrayList<>();
    // The label shows what a tap does, which is the opposite of the state.
    boolean muted = CallService.info.muted;
    actions.add(pipAction(
        muted ? R.drawable.ic_call_mic : R.drawable.ic_call_mic_off,
        getString(muted ? R.string.call_unmute : R.string.call_mute),
        muted ? "unmute" : "mute"));
    actions.add(pipAction(
        R.drawable.ic_call_end,
        getString(R.string.call_hang_up),
        "hangup"));
    b.setActions(actions);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Auto-enter follows the call state when built. updatePictureInPicture must run again after
      // that state changes.
      b.setAutoEnterEnabled(AudioRoutePlugin.inCall && CallService.info.video);
      b.setSeamlessResizeEnabled(false);
    }
    return b.build();
  }

  private RemoteAction pipAction(int icon, String label, String action) {
    PendingIntent intent = CallActionReceiver.intent(this, action, null);
    return new RemoteAction(
        Icon.createWithResource(this, icon),
        label,
        label,
        intent);
  }

  private void showOverLockScreen(Intent intent) {
    // A null intent or one without the extra clears the lock-screen state.
    boolean incoming = intent != null
        && intent.getBooleanExtra(IncomingCallPlugin.EXTRA_INCOMING, false);
    // These calls exist from Android 8.1. Older versions use window flags.
    if (Build.VERSION.SDK_INT >= 27) {
      // Only while an incoming call is shown.
      setShowWhenLocked(incoming);
      setTurnScreenOn(incoming);
    } else if (incoming) {
      getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else {
      getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  /** Hands the Google sign-in code from the app link to the server page. */
  private void finishGoogleSignIn(Intent intent) {
    Uri uri = intent != null ? intent.getData() : null;
    // Only links with the scheme "ir.norriren.app" and the host "google-signin" are handled.
    if (uri == null || !"ir.norriren.app".equals(uri.getScheme())) return;
    if (!"google-signin".equals(uri.getHost())) return;

    String code = uri.getQueryParameter("code");
    String state = uri.getQueryParameter("state");
    WebView web = getBridge() != null ? getBridge().getWebView() : null;
    String base = getBridge() != null ? getBridge().getServerUrl() : null;
    if (code == null || state == null || web == null || base == null) return;

    Uri dest = Uri.parse(base).buildUpon()
        .path("/api/auth/google/app").clearQuery()
        .appendQueryParameter("code", code)
        .appendQueryParameter("state", state)
        .build();
    web.post(() -> web.loadUrl(dest.toString()));
  }
}

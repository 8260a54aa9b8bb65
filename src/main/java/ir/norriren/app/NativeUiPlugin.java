package ir.norriren.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Things the web UI cannot do itself inside the app: haptic taps, the system share sheet, and the
// app's own name and version.
@CapacitorPlugin(name = "NativeUi")
public class NativeUiPlugin extends Plugin {
    @PluginMethod
    public void haptic(PluginCall call) {
        // A missing or unknown kind falls back to a clock tick.
        String kind = call.getString("kind", "tick");
        int effect;
        switch (kind) {
            case "reject":
                // REJECT and CONFIRM exist only from API 30, so older phones get the nearest older
                // effect.
                effect = Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
                break;
            case "confirm":
                effect = Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.CONTEXT_CLICK;
                break;
            case "press":
                effect = HapticFeedbackConstants.LONG_PRESS;
                break;
            default:
                effect = HapticFeedbackConstants.CLOCK_TICK;
                break;
        }
        // The system decides whether taps vibrate at all: with touch feedback off in settings this
        // effect is a no-op. Post it to the view so it runs on the view's thread.
        WebView web = getBridge().getWebView();
        web.post(() -> web.performHapticFeedback(effect));
        call.resolve();
    }

    @PluginMethod
    public void share(PluginCall call) {
        String url = call.getString("url", "");
        String title = call.getString("title", "");
        // Text defaults to the url, so a call with only a url still shares the link. The title may
        // stay empty.
        String text = call.getString("text", url);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_TITLE, title);
        try {
            // The title also heads the chooser, so an empty title gives a chooser without a
            // heading.
            getActivity().startActivity(Intent.createChooser(share, title));
            call.resolve();
        } catch (Exception e) {
            // Any exception from starting the chooser rejects the call instead of reaching the
            // page as a crash.
            call.reject("No app to share with");
        }
    }

    // The installed app's own version name and build code.
    @PluginMethod
    public void version(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            result.put("name", info.versionName);
            // getLongVersionCode exists from API 28. Older phones report the int versionCode.
            result.put("code", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("No version");
        }
    }
}

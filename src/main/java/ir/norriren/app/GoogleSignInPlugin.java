/*
 * Checks the URL the page supplies, then starts a browsable VIEW intent for it. The call resolves
 * once the activity is launched and is rejected when the scheme or host check fails or no app can
 * handle the intent.
 */
package ir.norriren.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens a Google sign-in address in the system browser instead of the WebView.
 */
@CapacitorPlugin(name = "GoogleSignIn")
public class GoogleSignInPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        // Only https addresses on accounts.google.com are accepted.
        Uri uri = Uri.parse(call.getString("url", ""));
        if (!"https".equals(uri.getScheme()) || !"accounts.google.com".equals(uri.getHost())) {
            call.reject("Not a Google sign-in address");
            return;
        }
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
            // browser context.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            call.resolve();
        } catch (ActivityNotFoundException noBrowser) {
            call.reject("No browser");
        }
    }
}

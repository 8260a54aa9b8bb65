package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheServerWithThePlugins() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = activity.getBridge().getServerUrl();
        assertEquals("http://localhost:8787", url);
        assertEquals(url, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String name : new String[] {"AudioRoute", "IncomingCall", "GoogleSignIn", "NativeUi", "Recorder", "ScreenShare"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        assertEquals(url + "/api/x", Server.open(activity, "/api/x").getURL().toString());
    }

    @Test
    public void permissionsAreAskedAndBackWalksTheSitesHistory() throws Exception {
        Page page = new Page();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        new Page();
        assertEquals("The over-apps dialog shows once", 1, ShadowDialog.getShownDialogs().size());

        WebView web = page.activity.getBridge().getWebView();
        for (boolean canGoBack : new boolean[] {true, false}) {
            shadowOf(web).setCanGoBack(canGoBack);
            page.activity.getBridge().getWebViewClient().doUpdateVisitedHistory(web, "http://localhost:8787/c", false);
            page.activity.getOnBackPressedDispatcher().onBackPressed();
        }
        // At the site's root, back is left to Android, which moves the task back.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}

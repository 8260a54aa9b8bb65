package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInOpensGoogleInTheBrowserAndItsReturnLinkLoadsTheServer() throws Exception {
        Page page = new Page();
        shadowOf(app).clearNextStartedActivities();
        String google = "https://accounts.google.com/o/oauth2/v2/auth?client_id=norriren";
        assertTrue(page.call("GoogleSignIn", "open", "{\"url\":\"" + google + "\"}").getBoolean("success"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(google), browser.getData());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The browser comes back through the manifest's filter for the return link.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("ir.norriren.app://google-signin?code=c%201&state=s2"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        page.controller.newIntent(back);
        Page.idle();
        assertEquals("http://localhost:8787/api/auth/google/app?code=c%201&state=s2",
                shadowOf(page.activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void onlyHttpsAddressesOnAccountsGoogleComOpen() throws Exception {
        Page page = new Page();
        shadowOf(app).clearNextStartedActivities();
        for (String options : new String[] {"{\"url\":\"http://accounts.google.com/o\"}",
                "{\"url\":\"https://accounts.google.com.example.com/o\"}",
                "{\"url\":\"https://mail.accounts.google.com/o\"}", "{}"}) {
            assertFalse(options, page.call("GoogleSignIn", "open", options).getBoolean("success"));
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

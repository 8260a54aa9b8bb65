package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}

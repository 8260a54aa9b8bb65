/*
 * Drives the NativeUi plugin through the page's bridge and checks its three effects in one run:
 * haptic feedback on the web view, a share chooser wrapping a send intent, and the version the
 * plugin reports.
 */
package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.HapticFeedbackConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeUiTest {
    @Test
    public void hapticShareAndVersion() throws Exception {
        Page page = new Page();
        page.call("NativeUi", "haptic", "{\"kind\":\"confirm\"}");
        // Runs main-looper work still queued after the answer so the feedback is recorded before
        // it is read.
        Page.idle();
        assertEquals(HapticFeedbackConstants.CONFIRM,
                shadowOf(page.activity.getBridge().getWebView()).lastHapticFeedbackPerformed());

        // Forgets activities started earlier so the next one read is the chooser from this share
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        page.call("NativeUi", "share", "{\"url\":\"https://localhost/c/1\",\"title\":\"Join my call\"}");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join my call", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real share intent; the title is set on both, the link only on the
        // inner one.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://localhost/c/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Join my call", share.getStringExtra(Intent.EXTRA_TITLE));

        JSONObject version = page.call("NativeUi", "version", "{}").getJSONObject("data");
        assertEquals("1.0", version.getString("name"));
        assertEquals(1, version.getInt("code"));
    }
}

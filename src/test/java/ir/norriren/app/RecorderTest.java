/*
 * Checks the Recorder plugin's file flow: start creates a pending MediaStore video under
 * Movies/NorriRen, each append writes a base64 chunk into it, finish clears the pending flag and
 * reports where the file went, and open launches a viewer for that file. The shadow content
 * resolver records inserts, updates and writes, so the test reads them back. A second test shows
 * append is refused both before start and after finish.
 */
package ir.norriren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    @Test
    public void chunksLandInOrderInMoviesAndTheRecordingOpens() throws Exception {
        Page page = new Page();
        ShadowContentResolver media = shadowOf(page.activity.getContentResolver());
        // The recording is expected at id 1 of the primary volume's video collection; its output
        // stream is registered before start so every appended byte is captured.
        Uri file = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        media.registerOutputStream(file, bytes);

        page.call("Recorder", "start", "{\"name\":\"call.webm\",\"mime\":\"video/webm\"}");
        for (String chunk : new String[] {"AAEC", "AwQ=", "BQ=="}) {
            page.call("Recorder", "append", "{\"data\":\"" + chunk + "\"}");
        }
        // finish answers with the relative path the file was written under.
        assertEquals("Movies/NorriRen", page.call("Recorder", "finish", "{}").getJSONObject("data").getString("where"));

        // The chunks' bytes must be joined in call order, so order of the appends decides this
        // array.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, bytes.toByteArray());
        ContentValues created = media.getInsertStatements().get(0).getContentValues();
        assertEquals("call.webm", created.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Movies/NorriRen", created.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        List<ShadowContentResolver.UpdateStatement> updates = media.getUpdateStatements();
        // Only the last update is checked: it must set IS_PENDING to 0, which publishes the file.
        assertEquals(0, (int) updates.get(updates.size() - 1).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        page.call("Recorder", "open", "{}");
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(file, player.getData());
        assertEquals("video/webm", player.getType());
    }

    @Test
    public void appendOutsideARecordingIsRejected() throws Exception {
        Page page = new Page();
        // No recording has started yet, so the call fails.
        assertFalse(page.call("Recorder", "append", "{\"data\":\"AAEC\"}").getBoolean("success"));
        page.call("Recorder", "start", "{}");
        page.call("Recorder", "finish", "{}");
        // After finish the recording is closed, and append fails with this message.
        assertEquals("Not recording", page.call("Recorder", "append", "{\"data\":\"AAEC\"}").getJSONObject("error").getString("message"));
    }
}

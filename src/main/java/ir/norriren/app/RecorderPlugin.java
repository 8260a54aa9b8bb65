package ir.norriren.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// Writes a recording to the phone's Movies folder as it arrives, so it is on disk whatever happens to
// the call afterwards.
//
// Since Android 10 the file goes through MediaStore, which creates it and keeps it pending until we say
// the recording is finished. On Android 9 and lower it is an ordinary file in the app's own folder.
@CapacitorPlugin(name = "Recorder")
public class RecorderPlugin extends Plugin {
    private static final String FOLDER = "NorriRen"; // shown as Movies/NorriRen in the gallery

    private OutputStream out;
    private Uri uri;      // the file on disk, whichever way it was created
    private String mime = "video/mp4";
    private String where = ""; // where it is, in words the user can find, e.g. "Movies/NorriRen"

    @PluginMethod
    public void start(PluginCall call) {
        // Starting again first finishes the previous file, including clearing its pending flag, so
        // it is not left open.
        close(); // ends any recording still running
        String name = call.getString("name", "NorriRen.mp4");
        // Kept for open(), which hands this type to the player.
        mime = call.getString("mime", "video/mp4");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + FOLDER);
                // Pending until the file is whole, so nothing else picks it up half written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                ContentResolver resolver = getContext().getContentResolver();
                uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // A null uri means no row was created. Throwing sends this into the catch below,
                // so the call is rejected.
                if (uri == null) throw new IllegalStateException("no uri");
                OutputStream stream = resolver.openOutputStream(uri, "w");
                if (stream == null) throw new IllegalStateException("no stream");
                // A 256 KiB (262144 byte) buffer lets the many small chunks from append reach
                // storage in larger writes.
                out = new BufferedOutputStream(stream, 256 * 1024);
                where = Environment.DIRECTORY_MOVIES + "/" + FOLDER;
            } else {
                File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                boolean shared = dir != null;
                // getExternalFilesDir returns null when shared storage is unavailable, so the
                // app's internal folder is used instead.
                if (dir == null) dir = new File(getContext().getFilesDir(), "recordings");
                if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("no folder");
                File file = new File(dir, name);
                out = new BufferedOutputStream(new FileOutputStream(file), 256 * 1024);
                // A file_paths.xml entry turns this into a shareable content:// address.
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                where = shared ? "Android/data/" + getContext().getPackageName() + "/files/" + Environment.DIRECTORY_MOVIES : dir.getPath();
            }
            call.resolve();
        } catch (Exception e) {
            // If the failure came after the stream opened, for example in the FileProvider lookup,
            // this closes it.
            close();
            call.reject("Cannot create the recording file", e);
        }
    }

    @PluginMethod
    public void append(PluginCall call) {
        String data = call.getString("data");
        // An append before start or after finish is rejected rather than written anywhere.
        if (out == null || data == null) {
            call.reject("Not recording");
            return;
        }
        try {
            // Chunks are appended in call order. A chunk that is not valid base64 throws and is
            // rejected, and the bytes already written stay.
            out.write(Base64.decode(data, Base64.DEFAULT));
            call.resolve();
        } catch (Exception e) {
            call.reject("Cannot write the recording", e);
        }
    }

    @PluginMethod
    public void finish(PluginCall call) {
        // This has to be read before close(), which sets out to null.
        boolean wasRecording = out != null;
        boolean written = close();
        if (!wasRecording) {
            call.reject("Not recording");
            return;
        }
        if (!written) {
            call.reject("Cannot write the recording");
            return;
        }
        JSObject result = new JSObject();
        result.put("where", where);
        call.resolve(result);
    }

    // Plays the finished recording in some app that can.
    @PluginMethod
    public void open(PluginCall call) {
        // uri outlives finish(), so a finished recording can still be opened.
        if (uri == null) {
            call.reject("No recording");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("No app to play it");
        }
    }

    // Returns false when the last buffered bytes could not be written.
    private boolean close() {
        if (out == null) return true;
        boolean written = true;
        try {
            out.close();
        } catch (Exception e) {
            // The storage went away or is full, so the end of the recording is lost.
            written = false;
        }
        out = null;
        // Clearing IS_PENDING is what makes the file visible to the gallery and other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(uri, values, null, null);
            } catch (Exception ignored) {
                // The file is written either way, it is only hidden from the gallery until this works.
            }
        }
        return written;
    }

    @Override
    protected void handleOnDestroy() {
        // If the plugin goes away mid-recording, the file is still closed and released from
        // pending.
        close();
    }
}

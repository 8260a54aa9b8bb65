package ir.norriren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The server the page comes from, for code that runs without the page: its address, the app's
 * preferences, and requests that carry the page's session.
 */
final class Server {
    private static final String PREFS = "norriren";
    private static final String KEY_URL = "serverUrl";

    private Server() {}

    /** Keeps the address that the bridge loaded. */
    static void remember(Context context, String url) {
        prefs(context).edit().putString(KEY_URL, url).apply();
    }

    /** The app's own settings. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The web view's cookies for the server, as a Cookie header; null when there are none. */
    static String cookies(Context context) {
        String url = url(context);
        return url == null ? null : CookieManager.getInstance().getCookie(url);
    }

    /** A request to the server's path, with the page's cookies. */
    static HttpURLConnection open(Context context, String path) throws IOException {
        String url = url(context);
        if (url == null) throw new IOException("No server address yet");
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + path).openConnection();
        String cookies = cookies(context);
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        return connection;
    }

    /** Posts JSON to the server's path on a thread of its own; the answer is not read. */
    static void post(Context context, String path, String json) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                HttpURLConnection connection = open(app, path);
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    connection.getResponseCode();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ignored) {
                // No network or no server: the call rings out on the server's side.
            }
        }, "NorriRen-post").start();
    }

    private static String url(Context context) {
        return prefs(context).getString(KEY_URL, null);
    }
}

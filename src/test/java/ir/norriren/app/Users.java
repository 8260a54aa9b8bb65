package ir.norriren.app;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.CallServer;

/** What the users' pages do on the call server: sign in, and place a call. */
final class Users {
    private Users() {}

    /** Signs a user in; returns the session cookie. */
    static String signIn(CallServer server, String user) throws IOException {
        HttpURLConnection connection = post(server.url() + "/api/sign-in", null, "{\"user\":\"" + user + "\"}");
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** Signs the app's own user in through its web view, as the page does. */
    static void signInTheApp(CallServer server, String user) throws IOException {
        CookieManager.getInstance().setCookie(server.url(), signIn(server, user));
    }

    /** Places a call from a signed-in user; returns its id. */
    static String call(CallServer server, String cookie, String to, String fromName, String kind) throws IOException {
        HttpURLConnection connection = post(server.url() + "/api/calls", cookie,
                "{\"to\":\"" + to + "\",\"from\":\"u-" + fromName + "\",\"fromName\":\"" + fromName + "\",\"kind\":\"" + kind + "\"}");
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(body);
        if (!id.find()) throw new IOException("No id in " + body);
        return id.group(1);
    }

    /** Declines a call, as the callee's other device does. */
    static int decline(CallServer server, String cookie, String id) throws IOException {
        return post(server.url() + "/api/calls/" + id, cookie, "{\"action\":\"decline\"}").getResponseCode();
    }

    private static HttpURLConnection post(String url, String cookie, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }
}

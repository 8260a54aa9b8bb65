package ir.norriren.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AndroidHost;

/** The page's side of the bridge: MainActivity launched, plugin calls posted as the page posts them. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int nextCallback;

    Page(Intent launch) {
        AndroidHost.reset();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    Page() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Posts a plugin call, as the page does; returns its callback id. */
    String post(String plugin, String method, String options) throws JSONException {
        String callbackId = "cb" + (++nextCallback);
        JSONObject message = new JSONObject()
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .put("callbackId", callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
    JSONObject call(String plugin, String method, String options) throws JSONException {
        String callbackId = post(plugin, method, options);
        waitFor(() -> !answers(callbackId).isEmpty());
        return answer(callbackId);
    }

    /** The first answer to a callback id. */
    JSONObject answer(String callbackId) {
        return answers(callbackId).get(0);
    }

    /** Adds a listener for a plugin's event; its events come as answers to the id returned. */
    String listen(String plugin, String event) throws JSONException {
        String callbackId = post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        // addListener has no answer; one to a call after it shows that the plugin took it.
        call(plugin, "checkPermissions", "{}");
        return callbackId;
    }

    /** The data of every answer to a callback id so far. */
    List<JSONObject> events(String callbackId) {
        idle();
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject answer : answers(callbackId)) data.add(answer.optJSONObject("data"));
        return data;
    }

    private static List<JSONObject> answers(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : AndroidHost.Browser.scripts) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) found.add(answer);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the clock until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package ir.norriren.app;

import android.app.Activity;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

// Screen sharing from the app, through MediaProjection and a foreground service that captures the
// screen and hands the frames to the page.
@CapacitorPlugin(name = "ScreenShare")
public class ScreenSharePlugin extends Plugin implements ScreenShareService.Listener {

    // The start call waiting for the service to report back; one at a time.
    private volatile PluginCall pending;

    @Override
    public void load() {
        // The listener is a single static, so the last plugin loaded receives the service's
        // reports.
        ScreenShareService.listener = this;
    }

    @Override
    protected void handleOnDestroy() {
        // It is only cleared if it is still this plugin, so a newer plugin's registration
        // survives.
        if (ScreenShareService.listener == this) ScreenShareService.listener = null;
        // Never leave the capture running behind a page that has gone.
        ScreenShareService.stop(getContext());
    }

    @PluginMethod
    public void start(PluginCall call) {
        // When already sharing, this resolves at once with no width or height.
        if (ScreenShareService.isRunning()) {
            call.resolve();
            return;
        }
        ScreenShareService.Options options = new ScreenShareService.Options();
        options.maxSize = call.getInt("maxSize", options.maxSize);
        options.fps = call.getInt("fps", options.fps);
        // Quality is clamped to 20..95, so 100 becomes 95 and 5 becomes 20. maxSize and fps pass
        // unchecked.
        options.quality = Math.max(20, Math.min(95, call.getInt("quality", options.quality)));
        // Set before consent so the service finds them when it starts.
        ScreenShareService.options = options;

        MediaProjectionManager projections = getContext().getSystemService(MediaProjectionManager.class);
        if (projections == null) {
            call.reject("This phone cannot share its screen", "unsupported");
            return;
        }
        startActivityForResult(call, projections.createScreenCaptureIntent(), "onConsent");
    }

    @ActivityCallback
    private void onConsent(PluginCall call, ActivityResult result) {
        // The saved call can be lost, and then there is no one to answer.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            // The user refused, or there is no consent to use.
            call.reject("Cancelled", "cancelled");
            return;
        }
        // Only one start waits at a time. An earlier one is rejected rather than left hanging.
        if (pending != null) pending.reject("Started again", "cancelled");
        pending = call;
        try {
            // The service turns the consent into a projection once it is in the foreground.
            ScreenShareService.start(getContext(), result.getResultCode(), result.getData());
        } catch (RuntimeException e) {
            // Cleared so a later onStarted or onFailed does not answer a call already rejected.
            pending = null;
            call.reject("Android refused to start screen sharing", "failed");
        }
    }

    /**
     * No reply is sent. The page does not wait on this.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void ack(PluginCall call) {
        ScreenShareService.frameShown();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        ScreenShareService.stop(getContext());
        call.resolve();
    }

    // ----- the service's listener ------------------------------------------------

    @Override
    public void onStarted(int width, int height) {
        // Taking and clearing pending makes each start call answered exactly once.
        PluginCall call = pending;
        pending = null;
        if (call == null) return;
        JSObject result = new JSObject();
        result.put("width", width);
        result.put("height", height);
        call.resolve(result);
    }

    @Override
    public void onFailed(String message) {
        PluginCall call = pending;
        pending = null;
        if (call != null) call.reject(message, "failed");
    }

    @Override
    public void onFrame(String buffer, int width, int height) {
        JSObject event = new JSObject();
        event.put("data", buffer);
        event.put("width", width);
        event.put("height", height);
        notifyListeners("frame", event);
    }

    @Override
    public void onRepeat() {
        // The screen has not changed since the last frame.
        notifyListeners("repeat", new JSObject());
    }

    @Override
    public void onStopped() {
        // Rejects a start still waiting, then tells the page.
        onFailed("Stopped");
        // If start already resolved, pending is null, so only the event is sent.
        notifyListeners("stopped", new JSObject());
    }
}

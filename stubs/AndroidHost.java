// Stand-in for the phone's parts that Robolectric, the app's host here, lacks (see README).
package stubs;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the parts of the phone that Robolectric, the app's host here, does not give: a
 * WebView provider with its package and service-worker controller, the page's side of the bridge
 * (the scripts the app sends it), and the screen with its MediaProjection. robolectric.properties
 * installs these shadows for the tests and for Start.
 */
public final class AndroidHost {
    private AndroidHost() {}

    /** The installed WebView package, and what the app sends the page. */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        /** Every script the app ran in the page, in order: the bridge's answers and events. */
        public static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.android.webview";
            info.versionName = "130.0.6723.0";
            return info;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The WebView provider's service-worker controller, which the bridge hands its requests. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController controller = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return controller;
        }
    }

    /** Clears what a run before left: the page's scripts, the picture-in-picture window and the screen. */
    public static void reset() {
        Browser.scripts.clear();
        PictureInPicture.params = null;
        mirrors.clear();
        screen = 0xFFFFFFFF;
    }

    /** The system's picture-in-picture window: it keeps what the activity last gave it. */
    @Implements(Activity.class)
    public static class PictureInPicture extends ShadowActivity {
        public static volatile PictureInPictureParams params;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            PictureInPicture.params = params;
        }
    }

    /** The screen: one colour, mirrored into every virtual display of a projection. */
    private static volatile int screen = 0xFFFFFFFF;
    private static final List<Surface> mirrors = new CopyOnWriteArrayList<>();

    /** Shows a colour on the screen; each mirror gets a new image of it. */
    public static void showOnScreen(int color) {
        screen = color;
        for (Surface surface : mirrors) draw(surface);
    }

    private static void draw(Surface surface) {
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(screen);
        surface.unlockCanvasAndPost(canvas);
    }

    /** The consent screen hands over a projection when the user allowed it. */
    @Implements(MediaProjectionManager.class)
    public static class Projections {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent consent) {
            if (resultCode != Activity.RESULT_OK || consent == null) return null;
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, null),
                    ClassParameter.from(IMediaProjection.class, null),
                    ClassParameter.from(DisplayManager.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private MediaProjection.Callback callback;
        private Handler handler;
        private Surface surface;

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {}

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                int flags, Surface surface, VirtualDisplay.Callback displayCallback, Handler handler) {
            this.surface = surface;
            mirrors.add(surface);
            draw(surface);
            return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ClassParameter.from(android.hardware.display.DisplayManagerGlobal.class, null),
                    ClassParameter.from(android.view.Display.class, null),
                    ClassParameter.from(android.hardware.display.IVirtualDisplayCallback.class, null),
                    ClassParameter.from(Surface.class, surface));
        }

        /** Ends the projection, as the system or the status bar's stop does. */
        @Implementation
        protected void stop() {
            if (surface == null) return;
            mirrors.remove(surface);
            surface = null;
            if (callback != null) handler.post(callback::onStop);
        }
    }
}

// The app's start under Robolectric, its host here, with the call server stand-in (see README).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapConfig;
import com.getcapacitor.PluginHandle;

import ir.norriren.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.TreeSet;

/**
 * The app's start here, where Robolectric is its host: the call server stand-in on the port of
 * server.url, then MainActivity launched as the launcher launches it. Run with
 * {@code mvn test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String url = CapConfig.loadDefault(RuntimeEnvironment.getApplication()).getServerUrl();
        CallServer server = CallServer.start(Uri.parse(url).getPort());
        System.out.println("Call server stand-in on " + server.url());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // The splash screen's four seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Bridge bridge = activity.getBridge();
            Map<String, PluginHandle> plugins = ReflectionHelpers.getField(bridge, "plugins");
            System.out.println("MainActivity is up; the bridge loaded "
                    + shadowOf(bridge.getWebView()).getLastLoadedUrl() + " (server.url " + bridge.getServerUrl() + ")");
            System.out.println("Plugins: " + new TreeSet<>(plugins.keySet()));
        } finally {
            server.stop();
        }
    }
}

package ir.norriren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static String loaded(Page page) {
        Page.idle();
        return shadowOf(page.activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void linksAndShortcutsOnTheServersHostOpenInTheWebView() throws Exception {
        Page page = new Page(view("https://localhost/join?room=7"));
        assertEquals("https://localhost/join?room=7", loaded(page));

        List<String> shortcuts = new ArrayList<>();
        XmlResourceParser xml = page.activity.getResources().getXml(R.xml.shortcuts);
        for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlResourceParser.START_TAG && xml.getName().equals("intent")) {
                assertEquals(Intent.ACTION_VIEW, xml.getAttributeValue(ANDROID, "action"));
                assertEquals(MainActivity.class.getName(), xml.getAttributeValue(ANDROID, "targetClass"));
                shortcuts.add(xml.getAttributeValue(ANDROID, "data"));
            }
        }
        assertEquals(3, shortcuts.size());
        for (String shortcut : shortcuts) {
            page.controller.newIntent(view(shortcut));
            assertEquals(shortcut, loaded(page));
        }
    }

    @Test
    public void otherHostsSubdomainsAndSchemesAreIgnored() {
        Page page = new Page();
        for (String url : new String[] {"https://example.com/join", "https://www.localhost/join", "http://localhost/join"}) {
            page.controller.newIntent(view(url));
            assertEquals("http://localhost:8787", loaded(page));
        }
    }
}

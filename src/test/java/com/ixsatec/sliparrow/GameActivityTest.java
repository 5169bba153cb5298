/*
 * Checks GameActivity's WebView setup and its bridge calls: how pages are served from the app's
 * assets, which navigations leave the WebView, haptics, outside links and the document flows for
 * export and file picking. Each test gets a fresh activity from launch and destroys it in close.
 * The tests call the shadow WebViewClient and WebChromeClient directly with synthetic requests and
 * callbacks, and they answer the activity's started intents with receiveResult.
 */
package com.ixsatec.sliparrow;

import static com.ixsatec.sliparrow.Launcher.bridge;
import static com.ixsatec.sliparrow.Launcher.events;
import static com.ixsatec.sliparrow.Launcher.idle;
import static com.ixsatec.sliparrow.Launcher.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Assets are served under the /assets/ path on the appassets.androidplatform.net host; the
     * other tests vary the host and the path around this URL.
     */
    private static final String START = "https://appassets.androidplatform.net/assets/index.html";

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GameActivity.Bridge bridge;

    @Before public void launch() {
        controller = Launcher.start();
        activity = controller.get();
        bridge = (GameActivity.Bridge) bridge(activity);
        idle();
    }

    @After public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * A main-frame GET with a gesture and no headers, in which only the URL varies.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private WebResourceResponse serve(String url) {
        WebView web = page(activity);
        // Calls shouldInterceptRequest directly, just as the WebView would for a request to this
        // URL.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    @Test public void launchServesTheStartPageFromAssets() throws Exception {
        assertEquals(START, shadowOf(page(activity)).getLastLoadedUrl());
        WebResourceResponse start = serve(START);
        assertTrue(new String(start.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Sliparrow"));
        // The start page comes with a Content-Security-Policy header whose default source is
        // limited to the page's own origin.
        assertTrue(start.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));

        assertEquals("text/javascript", serve("https://appassets.androidplatform.net/assets/probe.js").getMimeType());
        // These cover a missing asset, a path outside /assets/ and a different host, and each gets
        // a 404 with an empty body rather than a null stream.
        for (String missing : new String[] {"https://appassets.androidplatform.net/assets/none.png",
                "https://appassets.androidplatform.net/other/index.html", "https://elsewhere.example/assets/index.html"}) {
            WebResourceResponse response = serve(missing);
            assertEquals(404, response.getStatusCode());
            assertEquals(-1, response.getData().read());
        }
    }

    @Test public void navigationLeavesOnlyForAnchorsOnTheStartPage() {
        WebView web = page(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An anchor on the start page stays in the WebView (false), while an outside site and even
        // another asset are refused (true).
        assertFalse(client.shouldOverrideUrlLoading(web, request(START + "#level2")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://game-site.example/")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/assets/probe.js")));
    }

    @Test public void getStatusReturnsTheLastPublishedStatus() throws Exception {
        List<JSONObject> received = events(activity).received;
        JSONObject last = received.get(received.size() - 1);
        assertEquals("status", last.getString("type"));
        // getStatus returns exactly the text of the last status event, not a freshly built object.
        assertEquals(last.toString(), bridge.getStatus());
    }

    @Test public void hapticFeedbackNeedsWindowFocus() {
        bridge.haptic(true);
        idle();
        // With window focus, haptic(true) performs LONG_PRESS.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(page(activity)).lastHapticFeedbackPerformed());
        controller.windowFocusChanged(false);
        bridge.haptic(false);
        idle();
        // Without focus, haptic(false) performs nothing, so the last feedback stays LONG_PRESS.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(page(activity)).lastHapticFeedbackPerformed());
    }

    @Test public void openUrlOpensOnlyHttpsLinksToTheSite() {
        // The http link and the link to another host start nothing, so only the third call starts
        // an intent.
        bridge.openUrl("http://game-site.example/help");
        bridge.openUrl("https://elsewhere.example/help");
        bridge.openUrl("https://game-site.example/help");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game-site.example/help", opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void exportMeshWritesTheCreatedDocument() throws Exception {
        // This temporary file is the document that the create request is answered with.
        File saved = File.createTempFile("mesh", ".json");
        bridge.exportMesh("{\"v\":[1]}");
        // A second export while the first request is still open starts no second intent.
        bridge.exportMesh("{\"ignored\":true}");
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cancelling ends the first request and writes nothing; the export started after it
        // supplies the text that the OK result saves.
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        bridge.exportMesh("{\"v\":[1,2]}");
        create = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // The saved notice comes in later, so the loop idles and sleeps 10 ms for up to 200 rounds
        // (about 2 s) until it appears.
        for (int i = 0; i < 200 && !events(activity).notices().contains("Mesh JSON saved."); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Collections.singletonList("Mesh JSON saved."), events(activity).notices());
        assertEquals("{\"v\":[1,2]}", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void pickedShapeReachesThePage() {
        WebView web = page(activity);
        List<Uri[]> answers = new ArrayList<>();
        // The second chooser, opened while the first is pending, is answered at once with null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri shape = Uri.parse("content://shapes/arrow.obj");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(shape));
        // An OK result passes the picked Uri to the pending callback as a one-element array.
        assertArrayEquals(new Uri[] {shape}, answers.get(1));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the callback with null.
        assertNull(answers.get(2));
    }
}

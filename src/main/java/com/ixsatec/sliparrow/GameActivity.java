/*
 * Hosts the game as a WebView page served from packaged assets and connects it to native features.
 * The page calls the Bridge, exposed as DriftlineAndroid. Most calls move to the UI thread and
 * hand off to NearbyRooms, PlayStore or AdSession, while LAN room calls run on the bridge thread
 * under the Bridge lock. Native results return through emit, which dispatches a driftline:android
 * event in the page; publishStatus also caches the latest status for getStatus. available() turns
 * false in onDestroy, and guarded callbacks stop touching the page from then on.
 */
package com.ixsatec.sliparrow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameActivity extends Activity {
    private static final String SITE_HOST = "game-site.example";
    private static final String DOMAIN = "appassets.androidplatform.net";
    private static final String START = "https://" + DOMAIN + "/assets/index.html";
    private static final int PICK_SHAPE = 11;
    private static final int SAVE_MESH = 12;

    private WebView game;
    private ValueCallback<Uri[]> documentCallback;
    private NearbyRooms nearby;
    private String exportJson;
    private volatile LanRoom lan;
    private PlayStore store;
    private AdSession ads;
    private boolean alive = true;
    private volatile String status = "{}";

    /**
     * JavascriptInterface methods run on a WebView thread, not the UI thread, which is why most of
     * them post their work with runOnUiThread.
     */
    public final class Bridge {
        @JavascriptInterface public void browseRooms(String token) {
            runOnUiThread(() -> { if (available()) nearby.browse(token); });
        }
        @JavascriptInterface public void resolveRoom(String token, String encodedName) {
            runOnUiThread(() -> { if (available()) nearby.resolve(token, encodedName); });
        }
        @JavascriptInterface public void advertiseRoom(String encodedName, int port) {
            runOnUiThread(() -> { if (available()) nearby.advertise(encodedName, port); });
        }
        /**
         * This is synchronized with roomSend and roomClose on the Bridge, so a send never sees a
         * half-replaced room; any open room is closed first, so at most one exists. Each LAN
         * callback is posted to the UI thread and tagged with the session given to this call.
         */
        @JavascriptInterface public synchronized void roomOpen(String address, String session) {
            roomClose();
            lan = new LanRoom((peer, kind, data) -> runOnUiThread(() -> emit(event("type", "lan",
                "session", session, "peer", peer, "kind", kind, "data", data))));
            lan.open(address);
        }
        @JavascriptInterface public synchronized void roomSend(String peer, String line) {
            if (lan != null) lan.send(peer, line);
        }
        @JavascriptInterface public synchronized void roomClose() {
            if (lan != null) { lan.close(); lan = null; }
        }
        @JavascriptInterface public void haptic(boolean major) {
            runOnUiThread(() -> { if (game.hasWindowFocus()) game.performHapticFeedback(
                major ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.KEYBOARD_TAP); });
        }
        /**
         * Returns the JSON last cached by publishStatus; status is volatile because it is written
         * on the UI thread and read on the bridge thread.
         */
        @JavascriptInterface public String getStatus() { return status; }
        @JavascriptInterface public void reward(String kind, String requestId) {
            runOnUiThread(() -> ads.reward(kind, requestId));
        }
        @JavascriptInterface public void stageComplete() {
            runOnUiThread(() -> ads.stageComplete());
        }
        @JavascriptInterface public void subscribe() {
            runOnUiThread(() -> store.buy());
        }
        @JavascriptInterface public void restore() {
            runOnUiThread(() -> store.restore());
        }
        @JavascriptInterface public void privacy() {
            runOnUiThread(() -> ads.privacy());
        }
        @JavascriptInterface public void openUrl(String rawUrl) {
            runOnUiThread(() -> {
                // Only https links of at most 300 characters whose host is SITE_HOST are opened;
                // an http link to the same host is dropped without a notice.
                if (!available() || rawUrl == null || rawUrl.length() > 300) return;
                Uri uri = Uri.parse(rawUrl);
                if (!"https".equals(uri.getScheme()) || !SITE_HOST.equals(uri.getHost())) return;
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException e) {
                    notice("No browser is available to open this link.");
                }
            });
        }
        @JavascriptInterface public void exportMesh(String json) {
            runOnUiThread(() -> {
                // exportJson doubles as a busy flag: while one save picker is open, further
                // exports are ignored. The text is capped at 8,000,000 characters.
                if (!available() || exportJson != null || json == null ||
                        json.length() > 8_000_000) return;
                exportJson = json;
                Intent out = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "sliparrow-mesh.json");
                try { startActivityForResult(out, SAVE_MESH); }
                catch (ActivityNotFoundException e) {
                    exportJson = null;
                    notice("The system file picker is unavailable.");
                }
            });
        }
        @JavascriptInterface public void manageSubscription() {
            runOnUiThread(() -> {
                // Builds the Play subscriptions page URL with the subscription id and this package
                // as query parameters.
                Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions")
                    .buildUpon()
                    .appendQueryParameter("sku", BuildConfig.SUBSCRIPTION_ID)
                    .appendQueryParameter("package", getPackageName())
                    .build();
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException e) {
                    notice("Open Subscriptions in Google Play to manage your plan.");
                }
            });
        }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        game = new WebView(this);
        game.setBackgroundColor(Color.rgb(9, 25, 36));
        FrameLayout layout = new FrameLayout(this);
        // Pad the content for display cutouts and the on-screen keyboard.
        layout.setBackgroundColor(Color.rgb(9, 25, 36));
        layout.addView(game);
        setContentView(layout);
        // From API 30 the window draws edge to edge. The listener pads the layout by the combined
        // reserved insets and passes them on unconsumed, and requestApplyInsets triggers a first
        // pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            layout.setOnApplyWindowInsetsListener((parent, insets) -> {
                Insets reserved = insets.getInsets(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                parent.setPadding(reserved.left, reserved.top, reserved.right,
                    reserved.bottom);
                return insets;
            });
            layout.requestApplyInsets();
        }
        enterFullscreen();

        WebSettings settings = game.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URL access stay off; the page gets its files through the asset loader
        // below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Remote inspection only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        game.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Cutting the fragment lets in-page anchors on the start page load, so
                // .../assets/index.html#level2 becomes START and is allowed. Every other
                // navigation returns true and is blocked without being opened elsewhere.
                String target = request.getUrl().toString().split("#", 2)[0];
                return !START.equals(target);
            }
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                WebResourceResponse response = loader.shouldInterceptRequest(uri);
                // Anything not served from the packaged assets gets an empty 404.
                if (response == null || response.getData() == null) {
                    return new WebResourceResponse(
                        "text/plain", "UTF-8", 404, "Missing",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                String path = uri.getPath();
                // Script files get text/javascript explicitly, so module scripts are accepted by
                // the WebView.
                if (path != null && (path.endsWith(".mjs") || path.endsWith(".js"))) {
                    response.setMimeType("text/javascript");
                }
                // The start document carries the content security policy.
                if (START.equals(uri.toString())) {
                    String policy = "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; worker-src 'self' blob:; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'";
                    response.setResponseHeaders(Collections.singletonMap("Content-Security-Policy", policy));
                }
                return response;
            }
            @Override public void onPageFinished(WebView view, String url) { publishStatus(); }
        });
        game.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view,
                    ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A pending chooser callback is answered with null before it is replaced, so the
                // page's earlier request ends as cancelled; returning true tells the WebView this
                // client handles the chooser.
                if (documentCallback != null) documentCallback.onReceiveValue(null);
                documentCallback = callback;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                try { startActivityForResult(pick, PICK_SHAPE); }
                catch (ActivityNotFoundException e) {
                    callback.onReceiveValue(null);
                    documentCallback = null;
                }
                return true;
            }
        });

        // store and ads are created before the first publishStatus, which returns early while
        // either is null. The bridge is added before loadUrl, so the page finds it on its first
        // load.
        store = new PlayStore(this);
        ads = new AdSession(this);
        nearby = new NearbyRooms((NsdManager) getSystemService(NSD_SERVICE), (token, kind, name, address) ->
            emit(event("type", "nearby", "token", token, "kind", kind, "name", name, "address", address)));
        game.addJavascriptInterface(new Bridge(), "DriftlineAndroid");
        game.loadUrl(START);
        publishStatus();
        store.connect();
        ads.consent();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_SHAPE && documentCallback != null) {
            // A cancelled or empty pick passes null, which the WebView treats as no file chosen.
            Uri[] picked = result == RESULT_OK && data != null && data.getData() != null ?
                new Uri[] { data.getData() } : null;
            documentCallback.onReceiveValue(picked);
            documentCallback = null;
        } else if (request == SAVE_MESH && exportJson != null) {
            // exportJson is cleared before the result check, so a cancelled save frees the slot
            // for the next export.
            String json = exportJson; exportJson = null;
            if (result != RESULT_OK || data == null || data.getData() == null) return;
            Uri destination = data.getData();
            // Writing runs on its own thread; mode wt truncates any existing file, and the notice
            // is posted back to the UI thread.
            new Thread(() -> {
                try (OutputStream out = getContentResolver().openOutputStream(destination, "wt")) {
                    if (out == null) throw new IOException("Unavailable destination");
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                    runOnUiThread(() -> notice("Mesh JSON saved."));
                } catch (IOException | SecurityException e) {
                    runOnUiThread(() -> notice("The mesh could not be saved to this location."));
                }
            }, "save-mesh").start();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        enterFullscreen();
        if (game != null) game.onResume();
        if (store != null) store.resume();
        // Refreshes ads that may have aged past their limit while the activity was in the
        // background.
        if (ads != null) ads.preload();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive mode is reapplied whenever focus returns, because the bars can reappear on a
        // swipe or while another window holds focus.
        if (focused) enterFullscreen();
    }

    private void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Bars stay hidden and reappear only transiently after a swipe from the edge.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override protected void onPause() {
        // Tells the page the app is leaving the foreground while a LAN room is open.
        if (lan != null) emit(event("type", "roomAway"));
        if (game != null) game.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set first, so every later emit and every callback guarded by available() stops touching
        // the page being torn down.
        alive = false;
        if (nearby != null) nearby.close();
        if (lan != null) lan.close();
        // An unanswered chooser callback is released with null.
        if (documentCallback != null) documentCallback.onReceiveValue(null);
        if (store != null) store.close();
        if (ads != null) ads.close();
        game.removeJavascriptInterface("DriftlineAndroid");
        game.destroy(); super.onDestroy();
    }

    boolean available() { return alive && !isFinishing(); }
    boolean adFree() { return store != null && store.adFree; }
    boolean entitlementChecked() { return store != null && store.entitlementChecked; }
    void entitlementChanged() { if (ads != null) ads.preload(); publishStatus(); }

    /**
     * Arguments alternate String keys and values; event("type", "notice", "message", "Hi") gives
     * {"type":"notice","message":"Hi"}. A JSONException is rethrown as an unchecked
     * IllegalArgumentException.
     */
    static JSONObject event(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return object;
    }

    void emit(JSONObject detail) {
        if (!available()) return;
        // The JSON is quoted into a JavaScript string literal and parsed back in the page, so
        // {"a":1} reaches the script as JSON.parse("{\"a\":1}").
        String json = JSONObject.quote(detail.toString());
        game.evaluateJavascript("window.dispatchEvent(new CustomEvent('driftline:android',{detail:JSON.parse(" + json + ")}))", null);
    }

    void notice(String message) { emit(event("type", "notice", "message", message)); }

    void publishStatus() {
        if (!available() || ads == null || store == null) return;
        // Combines the store's entitlement, billing and price fields with AdSession's readiness
        // and privacy-form requirement. The result is sent to the page and kept for getStatus.
        JSONObject value = event("type", "status", "adFree", store.adFree,
            "billingReady", store.offerReady(), "price", store.price,
            "adsReady", ads.canRequest(), "rewardReady", ads.rewardReady(),
            "privacyRequired", ads.privacyRequired());
        status = value.toString(); emit(value);
    }
}

/*
 * Plays the game page's listener in tests and in the start: a WebView shadow that keeps, in order,
 * the detail of every driftline:android event that the page receives.
 */
package com.ixsatec.sliparrow;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageEvents extends ShadowWebView {
    final List<JSONObject> received = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String literal = script.substring(script.indexOf("JSON.parse(") + 11, script.lastIndexOf(")}))"));
        try {
            received.add(new JSONObject(new JSONArray("[" + literal + "]").getString(0)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The events of this type received so far, in order. */
    List<JSONObject> ofType(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : received) {
            if (type.equals(event.optString("type"))) found.add(event);
        }
        return found;
    }

    /** The messages of the notices received so far, in order. */
    List<String> notices() {
        List<String> messages = new ArrayList<>();
        for (JSONObject event : ofType("notice")) messages.add(event.optString("message"));
        return messages;
    }
}

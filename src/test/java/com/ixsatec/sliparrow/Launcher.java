/*
 * The start: plays the Android host and the game page for GameActivity under Robolectric. It reads
 * standard input a line at a time, either a bridge call ("reward [\"life\",\"r1\"]") or a host
 * word (wait MS, pause, resume, choose, answer [PATH]), and prints every event that the page
 * receives, each value that a bridge call returns and each intent that the app starts.
 */
package com.ixsatec.sliparrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        boolean ran = JUnitCore.runClasses(Launcher.class).wasSuccessful();
        System.exit(ran ? 0 : 1);
    }

    /** Builds and shows GameActivity with window focus, and finishes loading its start page. */
    static ActivityController<GameActivity> start() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        controller.windowFocusChanged(true);
        WebView page = page(controller.get());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return controller;
    }

    static WebView page(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static PageEvents events(Activity activity) {
        return Shadow.extract(page(activity));
    }

    static Object bridge(Activity activity) {
        return shadowOf(page(activity)).getJavascriptInterface("DriftlineAndroid");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a bridge method by name with its arguments given as a JSON array. */
    static Object call(Object bridge, String name, JSONArray args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = types[i] == int.class ? args.getInt(i)
                    : types[i] == boolean.class ? args.getBoolean(i)
                    : args.isNull(i) ? null : args.getString(i);
            }
            return method.invoke(bridge, values);
        }
        throw new NoSuchMethodException(name);
    }

    private ActivityController<GameActivity> controller;
    /** The last document request that the app started, which answer replies to. */
    private Intent request;
    private int printed;

    @Test public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        controller = start();
        GameActivity activity = controller.get();
        // After the last line, a short grace of idling lets work on other threads report back.
        for (int grace = 10; grace > 0; ) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            report(activity);
            if (line == null) {
                if (!reader.isAlive() && lines.isEmpty()) grace--;
            } else if (!line.isEmpty()) {
                System.out.println("> " + line);
                perform(activity, line);
                report(activity);
            }
        }
        controller.pause().stop().destroy();
    }

    /** Runs what is due on the main looper, then prints the page's new events and the started intents. */
    private void report(GameActivity activity) {
        idle();
        List<JSONObject> received = events(activity).received;
        for (; printed < received.size(); printed++) System.out.println(received.get(printed));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent " + started.getAction() + " " + started.getData() + " " + started.getType());
            if (started.getAction() != null && started.getAction().endsWith("_DOCUMENT")) request = started;
        }
        System.out.flush();
    }

    private void perform(GameActivity activity, String line) {
        if (line.startsWith("wait ")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(line.substring(5).trim())));
        } else if (line.equals("pause")) {
            controller.pause();
        } else if (line.equals("resume")) {
            controller.resume();
        } else if (line.equals("choose")) {
            WebView web = page(activity);
            shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                uris -> System.out.println("chosen " + Arrays.toString(uris)), null);
        } else if (line.equals("answer") || line.startsWith("answer ")) {
            String path = line.substring(6).trim();
            if (request == null) System.out.println("no document request to answer");
            else if (path.isEmpty()) shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            else shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(path))));
        } else {
            int space = line.indexOf(' ');
            try {
                Object value = call(bridge(activity), space < 0 ? line : line.substring(0, space),
                    new JSONArray(space < 0 ? "[]" : line.substring(space + 1)));
                if (value != null) System.out.println("returned " + value);
            } catch (Exception e) {
                System.out.println("could not call " + line + ": " + e);
            }
        }
    }
}

/*
 * Tests nearby room discovery through the bridge: advertising a room, browsing with a token,
 * resolving a name and withdrawing the advert, all checked as nearby events that the page
 * receives. nearby idles the looper and returns only the events that arrived since its last call,
 * so each assertion sees one step's results. close resets ShadowNearbyNsd after the activity is
 * destroyed.
 */
package com.ixsatec.sliparrow;

import static com.ixsatec.sliparrow.Launcher.bridge;
import static com.ixsatec.sliparrow.Launcher.events;
import static com.ixsatec.sliparrow.Launcher.idle;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs in the network namespace that ./run makes, where wlan0 holds a site-local address. */
@RunWith(RobolectricTestRunner.class)
public class NearbyRoomsTest {
    private ActivityController<GameActivity> controller;
    private GameActivity.Bridge bridge;
    /**
     * Index of the next unread event in the page's list, moved forward by each nearby call.
     */
    private int seen;

    @Before public void launch() {
        controller = Launcher.start();
        bridge = (GameActivity.Bridge) bridge(controller.get());
        idle();
    }

    @After public void close() {
        controller.pause().stop().destroy();
        ShadowNearbyNsd.reset();
    }

    /** The nearby events since the last call, as "token kind name address". */
    private List<String> nearby() {
        idle();
        List<String> found = new ArrayList<>();
        List<JSONObject> received = events(controller.get()).received;
        for (; seen < received.size(); seen++) {
            JSONObject event = received.get(seen);
            if (!"nearby".equals(event.optString("type"))) continue;
            // Fields that are missing read as empty strings, and trim drops the spaces they leave
            // at the ends, so an event carrying only publishError reads as that one word.
            found.add((event.optString("token") + " " + event.optString("kind") + " "
                + event.optString("name") + " " + event.optString("address")).trim());
        }
        return found;
    }

    @Test public void anAdvertisedRoomIsFoundResolvedAndLost() throws Exception {
        bridge.advertiseRoom("Room", 40213);
        bridge.browseRooms("t1");
        assertEquals(Arrays.asList("t1 found Room"), nearby());
        bridge.resolveRoom("t1", "Room");
        bridge.resolveRoom("t1", "Gone");
        // The unknown name is reported unavailable before Room resolves, and the resolved address
        // is the local address with the advertised port.
        assertEquals(Arrays.asList("t1 unavailable Gone",
            "t1 resolved Room " + LanRoom.localAddress().getHostAddress() + ":40213"), nearby());
        // An empty name with port 0 withdraws the advert, which browsing reports as lost.
        bridge.advertiseRoom("", 0);
        assertEquals(Arrays.asList("t1 lost Room"), nearby());
    }

    @Test public void resultsForAStaleTokenAreDropped() {
        bridge.advertiseRoom("Room", 40213);
        bridge.browseRooms("t1");
        bridge.browseRooms("t2");
        // The second browse replaces t1, so the room is found only under t2, and a resolve under
        // t1 brings nothing back.
        assertEquals(Arrays.asList("t2 found Room"), nearby());
        bridge.resolveRoom("t1", "Room");
        assertEquals(Arrays.asList(), nearby());
    }

    @Test public void theSameAdvertTwiceRegistersOnce() {
        bridge.browseRooms("t1");
        bridge.advertiseRoom("Room", 40213);
        // The same name and port advertised twice produce only one found event.
        bridge.advertiseRoom("Room", 40213);
        assertEquals(Arrays.asList("t1 found Room"), nearby());
    }

    @Test public void aFailedRegistrationClearsTheAdvertForARetry() {
        NsdManager nsd = (NsdManager) controller.get().getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo other = new NsdServiceInfo();
        other.setServiceName("Room");
        other.setServiceType("_sliparrow._tcp.");
        other.setPort(1);
        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            public void onServiceRegistered(NsdServiceInfo info) {}
            public void onRegistrationFailed(NsdServiceInfo info, int code) {}
            public void onServiceUnregistered(NsdServiceInfo info) {}
            public void onUnregistrationFailed(NsdServiceInfo info, int code) {}
        };
        // Another service already registered as Room with the same type makes the app's
        // registration fail with publishError.
        nsd.registerService(other, NsdManager.PROTOCOL_DNS_SD, listener);
        bridge.advertiseRoom("Room", 40213);
        assertEquals(Arrays.asList("publishError"), nearby());

        nsd.unregisterService(listener);
        // Once the other service is gone, the same advert registers and is found, so the failed
        // attempt does not block a retry.
        bridge.advertiseRoom("Room", 40213);
        bridge.browseRooms("t1");
        assertEquals(Arrays.asList("t1 found Room"), nearby());
    }
}

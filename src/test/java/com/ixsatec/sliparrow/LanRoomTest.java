/*
 * Tests LanRoom, both on its own, with a listener that queues its events, and through
 * GameActivity's bridge, where the events reach the page. Events arrive from other threads, so
 * tests either poll the queue with a timeout or idle the main looper repeatedly until the page has
 * the event. Every room made through room is kept in rooms and closed in close, and a controller
 * is destroyed only if the test started one.
 */
package com.ixsatec.sliparrow;

import static com.ixsatec.sliparrow.Launcher.bridge;
import static com.ixsatec.sliparrow.Launcher.events;
import static com.ixsatec.sliparrow.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs in the network namespace that ./run makes, where wlan0 holds a site-local address. */
@RunWith(RobolectricTestRunner.class)
public class LanRoomTest {
    /**
     * Shared by every room in a test, so the order of events across host and guest matters to the
     * assertions.
     */
    private final BlockingQueue<String[]> sent = new LinkedBlockingQueue<>();
    private final List<LanRoom> rooms = new ArrayList<>();
    private ActivityController<GameActivity> controller;

    @After public void close() {
        for (LanRoom room : rooms) room.close();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A room whose events are queued as {peer, kind, data}. */
    private LanRoom room(String address) {
        LanRoom room = new LanRoom((peer, kind, data) -> sent.add(new String[] {peer, kind, data}));
        rooms.add(room);
        room.open(address);
        return room;
    }

    private String[] next(String kind) throws InterruptedException {
        String[] event = sent.poll(5, TimeUnit.SECONDS);
        // A timeout yields a null event, which then fails the assertion as a missing kind rather
        // than throwing a NullPointerException.
        assertEquals(kind, event == null ? null : event[1]);
        return event;
    }

    /** Idles the main looper until the page receives an event of this kind. */
    private JSONObject pageEvent(String kind) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; each round scans every received event, so an event
        // that arrived earlier matches too.
        for (int i = 0; i < 500; i++) {
            idle();
            for (JSONObject event : events(controller.get()).received) {
                if (kind.equals(event.optString("kind"))) return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + kind + " event");
    }

    @Test public void hostAndGuestExchangeFramesBothWays() throws Exception {
        controller = Launcher.start();
        GameActivity.Bridge bridge = (GameActivity.Bridge) bridge(controller.get());
        // An empty address hosts a room, and the page's hosted event carries the session s1 and an
        // address and port starting with the local address.
        bridge.roomOpen("", "s1");
        JSONObject hosted = pageEvent("hosted");
        assertEquals("s1", hosted.getString("session"));
        assertTrue(hosted.getString("data").startsWith(LanRoom.localAddress().getHostAddress() + ":"));

        LanRoom guest = room(hosted.getString("data"));
        next("connected");
        // The page's connected event names the peer, which roomSend then uses to reach this guest.
        String peer = pageEvent("connected").getString("peer");
        // A guest addresses its messages to the peer named "host".
        guest.send("host", "{\"move\":1}");
        assertEquals("{\"move\":1}", pageEvent("message").getString("data"));
        bridge.roomSend(peer, "{\"move\":2}");
        assertEquals("{\"move\":2}", next("message")[2]);
    }

    private String host() throws Exception {
        room("");
        return next("hosted")[2];
    }

    private static Socket connect(String address) throws Exception {
        String[] split = address.split(":");
        return new Socket(split[0], Integer.parseInt(split[1]));
    }

    @Test public void theEighthGuestIsClosedAtOnce() throws Exception {
        String address = host();
        List<Socket> guests = new ArrayList<>();
        // Seven guests are accepted, each with a connected event; the eighth is closed at once, so
        // its read ends with -1, and no event follows.
        for (int i = 0; i < 7; i++) {
            guests.add(connect(address));
            next("connected");
        }
        try (Socket eighth = connect(address)) {
            eighth.setSoTimeout(5000);
            assertEquals(-1, eighth.getInputStream().read());
        }
        assertNull(sent.poll(200, TimeUnit.MILLISECONDS));
        for (Socket guest : guests) guest.close();
    }

    @Test public void aFrameOverTheLimitEndsThatPeer() throws Exception {
        String address = host();
        try (Socket guest = connect(address)) {
            String peer = next("connected")[0];
            DataOutputStream out = new DataOutputStream(guest.getOutputStream());
            // writeUTF sends a two-byte length and then the bytes, so 8192 x characters are 8192
            // bytes and get through, while 8193 ends that peer with a left event.
            out.writeUTF("x".repeat(8192));
            assertEquals(8192, next("message")[2].length());
            out.writeUTF("x".repeat(8193));
            assertEquals(peer, next("left")[0]);
        }
    }

    @Test public void aBadAddressGivesAnError() throws Exception {
        // The cases are no port, an address without a port, a public host that won't answer on
        // that port, and a port that isn't a number; each gives an error event with an empty peer.
        for (String address : new String[] {"nowhere", "10.77.0.1", "8.8.8.8:40213", "10.77.0.1:port"}) {
            room(address);
            assertEquals("", next("error")[0]);
        }
    }

    @Test public void aClosedRoomSendsNoMoreEvents() throws Exception {
        LanRoom host = room("");
        String address = next("hosted")[2];
        LanRoom guest = room(address);
        next("connected");
        // Both the host and the guest report connected into the shared queue.
        next("connected");
        host.close();
        next("left");
        // After the host closes, exactly one left event comes and then nothing else within 300 ms.
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
        guest.close();
    }

    @Test public void pausingWithARoomOpenTellsThePage() throws Exception {
        controller = Launcher.start();
        ((GameActivity.Bridge) bridge(controller.get())).roomOpen("", "s1");
        // Pausing while a room is open leaves roomAway as the page's last event.
        controller.pause();
        assertEquals("roomAway", events(controller.get()).received.get(events(controller.get()).received.size() - 1).getString("type"));
        // Resumed again so that close can pause, stop and destroy the activity in the usual order.
        controller.resume();
    }
}

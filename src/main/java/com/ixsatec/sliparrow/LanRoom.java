/*
 * Runs a small TCP room on the local network. An empty address hosts on a free port of a
 * site-local IPv4 address, and any other address connects to that host. Every accepted or
 * connected socket gets its own reader thread, which passes each readUTF frame to Events as a
 * message. Outgoing frames go through one single-thread executor, so writes keep their submission
 * order. Peers sit in a concurrent map keyed by "host" on the guest side or by a random UUID on
 * the host side, and close shuts down the listener, the executor and every socket.
 */
package com.ixsatec.sliparrow;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One same-Wi-Fi room: one host + at most seven guests over length-prefixed UTF-8. */
final class LanRoom implements Closeable {
    interface Events {
        /**
         * peer is the peer id, or empty for an error. kind is hosted, connected, message, left or
         * error.
         */
        void emit(String peer, String kind, String data);
    }

    final Events events;
    /**
     * Written by the accept, reader and close threads, so it must be a concurrent map.
     */
    private final Map<String, Socket> peers = new ConcurrentHashMap<>();
    /**
     * One thread writes every frame, so frames to a peer never interleave.
     */
    private final ExecutorService outbound = Executors.newSingleThreadExecutor();
    private volatile ServerSocket server;
    /**
     * Set only by close and read without a lock by every loop.
     */
    private volatile boolean closed;

    LanRoom(Events events) {
        this.events = events;
    }

    static InetAddress localAddress() throws IOException {
        InetAddress fallback = null;
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) continue;
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
                String name = network.getName();
                if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) return address;
                if (fallback == null) fallback = address;
            }
        }
        if (fallback != null) return fallback;
        throw new IOException("Connect to a local Wi-Fi network first.");
    }

    /**
     * All work runs on a new thread because accept and connect block. Any failure is reported once
     * as error, unless the room was closed meanwhile.
     */
    void open(String address) {
        new Thread(() -> {
            try {
                if (address.isEmpty()) {
                    InetAddress local = localAddress();
                    ServerSocket listener = new ServerSocket(0, 8, local);
                    // Holding the same lock as close means that a racing close either sees server
                    // and closes it, or this branch closes the listener itself.
                    synchronized (this) {
                        if (closed) {
                            listener.close();
                            return;
                        }
                        server = listener;
                    }
                    events.emit("host", "hosted", local.getHostAddress() + ":" + listener.getLocalPort());
                    while (!closed) {
                        Socket guest = listener.accept();
                        // Caps the room at seven guests. An eighth connection is accepted and then
                        // closed at once.
                        if (peers.size() >= 7) {
                            guest.close();
                        } else {
                            attach(UUID.randomUUID().toString(), guest);
                        }
                    }
                } else {
                    String[] split = address.trim().split(":");
                    if (split.length != 2 || !split[0].matches("[0-9.]{7,15}")) throw new IOException();
                    InetAddress target = InetAddress.getByName(split[0]);
                    if (!target.isSiteLocalAddress()) throw new IOException();
                    Socket host = new Socket();
                    try {
                        // Uses a five-second timeout. A bad port makes parseInt throw, and the
                        // socket is then closed.
                        host.connect(new InetSocketAddress(target, Integer.parseInt(split[1])), 5000);
                        attach("host", host);
                    } catch (Exception error) {
                        host.close();
                        throw error;
                    }
                }
            } catch (Exception error) {
                if (!closed) events.emit("", "error", "Could not open room. Check Wi-Fi and the room address.");
            }
        }, "room-connect").start();
    }

    /**
     * Synchronized with close, so no socket is added after close has cleared the map.
     */
    private synchronized void attach(String id, Socket socket) throws IOException {
        if (closed) { socket.close(); return; }
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        peers.put(id, socket);
        events.emit(id, "connected", "");
        new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (!closed) {
                    String json = in.readUTF();
                    // A frame longer than 8192 characters ends that peer's connection.
                    if (json.length() > 8192) break;
                    events.emit(id, "message", json);
                }
            } catch (IOException ignored) {
            } finally {
                // Always runs on exit, but reports left only while the room is still open.
                peers.remove(id);
                try { socket.close(); } catch (IOException ignored) {}
                if (!closed) events.emit(id, "left", "");
            }
        }, "room-peer").start();
    }

    /**
     * Silently drops a frame after close, one over 8192 characters, or one for an unknown peer.
     */
    synchronized void send(String peer, String json) {
        if (closed || json.length() > 8192) return;
        Socket socket = peers.get(peer);
        if (socket == null) return;
        outbound.execute(() -> {
            try {
                new DataOutputStream(socket.getOutputStream()).writeUTF(json);
            } catch (IOException ignored) {
                // Closing the socket makes its reader thread exit, which removes the peer and
                // reports left.
                try { socket.close(); } catch (IOException cleanup) {}
            }
        });
    }

    @Override
    public synchronized void close() {
        // closed is set first, so the threads that fail as their sockets close send no error or
        // left events.
        closed = true;
        outbound.shutdownNow();
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        for (Socket socket : peers.values()) try { socket.close(); } catch (IOException ignored) {}
        peers.clear();
    }
}

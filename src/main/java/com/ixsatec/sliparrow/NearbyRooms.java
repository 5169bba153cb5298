/*
 * Wraps Android NsdManager for one DNS-SD service type. browse discovers rooms, resolve turns a
 * found name into "ip:port", and advertise registers the host's port. NSD callbacks are posted to
 * the main looper and dropped once scan no longer equals their token, so results from an earlier
 * scan never reach Events. The rooms map is a plain HashMap, touched both by the posted callbacks
 * and by the public methods. close stops discovery and registration by passing empty values.
 */
package com.ixsatec.sliparrow;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/** Android NSD only advertises and finds an existing same-Wi-Fi host socket. */
final class NearbyRooms {
    /**
     * The same type is used for discovery and for registration.
     */
    private static final String TYPE = "_sliparrow._tcp.";

    interface Events {
        void emit(String scan, String kind, String name, String address);
    }

    private final NsdManager nsd;
    private final Events events;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Found services keyed by service name. The map is cleared on every new scan, and resolve
     * works only for names still in it.
     */
    private final Map<String, NsdServiceInfo> rooms = new HashMap<>();
    private NsdManager.DiscoveryListener browser;
    private NsdManager.RegistrationListener publisher;
    /**
     * Token of the current scan. An empty token means no scan is running.
     */
    private String scan = "";
    /**
     * The currently registered "name:port", or empty when nothing is advertised.
     */
    private String advert = "";

    NearbyRooms(NsdManager nsd, Events events) {
        this.nsd = nsd;
        this.events = events;
    }

    /**
     * Calling again with the same token does nothing. A different token stops the old discovery
     * and clears the list, then starts a new discovery unless the token is empty.
     */
    void browse(final String token) {
        if (scan.equals(token)) return;
        scan = token;
        rooms.clear();
        if (browser != null) {
            // Errors from stopping are ignored because the old listener is dropped either way.
            try { nsd.stopServiceDiscovery(browser); } catch (RuntimeException ignored) {}
            browser = null;
        }
        if (token.isEmpty()) return;
        browser = new NsdManager.DiscoveryListener() {
            public void onDiscoveryStarted(String type) {}
            public void onDiscoveryStopped(String type) {}
            public void onStopDiscoveryFailed(String type, int code) {}
            public void onStartDiscoveryFailed(String type, int code) {
                // Posting to the main looper orders this callback with the token check and with
                // the other updates to rooms.
                main.post(() -> {
                    if (scan.equals(token)) events.emit(token, "scanError", "", "");
                });
            }
            public void onServiceFound(NsdServiceInfo info) {
                main.post(() -> {
                    if (!scan.equals(token)) return;
                    // A service found again replaces its entry, and a lost event removes it by the
                    // same name.
                    rooms.put(info.getServiceName(), info);
                    events.emit(token, "found", info.getServiceName(), "");
                });
            }
            public void onServiceLost(NsdServiceInfo info) {
                main.post(() -> {
                    if (!scan.equals(token)) return;
                    rooms.remove(info.getServiceName());
                    events.emit(token, "lost", info.getServiceName(), "");
                });
            }
        };
        try {
            nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, browser);
        } catch (RuntimeException ignored) {
            // A synchronous start failure is emitted directly on the caller's thread.
            events.emit(token, "scanError", "", "");
        }
    }

    /**
     * Returns silently for a stale token. Otherwise it emits either unavailable or resolved with
     * "ip:port".
     */
    void resolve(final String token, final String name) {
        if (!scan.equals(token)) return;
        final NsdServiceInfo found = rooms.get(name);
        if (found == null) {
            events.emit(token, "unavailable", name, "");
            return;
        }
        try {
            nsd.resolveService(found, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo info, int code) {
                    main.post(() -> {
                        if (scan.equals(token)) events.emit(token, "unavailable", name, "");
                    });
                }
                public void onServiceResolved(NsdServiceInfo info) {
                    main.post(() -> {
                        if (!scan.equals(token)) return;
                        InetAddress host = info.getHost();
                        // On API 34 and later, prefers the first site-local IPv4 address among all
                        // host addresses, since getHost may return a different one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            for (InetAddress address : info.getHostAddresses()) {
                                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                                    host = address;
                                    break;
                                }
                            }
                        }
                        // Also checks the name again, because the service may have been lost
                        // between the request and the reply.
                        if (!rooms.containsKey(name) || !(host instanceof Inet4Address) || !host.isSiteLocalAddress()) {
                            events.emit(token, "unavailable", name, "");
                        } else {
                            events.emit(token, "resolved", name, host.getHostAddress() + ":" + info.getPort());
                        }
                    });
                }
            });
        } catch (RuntimeException invalidOrBusy) {
            // A thrown error is reported the same way as a failed resolve.
            events.emit(token, "unavailable", name, "");
        }
    }

    /**
     * A port of zero or less stops advertising. The same name and port again does nothing, while
     * any change unregisters the old service before registering the new one.
     */
    void advertise(String name, int port) {
        // For example, ("Room", 40213) gives "Room:40213".
        String next = port > 0 ? name + ":" + port : "";
        if (advert.equals(next)) return;
        advert = next;
        if (publisher != null) {
            try { nsd.unregisterService(publisher); } catch (RuntimeException ignored) {}
            publisher = null;
        }
        if (next.isEmpty()) return;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        info.setPort(port);
        publisher = new NsdManager.RegistrationListener() {
            public void onServiceRegistered(NsdServiceInfo registered) {}
            public void onRegistrationFailed(NsdServiceInfo service, int code) {
                main.post(() -> {
                    // Comparing with next keeps a late failure from an older registration from
                    // clearing a newer advert. Clearing advert lets a later call with the same
                    // name and port retry the registration.
                    if (advert.equals(next)) { advert = ""; events.emit("", "publishError", "", ""); }
                });
            }
            public void onServiceUnregistered(NsdServiceInfo service) {}
            public void onUnregistrationFailed(NsdServiceInfo service, int code) {}
        };
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, publisher); }
        catch (RuntimeException ignored) { advert = ""; events.emit("", "publishError", "", ""); }
    }

    void close() {
        browse("");
        advertise("", 0);
    }
}

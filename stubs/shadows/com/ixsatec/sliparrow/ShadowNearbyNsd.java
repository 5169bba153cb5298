/*
 * Stand-in for the device's network service discovery: a Robolectric shadow of NsdManager that
 * keeps ShadowNsdManager's listener bookkeeping. A service registered in this process is found by
 * every discovery of its type, running or started later, and lost when it is unregistered; a
 * second service of the same name and type fails to register;
 * resolving answers with its name, port and this machine's site-local IPv4, or fails when the
 * service is gone or there is no such address. Callbacks come later, on the main thread.
 */
package com.ixsatec.sliparrow;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class ShadowNearbyNsd extends ShadowNsdManager {
    private static final List<NsdServiceInfo> services = new ArrayList<>();

    private static void later(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    private static NsdServiceInfo registered(NsdServiceInfo wanted) {
        for (NsdServiceInfo service : services) {
            if (service.getServiceName().equals(wanted.getServiceName())
                && service.getServiceType().equals(wanted.getServiceType())) return service;
        }
        return null;
    }

    /** The running discoveries of a type; the base class has no list for a type never browsed. */
    private List<NsdManager.DiscoveryListener> browsers(String type) {
        List<NsdManager.DiscoveryListener> running = getDiscoveryListeners(type);
        return running == null ? Collections.emptyList() : running;
    }

    @Implementation
    protected void registerService(NsdServiceInfo info, int protocol, NsdManager.RegistrationListener listener) {
        if (registered(info) != null) {
            later(() -> listener.onRegistrationFailed(info, NsdManager.FAILURE_ALREADY_ACTIVE));
            return;
        }
        super.registerService(info, protocol, listener);
        if (getRegisteredServiceInfo(listener) == null) return;
        services.add(info);
        for (NsdManager.DiscoveryListener browser : browsers(info.getServiceType())) {
            later(() -> browser.onServiceFound(info));
        }
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        NsdServiceInfo info = getRegisteredServiceInfo(listener);
        super.unregisterService(listener);
        if (info == null || !services.remove(info)) return;
        for (NsdManager.DiscoveryListener browser : browsers(info.getServiceType())) {
            later(() -> browser.onServiceLost(info));
        }
    }

    @Implementation
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        super.discoverServices(type, protocol, listener);
        for (NsdServiceInfo info : services) {
            if (info.getServiceType().equals(type)) later(() -> listener.onServiceFound(info));
        }
    }

    @Implementation
    protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
        super.resolveService(info, listener);
        later(() -> {
            removeResolveListener(listener);
            NsdServiceInfo service = registered(info);
            try {
                if (service == null) throw new IOException("The service is gone.");
                NsdServiceInfo answer = new NsdServiceInfo();
                answer.setServiceName(service.getServiceName());
                answer.setServiceType(service.getServiceType());
                answer.setPort(service.getPort());
                answer.setHostAddresses(Collections.singletonList(LanRoom.localAddress()));
                listener.onServiceResolved(answer);
            } catch (IOException error) {
                listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        });
    }

    @Resetter
    public static void reset() {
        ShadowNsdManager.reset();
        services.clear();
    }
}

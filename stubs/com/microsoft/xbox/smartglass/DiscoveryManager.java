/*
 * Stand-in for the console SDK (a device that can't be had here):
 * discovers the consoles on the stand-in's network, which a test or try puts there.
 */
package com.microsoft.xbox.smartglass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    private static volatile List<PrimaryDevice> _presentDevices = new ArrayList<PrimaryDevice>();

    private final List<DiscoveryManagerListener> _listeners = new CopyOnWriteArrayList<DiscoveryManagerListener>();

    DiscoveryManager() {
    }

    /** Puts these consoles, and no others, on the stand-in's network. */
    public static void setPresentDevices(PrimaryDevice... devices) {
        _presentDevices = new ArrayList<PrimaryDevice>(Arrays.asList(devices));
    }

    static boolean isPresent(PrimaryDevice device) {
        return _presentDevices.contains(device);
    }

    public void addListener(DiscoveryManagerListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        _listeners.remove(listener);
    }

    public void discover() {
        for (PrimaryDevice device : _presentDevices) {
            for (DiscoveryManagerListener listener : _listeners) {
                listener.onPresenceUpdated(device);
            }
        }
        for (DiscoveryManagerListener listener : _listeners) {
            listener.onDiscoverCompleted();
        }
    }
}

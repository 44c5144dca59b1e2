/*
 * Stand-in for the console SDK (a device that can't be had here):
 * hears what discovery finds.
 */
package com.microsoft.xbox.smartglass;

public abstract class DiscoveryManagerListener {
    public void onPresenceUpdated(PrimaryDevice primaryDevice) {
    }

    public void onDiscoverCompleted() {
    }
}

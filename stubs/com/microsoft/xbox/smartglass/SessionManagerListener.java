/*
 * Stand-in for the console SDK (a device that can't be had here):
 * hears the session's state.
 */
package com.microsoft.xbox.smartglass;

public abstract class SessionManagerListener {
    public void onConnectionStateChanged(ConnectionState connectionState, SGResult result) {
    }

    public void onTitleChanged(ActiveTitleState activeTitle) {
    }
}

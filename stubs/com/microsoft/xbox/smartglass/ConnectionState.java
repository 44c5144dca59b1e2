/*
 * Stand-in for the console SDK (a device that can't be had here):
 * the session's states.
 */
package com.microsoft.xbox.smartglass;

public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    Error
}

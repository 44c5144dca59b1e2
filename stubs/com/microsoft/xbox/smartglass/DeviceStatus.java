/*
 * Stand-in for the console SDK (a device that can't be had here):
 * whether a console takes connections.
 */
package com.microsoft.xbox.smartglass;

public enum DeviceStatus {
    Available,
    Unavailable
}

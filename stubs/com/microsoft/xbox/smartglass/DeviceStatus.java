/*
 * Stand-in for the console SDK (a device that can't be had here):
 * a console's status.
 */
package com.microsoft.xbox.smartglass;

public enum DeviceStatus {
    Available
}

/*
 * Stand-in for the console SDK (a device that can't be had here):
 * a console.
 */
package com.microsoft.xbox.smartglass;

public class PrimaryDevice {
    public final String name;
    public final String host;
    public final DeviceStatus status;

    public PrimaryDevice(String name, String host, DeviceStatus status) {
        this.name = name;
        this.host = host;
        this.status = status;
    }
}

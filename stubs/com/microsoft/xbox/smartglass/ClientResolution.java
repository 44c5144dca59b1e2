/*
 * Stand-in for the console SDK (a device that can't be had here):
 * the screen size the client reports when it connects.
 */
package com.microsoft.xbox.smartglass;

public class ClientResolution {
    public final short width;
    public final short height;
    public final short dpiX;
    public final short dpiY;

    public ClientResolution(short width, short height, short dpiX, short dpiY) {
        this.width = width;
        this.height = height;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
    }
}

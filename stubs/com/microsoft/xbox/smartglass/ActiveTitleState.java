/*
 * Stand-in for the console SDK (a device that can't be had here):
 * the title running on the console.
 */
package com.microsoft.xbox.smartglass;

public class ActiveTitleState {
    public int titleId;
}

/*
 * Stand-in for the console SDK (a device that can't be had here):
 * the result of a session call.
 */
package com.microsoft.xbox.smartglass;

public enum SGResult {
    Success,
    ConnectionFailed
}

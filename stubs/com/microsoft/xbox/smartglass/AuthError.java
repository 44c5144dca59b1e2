/*
 * Stand-in for the console SDK (a device that can't be had here):
 * a sign-in ticket error.
 */
package com.microsoft.xbox.smartglass;

public enum AuthError {
    InvalidTicket
}

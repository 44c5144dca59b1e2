/*
 * Stand-in for the console SDK (a device that can't be had here):
 * hears the token manager's errors.
 */
package com.microsoft.xbox.smartglass;

public abstract class TokenManagerListener {
    public void onAuthTicketError(AuthError authError) {
    }
}

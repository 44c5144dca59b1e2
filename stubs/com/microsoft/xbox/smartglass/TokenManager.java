/*
 * Stand-in for the console SDK (a device that can't be had here):
 * keeps the sign-in ticket it is given.
 */
package com.microsoft.xbox.smartglass;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TokenManager {
    private final List<TokenManagerListener> _listeners = new CopyOnWriteArrayList<TokenManagerListener>();
    private String _authTicket = "";

    TokenManager() {
    }

    public void addListener(TokenManagerListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(TokenManagerListener listener) {
        _listeners.remove(listener);
    }

    public void setAuthTicket(String authTicket, String userHash, String sandboxId, boolean refresh) {
        _authTicket = authTicket;
    }
}

/*
 * Stand-in for the console SDK (a device that can't be had here):
 * hands out its one session, discovery and token manager.
 */
package com.microsoft.xbox.smartglass;

public final class SGPlatform {
    private static final SessionManager _sessionManager = new SessionManager();
    private static final DiscoveryManager _discoveryManager = new DiscoveryManager();
    private static final TokenManager _tokenManager = new TokenManager();

    private SGPlatform() {
    }

    public static SessionManager getSessionManager() {
        return _sessionManager;
    }

    public static DiscoveryManager getDiscoveryManager() {
        return _discoveryManager;
    }

    public static TokenManager getTokenManager() {
        return _tokenManager;
    }
}

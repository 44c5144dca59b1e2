/*
 * Stand-in for the console SDK (a device that can't be had here):
 * the session with a console, and the channels opened on it.
 */
package com.microsoft.xbox.smartglass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener> _listeners = new CopyOnWriteArrayList<SessionManagerListener>();
    private final Set<Integer> _openChannels = new HashSet<Integer>();
    private PrimaryDevice _device;

    SessionManager() {
    }

    public void addListener(SessionManagerListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(SessionManagerListener listener) {
        _listeners.remove(listener);
    }

    public void connect(PrimaryDevice device, ClientResolution resolution) {
        notifyState(ConnectionState.Connecting, SGResult.Success);
        if (DiscoveryManager.isPresent(device)) {
            _device = device;
            notifyState(ConnectionState.Connected, SGResult.Success);
        } else {
            notifyState(ConnectionState.Error, SGResult.ConnectionFailed);
        }
    }

    public void disconnect() {
        if (_device != null) {
            notifyState(ConnectionState.Disconnecting, SGResult.Success);
            closeChannels();
            _device = null;
            notifyState(ConnectionState.Disconnected, SGResult.Success);
        }
    }

    public void openChannel(int titleId) {
        _openChannels.add(titleId);
    }

    public void closeChannels() {
        _openChannels.clear();
    }

    private void notifyState(ConnectionState state, SGResult result) {
        for (SessionManagerListener listener : _listeners) {
            listener.onConnectionStateChanged(state, result);
        }
    }
}

// Stand-in for the StarRTC IM SDK login manager: logs the configured user in to (and out of) the stub server's relay.
package com.starrtc.starrtcsdk.api;

import com.starrtc.starrtcsdk.apiInterface.IXHLoginManagerListener;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XHLoginManager {
    private final XHClient client;
    private final List<IXHLoginManagerListener> listeners = new CopyOnWriteArrayList<>();

    XHLoginManager(XHClient client) {
        this.client = client;
    }

    public void addListener(IXHLoginManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Logs in without a password; on success the client is online and receives messages. */
    public void loginFree(IXHResultCallback callback) {
        final String userId = client.userId;
        client.post("/im/login", callback, r -> {
            client.startPolling();
            return userId;
        }, "userId", userId);
    }

    public void logout() {
        client.stopPolling();
        client.post("/im/logout", null, null, "userId", client.userId);
    }

    void dropped(boolean lost) {
        for (IXHLoginManagerListener l : listeners) {
            if (lost) {
                l.onConnectionLost();
            } else {
                l.onKicked();
            }
        }
    }
}

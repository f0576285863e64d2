// Stand-in for the StarRTC IM SDK chat manager: one-to-one messages through the stub server's relay.
package com.starrtc.starrtcsdk.api;

import com.starrtc.starrtcsdk.apiInterface.IXHChatManagerListener;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XHChatManager {
    private final XHClient client;
    private final List<IXHChatManagerListener> listeners = new CopyOnWriteArrayList<>();

    XHChatManager(XHClient client) {
        this.client = client;
    }

    public void addListener(IXHChatManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Sends data to user toUser; the callback gets the relay's message index. */
    public XHIMMessage sendMessage(String data, String toUser, IXHResultCallback callback) {
        return client.send("c2c", toUser, data, callback);
    }

    void received(XHIMMessage m) {
        for (IXHChatManagerListener l : listeners) {
            l.onReceivedMessage(m);
        }
    }

    void receivedSystem(XHIMMessage m) {
        for (IXHChatManagerListener l : listeners) {
            l.onReceivedSystemMessage(m);
        }
    }
}

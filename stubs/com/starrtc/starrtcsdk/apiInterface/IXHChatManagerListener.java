// Stand-in for the StarRTC IM SDK: receives one-to-one and system messages (on the main looper).
package com.starrtc.starrtcsdk.apiInterface;

import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

public interface IXHChatManagerListener {
    void onReceivedMessage(XHIMMessage message);

    void onReceivedSystemMessage(XHIMMessage message);
}

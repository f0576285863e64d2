// Stand-in for the StarRTC IM SDK: receives group messages and group changes (on the main looper).
package com.starrtc.starrtcsdk.apiInterface;

import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

public interface IXHGroupManagerListener {
    void onGroupDeleted(String groupId);

    void onSelfKicked(String groupId);

    void onMembersUpdeted(String groupId, int count);

    void onReceivedMessage(XHIMMessage message);
}

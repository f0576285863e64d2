// Stand-in for the StarRTC IM SDK group manager: groups and group messages through the stub server's relay.
package com.starrtc.starrtcsdk.api;

import com.starrtc.starrtcsdk.apiInterface.IXHGroupManagerListener;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XHGroupManager {
    private final XHClient client;
    private final List<IXHGroupManagerListener> listeners = new CopyOnWriteArrayList<>();

    XHGroupManager(XHClient client) {
        this.client = client;
    }

    public void addListener(IXHGroupManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Creates a group with this user as creator and member; the callback gets the new group id (a String). */
    public void createGroup(String groupName, IXHResultCallback callback) {
        client.post("/im/group/create", callback, r -> r.getJSONObject("data").getString("groupId"),
                "creator", client.userId, "name", groupName);
    }

    public void addGroupMembers(String groupId, List<String> memberIds, IXHResultCallback callback) {
        client.post("/im/group/add", callback, null, "groupId", groupId, "members", String.join(",", memberIds));
    }

    public void deleteGroupMembers(String groupId, List<String> memberIds, IXHResultCallback callback) {
        client.post("/im/group/remove", callback, null, "groupId", groupId, "members", String.join(",", memberIds));
    }

    /** Only the creator may delete a group; the relay refuses anyone else. */
    public void deleteGroup(String groupId, IXHResultCallback callback) {
        client.post("/im/group/delete", callback, null, "groupId", groupId, "userId", client.userId);
    }

    /**
     * Sends data to every member of the group except this user; the callback gets the relay's message index.
     * The relay carries no mention list, so atUserList is not sent.
     */
    public XHIMMessage sendMessage(String groupId, List<String> atUserList, String data, IXHResultCallback callback) {
        return client.send("group", groupId, data, callback);
    }

    /** A relay system item about a group ({"event","groupId","count"}); false when it is not one. */
    boolean receivedGroupEvent(XHIMMessage m) {
        JSONObject event;
        try {
            event = new JSONObject(m.contentData);
        } catch (JSONException e) {
            return false;
        }
        String name = event.optString("event"), groupId = event.optString("groupId");
        if (!name.equals("group_deleted") && !name.equals("self_kicked") && !name.equals("members_updated")) {
            return false;
        }
        for (IXHGroupManagerListener l : listeners) {
            if (name.equals("group_deleted")) {
                l.onGroupDeleted(groupId);
            } else if (name.equals("self_kicked")) {
                l.onSelfKicked(groupId);
            } else {
                l.onMembersUpdeted(groupId, event.optInt("count"));
            }
        }
        return true;
    }

    void received(XHIMMessage m) {
        for (IXHGroupManagerListener l : listeners) {
            l.onReceivedMessage(m);
        }
    }
}

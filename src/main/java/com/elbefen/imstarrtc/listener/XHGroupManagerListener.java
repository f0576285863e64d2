/*
 * Handles incoming group messages from the StarRTC SDK, decoding each body with DES3 into JSON.
 * Read receipts are ignored. group_exit notices refresh the group's history metadata and settings
 * view. Every other message updates the history entry, is saved through MLOC and is announced with
 * AEVENT_GROUP_REV_MSG. As in the chat listener, KeepLiveService.isSyncDate turns the save flag
 * off and queues the beans in MLOC's temp lists. The group deletion, kick and member-change
 * callbacks have empty bodies.
 */
package com.elbefen.imstarrtc.listener;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.utils.AEvent;
import com.starrtc.starrtcsdk.apiInterface.IXHGroupManagerListener;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import org.json.JSONObject;

public class XHGroupManagerListener implements IXHGroupManagerListener {

    @Override
    public void onGroupDeleted(String s) {

    }

    @Override
    public void onSelfKicked(String s) {

    }

    @Override
    public void onMembersUpdeted(String s, int i) {

    }

    @Override
    public void onReceivedMessage(XHIMMessage xhimMessage) {
        DES3 mDES3 = new DES3();
        JSONObject jsonObject = new JSONObject();
        try {
            // A payload that cannot be decrypted or parsed is dropped with only a logged stack
            // trace.
            jsonObject = new JSONObject(mDES3.decode(xhimMessage.contentData));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Group read receipts cause no database update and no event.
        if (jsonObject.optString("type").equals("isRead")) {
            return;
        }

        // An exit notice only refreshes group avatar, info and time on the history entry. It adds
        // no message, no new-message count and no history item.
        if (jsonObject.optString("type").equals("group_exit")) {
            HistoryBean historyBean = new HistoryBean();
            historyBean.setSessionID(jsonObject.optString("session_id"));
            historyBean.setGroupId(jsonObject.optString("session_id"));
            historyBean.setGroup_avatar(jsonObject.optString("group_avatar"));
            historyBean.setGroupInfo(jsonObject.optString("group_info"));
            historyBean.setLastTime(xhimMessage.time+"");

            MLOC.updateHistory(historyBean);
            CoreDB.updateHistoryAvatar(historyBean);
            CoreDB.updateHistoryTime(historyBean);
            AEvent.notifyListener("AEVENT_REFRESH_SETTING_VIEW", true, xhimMessage);
            return;
        }


        // Writes the chat listener's static field, so it holds the last payload from either
        // listener.
        XHChatManagerListener.msgStr = jsonObject.toString();


        HistoryBean historyBean = new HistoryBean();
        historyBean.setType("group");
        historyBean.setGroupInfo(jsonObject.optString("group_info"));
        historyBean.setGroup_avatar(jsonObject.optString("group_avatar"));
        // nick_name is used when present, otherwise name.
        if (!jsonObject.optString("nick_name").isEmpty()) {
            historyBean.setGroupName(jsonObject.optString("nick_name"));
        } else {
            historyBean.setGroupName(jsonObject.optString("name"));
        }
        historyBean.setSessionID(jsonObject.optString("session_id"));
        historyBean.setConversation_id(jsonObject.optString("conversation_id"));
        historyBean.setGroupId(jsonObject.optString("session_id"));
        historyBean.setLastTimeLong(xhimMessage.time);
        historyBean.setLastMsg(xhimMessage.contentData);
        historyBean.setNewMsgCount(1);
        MLOC.addHistory(historyBean, false);
        MLOC.updateHistory(historyBean);
        CoreDB.updateHistoryAvatar(historyBean);
        // The table for the group session must exist before saveMessage stores into it.
        CoreDB.createMsgTable(jsonObject.optString("session_id"));

        boolean isSave=!KeepLiveService.isSyncDate;



        // Membership or name changes also refresh the settings view, before the message is saved.
        if (jsonObject.optString("type").equals("group_invitation") || jsonObject.optString("type").equals("group_invitation") || jsonObject.optString("type").equals("group_kickout") || jsonObject.optString("type").equals("group_nameChange") || jsonObject.optString("type").equals("group_exit")) {
            AEvent.notifyListener("AEVENT_REFRESH_SETTING_VIEW", true, xhimMessage);
        }


        // Unlike the chat path, the sender's avatar and user_name are passed along with the
        // message.
        MessageBean messageBean = MLOC.saveMessage(isSave,
                jsonObject.optString("msg_id"),
                jsonObject.optString("session_id"),
                jsonObject.optString("conversation_id"),
                xhimMessage.time,
                xhimMessage.contentData,
                xhimMessage.fromId,
                0,
                jsonObject.optString("type")+"",
                "",
                jsonObject.optString("avatar"),
                "",
                jsonObject.optString("user_name"),
                ""
        );

        // While syncing, the message and history beans are queued, since the save flag above was
        // false.
        if (KeepLiveService.isSyncDate) {
            MLOC.tempMessageContentBeanList.add(messageBean);
            MLOC.tempMessageHistoryBeanList.add(historyBean);
        }

        AEvent.notifyListener("AEVENT_GROUP_REV_MSG", true, xhimMessage);



    }
}

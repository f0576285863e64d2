/*
 * Handles incoming one-to-one and system messages from the StarRTC SDK. Each message body is
 * decoded with DES3 into JSON. A read receipt marks message ids as read by the sender and moves
 * the session's history time, then stops. Any other message updates the history entry through MLOC
 * and CoreDB, makes sure the session's message table exists, saves the message and is announced
 * through AEvent so views can refresh. While KeepLiveService.isSyncDate is set, the save flag is
 * false and the message and history beans are queued in MLOC's temporary lists. The static msgStr
 * keeps the last decoded non-receipt payload and is also written by the group listener.
 */
package com.elbefen.imstarrtc.listener;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.utils.AEvent;
import com.starrtc.starrtcsdk.apiInterface.IXHChatManagerListener;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import org.json.JSONObject;

public class XHChatManagerListener implements IXHChatManagerListener {
    /**
     * Starts empty and holds the most recent decoded payload as a JSON string.
     * XHGroupManagerListener also overwrites it, so it reflects whichever listener ran last.
     */
    public static String msgStr = "";

    @Override
    public void onReceivedMessage(XHIMMessage xhimMessage) {
        DES3 mDES3 = new DES3();
        JSONObject jsonObject = new JSONObject();
        try {
            // A payload that fails to decrypt or parse ends handling here, so the message is
            // neither stored nor announced.
            jsonObject = new JSONObject(mDES3.decode(xhimMessage.contentData));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // optString returns an empty string for a missing type, so such messages take the ordinary
        // path below.
        if (jsonObject.optString("type").equals("isRead")) {
            try {
                String session_id = jsonObject.optString("session_id");
                String content = jsonObject.optString("content");

                // content holds one or more comma-separated message ids
                if (content.indexOf(",") != -1) {
                    // Example: content "12,15" gives ids 12 and 15, each marked read by fromId. A
                    // trailing comma adds no empty id because split drops trailing empty strings.
                    String[] msg_ids = content.split(",");
                    for (int i = 0; i < msg_ids.length; i++) {
                        CoreDB.updateReader(session_id, msg_ids[i], xhimMessage.fromId);
                    }
                } else {
                    CoreDB.updateReader(session_id, content, xhimMessage.fromId);
                }

                // This bean carries only the session id and the receipt's createtime.
                HistoryBean historyBean = new HistoryBean();
                historyBean.setSessionID(jsonObject.optString("session_id"));
                historyBean.setLastTime(jsonObject.optString("createtime"));
                CoreDB.updateHistoryTime(historyBean);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Fires even when the database updates above threw, because that catch only logs.
            AEvent.notifyListener("AEVENT_UPDATE_ISREAD", true, xhimMessage);


            return;
        }

        msgStr = jsonObject.toString();

        HistoryBean historyBean = new HistoryBean();
        historyBean.setType("group");
        historyBean.setGroupInfo(jsonObject.optString("group_info"));

        String session_id;
        // A non-empty real_session_id takes precedence, and the session is keyed and named by it
        // and nick_name. Otherwise session_id, name and avatar are used. Only this branch also
        // sets the text form of lastTime.
        if (!jsonObject.optString("real_session_id").isEmpty()) {
            session_id = jsonObject.optString("real_session_id");
            String nickName = jsonObject.optString("nick_name");
            historyBean.setGroup_avatar(jsonObject.optString("group_avatar"));
            historyBean.setGroupName(nickName);
            historyBean.setGroupId(session_id);
            historyBean.setSessionID(session_id);
            historyBean.setLastTime(xhimMessage.time + "");
            historyBean.setLastTimeLong(xhimMessage.time);
            historyBean.setConversation_id(jsonObject.optString("real_session_id"));


        } else {
            session_id = jsonObject.optString("session_id");
            String name = jsonObject.optString("name");
            historyBean.setGroup_avatar(jsonObject.optString("avatar"));
            historyBean.setGroupName(name);
            historyBean.setGroupId(session_id);
            historyBean.setSessionID(session_id);
            historyBean.setLastTimeLong(xhimMessage.time);
            historyBean.setConversation_id(jsonObject.optString("conversation_id"));
        }


        // The stored last message is the still-encrypted contentData, not the decoded JSON.
        historyBean.setLastMsg(xhimMessage.contentData);
        historyBean.setNewMsgCount(1);
        MLOC.addHistory(historyBean, false);
        CoreDB.updateHistoryAvatar(historyBean);
        // The per-session table is created before saveMessage writes the message for that session.
        CoreDB.createMsgTable(session_id);


        boolean isSave = !KeepLiveService.isSyncDate;
        // The conversation id comes from conversation_id even when the session is keyed by
        // real_session_id, and the type is the decoded JSON type field.
        MessageBean messageBean = MLOC.saveMessage(isSave, jsonObject.optString("msg_id"),
                session_id,
                jsonObject.optString("conversation_id"),
                xhimMessage.time,
                xhimMessage.contentData,
                xhimMessage.fromId,
                0,
                jsonObject.optString("type") + "",
                "",
                "",
                "",
                "",
                ""
        );

        // While syncing, the beans are kept in MLOC's temp lists, because the save flag passed
        // above was false.
        if (KeepLiveService.isSyncDate) {
            MLOC.tempMessageContentBeanList.add(messageBean);
            MLOC.tempMessageHistoryBeanList.add(historyBean);
        }


        AEvent.notifyListener("AEVENT_C2C_REV_MSG", true, xhimMessage);


    }


    /**
     * System messages skip decryption. The sender id serves as session, conversation and author,
     * and the SDK's numeric type is stored as text. The save flag is always true, whatever the
     * sync state.
     */
    @Override
    public void onReceivedSystemMessage(XHIMMessage xhimMessage) {

        HistoryBean historyBean = new HistoryBean();
        historyBean.setType("group");
        historyBean.setLastTimeLong(xhimMessage.time);
        historyBean.setLastMsg(xhimMessage.contentData);
        historyBean.setSessionID(xhimMessage.fromId);
        historyBean.setNewMsgCount(1);
        MLOC.addHistory(historyBean, false);
        CoreDB.createMsgTable(xhimMessage.fromId);


        MLOC.saveMessage(
                true,
                "",
                xhimMessage.fromId,
                xhimMessage.fromId,
                xhimMessage.time,
                xhimMessage.contentData,
                xhimMessage.fromId,
                0,
                xhimMessage.type + "",
                "",
                "",
                "",
                "",
                ""
        );


        AEvent.notifyListener("AEVENT_REV_SYSTEM_MSG", true, xhimMessage);
    }
}

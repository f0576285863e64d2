/*
 * Stores a user's chat-session list and per-session message logs in SQLite through the static
 * CoreDBManager, with one history table per user and one message table per session. The
 * constructor points HISTORY_TABLE at the current MLOC.userId, opens the database and creates that
 * table, and createMsgTable and several message methods reassign the shared static MSG_TABLE
 * before they touch a session's messages. Because MSG_TABLE is a single static field,
 * getMessageList, updateMessageSendStatus, getMessageSendStatus, deleteOneMsg, deleteOneMsgList
 * and removeHistory act on whichever session table was set last, so callers must point it at the
 * right session first. An AEVENT_RESET event closes the manager, and rows are handed back as
 * HistoryBean, MessageBean or JSON objects.
 */
package com.elbefen.imstarrtc.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.activity.C2CActivity;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.helper.NumAddSubMulDiv;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.utils.CoreDBManager;
import com.elbefen.imstarrtc.utils.IEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreDB implements IEventListener {
    private final String TEXTTAG = "CoreDB";
    /**
     * Holds the quoted history table name. The constructor replaces the default with a per-user
     * name, and because the field is static, every static method uses the table of the most
     * recently constructed user.
     */
    private static String HISTORY_TABLE = "historyListTable";
    /**
     * The current session's quoted message table name. It is shared by all methods and reassigned
     * by createMsgTable, getCountById, getIsReadMsg, setSendingMsgToFail, updateIsReadMsg,
     * updateReader, getReader and setMessage.
     */
    public static String MSG_TABLE = "allMsgTable";

    public CoreDB(Context context) {
        // This must run before any query, because the static history methods read HISTORY_TABLE.
        // For a user id "42", the name becomes "historyListTable_42" in double quotes.
        HISTORY_TABLE = tableName("historyListTable_", MLOC.userId);
        // Removing before adding re-registers this object for the global reset event, so that
        // dispatchEvent can close coreDBM when AEVENT_RESET fires.
        AEvent.removeListener("AEVENT_RESET", this);
        AEvent.addListener("AEVENT_RESET", this);//实现全局监听

        MLOC.d(TEXTTAG, "reset DB:" + MLOC.userId);
        // The database files live under the app's private data directory. initCoreDB receives the
        // "databases/" subfolder along with the user id.
        APP_DB_PATH = context.getApplicationInfo().dataDir + "/";
        Log.e("项目路径：", APP_DB_PATH);
        coreDBM.initCoreDB(APP_DB_PATH + "databases/", MLOC.userId);

        //历史列表
        String allHistoryListTable = "create table if not exists "
                + HISTORY_TABLE
                + "(id INTEGER PRIMARY KEY,"
                + "type TEXT ,"
                + "sessionID TEXT ,"
                + "conversation_id TEXT ,"
                + "group_id TEXT ,"
                + "newMsg INTEGER,"
                + "groupName TEXT,"
                + "group_avatar TEXT,"
                + "groupCreaterId TEXT,"
                + "lastMsg TEXT,"
                + "group_info TEXT,"
                + "lastTimeLong TEXT,"
                + "lastTime TEXT)";
        // "if not exists" lets each new instance run this statement again without failing when the
        // user's history table is already there.
        coreDBM.execSQL(allHistoryListTable);
    }

    /**
     * Builds a double-quoted SQL identifier from prefix plus id, doubling any embedded quote. For
     * example, "allMsgTable_" and a"b give "allMsgTable_a""b" with outer quotes, so ids with
     * spaces or quotes still form one table name.
     */
    private static String tableName(String prefix, String id) {
        return "\"" + (prefix + id).replace("\"", "\"\"") + "\"";
    }

    /**
     * Switches MSG_TABLE to the table of this conversation and creates it if it is missing. Later
     * calls that do not set MSG_TABLE themselves will work on this table.
     */
    public static void createMsgTable(String conversation_id) {
        MSG_TABLE = tableName("allMsgTable_", conversation_id);
        String allMsgTable = "create table if not exists " + MSG_TABLE + "(id INTEGER PRIMARY KEY,"
                + "msgId TEXT,"
                + "sessionID TEXT,"
                + "conversation_id TEXT,"
                + "fromId TEXT,"
                + "atId TEXT,"
                + "msg TEXT,"
                + "isRead INTEGER,"
                + "reader TEXT,"
                + "type TEXT,"
                + "myAvatar TEXT,"
                + "otherAvatar TEXT,"
                + "myName TEXT,"
                + "otherName TEXT,"
                + "sendStatus TEXT,"
                + "msg_organize INTEGER,"
                + "time TEXT)";
        coreDBM.execSQL(allMsgTable);
    }

    @Override
    public void dispatchEvent(String aEventID, boolean success, Object eventObj) {
        // Only the reset event is handled, and other event ids fall through with no effect. After
        // the close, the next CoreDB construction calls initCoreDB again.
        switch (aEventID) {
            case "AEVENT_RESET":
                if (coreDBM != null) {
                    coreDBM.close();
                }
                break;
        }
    }

    /**
     * These are the values stored in the history table's type column. The shown queries filter on
     * HISTORY_TYPE_GROUP, and getHistory and removeHistory filter on whatever type the caller
     * passes.
     */
    public final static String HISTORY_TYPE_GROUP = "group",
            HISTORY_TYPE_VOIP = "voip",
            HISTORY_TYPE_C2C = "c2c";

    /**
     * One static manager serves every instance and static method. Static initialisation runs at
     * class load, so it exists before the constructor calls initCoreDB on it.
     */
    public static CoreDBManager coreDBM = new CoreDBManager();
    public static String APP_DB_PATH = "";


    /**
     * Returns one {conversation_id, createtime} object for each group history row, with the newest
     * row id first. createtime is lastTimeLong unless the rule below picks lastTime.
     */
    public static JSONArray getCreateTimeById() {
        JSONArray msg = new JSONArray();
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where type=? order by id desc", new String[]{HISTORY_TYPE_GROUP});
        while (null != coreRec && coreRec.moveToNext()) {
            String group_id = coreRec.getString(coreRec.getColumnIndex("conversation_id"));
            String lastTimeLong = coreRec.getString(coreRec.getColumnIndex("lastTimeLong"));
            String lastTime = coreRec.getString(coreRec.getColumnIndex("lastTime"));
            coreRec.getString(coreRec.getColumnIndex("group_info"));

            String max_time = lastTimeLong;

            // An empty lastTime keeps lastTimeLong. Otherwise, lastTime replaces it when
            // NumAddSubMulDiv.subStr(lastTimeLong, lastTime) parses to zero or less. A result that
            // Long.valueOf cannot parse throws out of the method.
            if (!lastTime.isEmpty() && Long.valueOf(NumAddSubMulDiv.subStr(lastTimeLong, lastTime)) <= 0) {
                max_time = lastTime;
            }
            try {
                JSONObject groupObj = new JSONObject();
                groupObj.put("conversation_id", group_id);
                groupObj.put("createtime", max_time);
                msg.put(groupObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (coreRec != null) coreRec.close();
        return msg;
    }

    /*
    获取所有历史列表
     */
    public List<HistoryBean> getHistory(String type) {
        // Rows of the given type are listed by lastTimeLong, descending. Each one is copied into a
        // HistoryBean, and the type argument is reused as the bean's type.
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where type=? order by lastTimeLong desc", new String[]{type});
        List<HistoryBean> beans = new ArrayList<HistoryBean>();
        while (null != coreRec && coreRec.moveToNext()) {
            HistoryBean bean = new HistoryBean();

            int id = coreRec.getInt(coreRec.getColumnIndex("id"));
            String sessionID = coreRec.getString(coreRec.getColumnIndex("sessionID"));
            String conversation_id = coreRec.getString(coreRec.getColumnIndex("conversation_id"));
            int newMsg = coreRec.getInt(coreRec.getColumnIndex("newMsg"));
            String lastMsg = coreRec.getString(coreRec.getColumnIndex("lastMsg"));
            String lastTime = coreRec.getString(coreRec.getColumnIndex("lastTime"));
            String lastTimeLong = coreRec.getString(coreRec.getColumnIndex("lastTimeLong"));
            String groupName = coreRec.getString(coreRec.getColumnIndex("groupName"));
            String avatar = coreRec.getString(coreRec.getColumnIndex("group_avatar"));
            String groupCreaterId = coreRec.getString(coreRec.getColumnIndex("groupCreaterId"));
            String groupId = coreRec.getString(coreRec.getColumnIndex("group_id"));
            String groupInfo = coreRec.getString(coreRec.getColumnIndex("group_info"));

            bean.setId(id);
            bean.setSessionID(sessionID);
            bean.setConversation_id(conversation_id);
            bean.setNewMsgCount(newMsg);
            bean.setLastMsg(lastMsg);
            bean.setLastTime(lastTime);
            // Long.valueOf throws on a null or non-numeric lastTimeLong, so every history row is
            // expected to hold a numeric string here.
            bean.setLastTimeLong(Long.valueOf(lastTimeLong));
            bean.setGroupName(groupName);
            bean.setGroup_avatar(avatar);
            bean.setGroupCreaterId(groupCreaterId);
            bean.setGroupId(groupId);
            bean.setGroupInfo(groupInfo);
            bean.setType(type);
            beans.add(bean);
        }
        if (coreRec != null) coreRec.close();
        return beans;
    }

    /*
    是否有这个单聊
     */
    public static boolean isExistenceC2C(String sessionId) {
        // Matches on sessionID alone, whatever the row's type, so a group row with that sessionID
        // also counts as existing.
        boolean isExistence = false;
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where sessionID=?", new String[]{sessionId});
        while (null != coreRec && coreRec.moveToNext()) {
            isExistence = true;
            break;
        }
        if (coreRec != null) coreRec.close();
        return isExistence;
    }

    /**
     * Writes lastTime only when a history row with this sessionID already exists. With no match,
     * the loop body never runs and nothing changes.
     */
    public static void updateHistoryTime(HistoryBean beans) {
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where sessionID=?", new String[]{beans.getSessionID()});
        while (null != coreRec && coreRec.moveToNext()) {
            if (coreRec != null) coreRec.close();
            coreDBM.execSQL("UPDATE " + HISTORY_TABLE + " SET lastTime = ? where sessionID=?", new Object[]{beans.getLastTime(),beans.getSessionID()});
            break;
        }
        if (coreRec != null) coreRec.close();
    }
    /**
     * Same pattern as updateHistoryTime, but for group_avatar: a sessionID with no history row
     * changes nothing.
     */
    public static void updateHistoryAvatar(HistoryBean beans) {
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where sessionID=?", new String[]{beans.getSessionID()});
        while (null != coreRec && coreRec.moveToNext()) {
            if (coreRec != null) coreRec.close();
            coreDBM.execSQL("UPDATE " + HISTORY_TABLE + " SET group_avatar = ? where sessionID=?", new Object[]{beans.getGroup_avatar(),beans.getSessionID()});
            break;
        }
        if (coreRec != null) coreRec.close();
    }

    /*
    更新群组信息
     */
    public void updateHistory(HistoryBean beans) {
        // Looks the row up by group_id rather than sessionID. group_info is rewritten on every row
        // with that group_id, and only if at least one exists.
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where group_id=?", new String[]{beans.getGroupId()});
        while (null != coreRec && coreRec.moveToNext()) {
            if (coreRec != null) coreRec.close();
            coreDBM.execSQL("UPDATE " + HISTORY_TABLE + " SET group_info = ? where group_id=?", new Object[]{beans.getGroupInfo(), beans.getGroupId()});
            break;
        }
        if (coreRec != null) coreRec.close();
    }

//    插入或更新群聊列表
    public void addHistory(HistoryBean beans, Boolean isOpened) {
        //如果是群聊，群id不能为空,且如果是其他人我才进行更新，如果是我自己，那什么都不处理
        if (beans.getGroupId() == null || beans.getType() == null) {
            return;
        }
        // Upsert keyed by sessionID. An existing row is updated and the method returns, and only
        // when no row matches does it fall through to the insert below.
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where sessionID=?", new String[]{beans.getSessionID()});
        //如果有这个群的话
        while (null != coreRec && coreRec.moveToNext()) {
            int id = coreRec.getInt(coreRec.getColumnIndex("id"));
            beans.setId(id);
            // Unread count example: a stored newMsg of 2 becomes 3 when the chat is not open. When
            // the chat is open, the count is reset to 0 instead.
            if (!isOpened) {
                //消息数+1
                int newMsgCount = coreRec.getInt(coreRec.getColumnIndex("newMsg"));
                beans.setNewMsgCount(newMsgCount + 1);
            } else {
                beans.setNewMsgCount(0);
            }
            if (coreRec != null) coreRec.close();
            //有conversation_id
            if (!beans.getConversation_id().isEmpty()) {
                coreDBM.execSQL("UPDATE " + HISTORY_TABLE + " SET newMsg = ?, lastMsg = ?, groupName = ?, lastTimeLong = ?, group_id = ?, conversation_id = ? where sessionID=?",
                        new Object[]{beans.getNewMsgCount(), beans.getLastMsg(), beans.getGroupName(), beans.getLastTimeLong(), beans.getGroupId(), beans.getConversation_id(), beans.getSessionID()});
            } else {
                coreDBM.execSQL("UPDATE " + HISTORY_TABLE + " SET newMsg = ?, lastMsg = ?, groupName = ?, lastTimeLong = ?, group_id = ? where sessionID=?",
                        new Object[]{beans.getNewMsgCount(), beans.getLastMsg(), beans.getGroupName(), beans.getLastTimeLong(), beans.getGroupId(), beans.getSessionID()});
            }
            return;
        }
        if (coreRec != null) coreRec.close();

//        不能自己给自己创建群
        if (beans.getSessionID().equals(MLOC.userId)) return;
//        没添加过的会话
        if (isOpened) {
            // When the chat is not open, the insert keeps whatever count the caller put in the
            // bean rather than computing one.
            beans.setNewMsgCount(0);
        }

        coreDBM.execSQL("insert into " + HISTORY_TABLE + "(type,sessionID,conversation_id,newMsg,lastMsg,lastTime,lastTimeLong," +
                        "groupName,group_avatar,groupCreaterId," +
                        "group_id," +
                        "group_info)" +
                        " values(?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{beans.getType(), beans.getSessionID(),
                        beans.getConversation_id(), beans.getNewMsgCount(), beans.getLastMsg(),
                        beans.getLastTime(), beans.getLastTimeLong(), beans.getGroupName(),
                        beans.getGroup_avatar(), beans.getGroupCreaterId(),
                        beans.getGroupId(),
                        beans.getGroupInfo()});
    }

    /*
   移除列表组
    */
    public void removeHistory(HistoryBean beans) {
        // Both the history row and the messages are removed. The message delete uses the current
        // MSG_TABLE, so it must already point at this session's table.
        if (beans.getSessionID() == null || beans.getType() == null) {
            return;
        }
        coreDBM.execSQL("delete from " + HISTORY_TABLE + " where type=? and sessionID=?", new Object[]{beans.getType(), beans.getSessionID()});
        coreDBM.execSQL("delete from " + MSG_TABLE + " where sessionID=?", new Object[]{beans.getSessionID()});
    }

    //根据会话id查找自己是否在组

    public static Boolean getGroupId(String conversation_id) {

        // Returns true as soon as any history row has this value as its group_id, and false when
        // none does.
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where group_id = ?", new String[]{conversation_id});
        while (null != coreRec && coreRec.moveToNext()) {
            coreRec.close();
            return true;
        }
        if (coreRec != null) coreRec.close();
        return false;
    }

    //    查询历史消息最大的组和组内消息数
    public static JSONObject getCountById(String sessionID) {
        // The aggregate query yields a single row. "max" is the highest msg_organize group in this
        // session's table and "count" is how many messages that group holds, so a caller can tell
        // how full the latest group is.
        MSG_TABLE = tableName("allMsgTable_", sessionID);
        JSONObject info = new JSONObject();
        Cursor coreRec = coreDBM.rawQuery("select msg_organize,count(*) as count from " + MSG_TABLE + " where msg_organize = (select max(msg_organize) from " + MSG_TABLE + ")", new String[]{});
        while (null != coreRec && coreRec.moveToNext()) {
            try {
                info.put("count", coreRec.getInt(coreRec.getColumnIndex("count")));
                info.put("max", coreRec.getInt(coreRec.getColumnIndex("msg_organize")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (coreRec != null) coreRec.close();
        return info;
    }

    //    查询别人未读消息
    public static JSONArray getIsReadMsg(String sessionID) {
        // Collects messages in this session's table that others sent (fromId not the current user)
        // and that still have isRead 0. Each one is returned as fromId, msg_id and type.
        MSG_TABLE = tableName("allMsgTable_", sessionID);
        JSONArray msg = new JSONArray();
        Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where fromId <> ? and isRead = 0", new String[]{MLOC.userId});
        while (null != coreRec && coreRec.moveToNext()) {
            try {
                JSONObject object = new JSONObject();
                object.put("fromId", coreRec.getString(coreRec.getColumnIndex("fromId")));
                object.put("msg_id", coreRec.getString(coreRec.getColumnIndex("msgId")));
                object.put("type", coreRec.getString(coreRec.getColumnIndex("type")));
                msg.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (coreRec != null) coreRec.close();
        return msg;
    }

    //    查询自己未发送成功的消息
    public static void setSendingMsgToFail() {
        // Walks every group history row and rewrites sendStatus values "1", "0" and "" to "3" in
        // each session's message table. MSG_TABLE is left pointing at the last table processed.
        Cursor coreRec = coreDBM.rawQuery("select * from " + HISTORY_TABLE + " where type=? order by id desc", new String[]{HISTORY_TYPE_GROUP});
        while (null != coreRec && coreRec.moveToNext()) {
            String sessionID = coreRec.getString(coreRec.getColumnIndex("sessionID"));
            MSG_TABLE = tableName("allMsgTable_", sessionID);
            coreDBM.execSQL("UPDATE " + MSG_TABLE + " SET sendStatus=? where sendStatus in(?,?,?)",
                    new Object[]{"3", "1", "0", ""});
        }
        if (coreRec != null) coreRec.close();
    }

    //更新是否已读
    public static void updateIsReadMsg(String conversation_id, String msgId, int isRead) {
        // isRead is used as a counter here: it is incremented for the message, not set to the
        // isRead argument. The update only happens if the table holds at least one row whose
        // sessionID equals conversation_id.
        MSG_TABLE = tableName("allMsgTable_", conversation_id);
        Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where sessionID=?", new String[]{conversation_id});
        while (null != coreRec && coreRec.moveToNext()) {
            coreDBM.execSQL("UPDATE " + MSG_TABLE + " SET isRead=isRead+1 where msgId=?", new Object[]{msgId});
            break;
        }
        if (coreRec != null) coreRec.close();
    }
    //更新已读未读信息
    public static void updateReader(String conversation_id, String msgId, String userId) {
        // reader is a comma-terminated list of user ids. Prefixing a comma makes the containment
        // check match whole ids: with "u1,u2," and user "u2", ",u1,u2," contains ",u2,", so the
        // method returns without counting twice.
        MSG_TABLE = tableName("allMsgTable_", conversation_id);
        String reader = getReader(conversation_id, msgId);
        if (reader != null && ("," + reader).contains("," + userId + ",")) {
            return;
        }
//       先添加已读数量
        updateIsReadMsg(conversation_id, msgId, 1);
        // A non-empty list gets "userId," appended through SQL concatenation. A null or empty list
        // is replaced with "userId," in the else branch, because concatenating onto a NULL column
        // in SQLite yields NULL.
        if (reader != null && !reader.isEmpty()) {
            Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where sessionID=?", new String[]{conversation_id});
            while (null != coreRec && coreRec.moveToNext()) {
                coreDBM.execSQL("UPDATE " + MSG_TABLE + " SET reader = reader||? where msgId=?", new Object[]{userId + ",", msgId});
                break;
            }
            if (coreRec != null) coreRec.close();
        } else {
            Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where sessionID=?", new String[]{conversation_id});
            while (null != coreRec && coreRec.moveToNext()) {
                coreDBM.execSQL("UPDATE " + MSG_TABLE + " SET reader = ? where msgId=?", new Object[]{userId + ",", msgId});
                break;
            }
            if (coreRec != null) coreRec.close();
        }
    }

    //    获取当前已读未读列表
    public static String getReader(String conversation_id, String msgId) {
        // Returns the reader list of the last row matching msgId. It is "" when no row matches,
        // and whatever getString yields when the column is NULL.
        MSG_TABLE = tableName("allMsgTable_", conversation_id);
        String reader = "";
        Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where msgId = ?", new String[]{msgId});
        while (null != coreRec && coreRec.moveToNext()) {
            try {
                reader = coreRec.getString(coreRec.getColumnIndex("reader"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (coreRec != null) coreRec.close();
        return reader;
    }

    /**
     * Holds the callback most recently passed to getMessageList.
     */
    LoadDataBaseInterface loadInterface;

    /**
     * 从数据库中查询消息
     *
     * @param organize organize表示消息列表的分组的位置
     */
    public List<MessageBean> getMessageList(C2CActivity con, int organize, int fetchSize, LoadDataBaseInterface loadInterface) {
        // Reads from the current MSG_TABLE, which the caller must have set to this conversation.
        // organize names a msg_organize group, and fetchSize caps the rows read from each group.
        this.loadInterface = loadInterface;
        List<MessageBean> beans = new ArrayList<>();
        // A group number of zero or below means there is nothing older to load. The callback is
        // told false and an empty list comes back.
        if (organize <= 0) {
            //加载完成的时候返回
            loadInterface.loadResult(false);
            return beans;
        }
        // Tries at most two groups: when one gives fewer than fetchSize rows, the group before it
        // is read as well and con.msgloadpage drops by one.
        for (int i = 0; i < 2; i++) {
            // Each pass reads the newest fetchSize rows of one group. Inserting each at index 0
            // turns the descending query into ascending id order, and an older group's rows end up
            // in front of the newer ones.
            Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where msg_organize= " + organize + " order by id desc limit " + fetchSize, new String[]{});
            while (null != coreRec && coreRec.moveToNext()) {
                MessageBean messbean = new MessageBean();
                //缓存数据到内存
                int id = coreRec.getInt(coreRec.getColumnIndex("id"));
                String msgId = coreRec.getString(coreRec.getColumnIndex("msgId"));
                String sessionID = coreRec.getString(coreRec.getColumnIndex("sessionID"));
                String conversation_id = coreRec.getString(coreRec.getColumnIndex("conversation_id"));
                String fromId = coreRec.getString(coreRec.getColumnIndex("fromId"));
                String msg = coreRec.getString(coreRec.getColumnIndex("msg"));
                int isRead = coreRec.getInt(coreRec.getColumnIndex("isRead"));
                String reader = coreRec.getString(coreRec.getColumnIndex("reader"));
                String type = coreRec.getString(coreRec.getColumnIndex("type"));
                String time = coreRec.getString(coreRec.getColumnIndex("time"));
                String myAvatar = coreRec.getString(coreRec.getColumnIndex("myAvatar"));
                String otherAvatar = coreRec.getString(coreRec.getColumnIndex("otherAvatar"));
                String myName = coreRec.getString(coreRec.getColumnIndex("myName"));
                String otherName = coreRec.getString(coreRec.getColumnIndex("otherName"));
                String sendStatus = coreRec.getString(coreRec.getColumnIndex("sendStatus"));
                int msg_organize = coreRec.getInt(coreRec.getColumnIndex("msg_organize"));

                messbean.setId(id);
                messbean.setMsgId(msgId);
                messbean.setSessionID(sessionID);
                messbean.setConversation_id(conversation_id);
                messbean.setFromId(fromId);
                messbean.setMsg(msg);
                messbean.setTimeLong(Long.valueOf(time));
                messbean.setIsRead(isRead);
                messbean.setReader(reader);
                messbean.setType(type);
                messbean.setMyAvatar(myAvatar);
                messbean.setOtherAvatar(otherAvatar);
                messbean.setMyName(myName);
                messbean.setOtherName(otherName);
                messbean.setSendStatus(sendStatus);
                messbean.setMsg_organize(msg_organize);

                beans.add(0, messbean);
            }
            if (coreRec != null) coreRec.close();
            // Example with fetchSize 20: group 5 yields 8 rows, so organize and msgloadpage drop
            // and group 4 is read. If 8 plus group 4's rows still total under 20, both are
            // decremented a second time before the loop ends.
            if (beans.size() >= fetchSize) {
                break;
            } else {
                organize -= 1;
                con.msgloadpage -= 1;
            }
        }
        // Reports true whenever organize started above zero, even if no rows were found.
        loadInterface.loadResult(true);
        return beans;
    }

    /**
     * Uses the current MSG_TABLE. The update runs once for each row with this msgId, writing the
     * same value each time, and does nothing if the message is absent.
     */
    public static void updateMessageSendStatus(String msgId, String sendStatus) {
        Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where msgId = ?", new String[]{msgId});
        while (null != coreRec && coreRec.moveToNext()) {
            coreDBM.execSQL("update " + MSG_TABLE + " set sendStatus = ? where msgId = ?", new Object[]{sendStatus, msgId});
        }
        if (coreRec != null) coreRec.close();
    }

    /**
     * Returns the status of the last row matching msgId in the current MSG_TABLE, or "" when there
     * is none.
     */
    public static String getMessageSendStatus(String msgId) {
        String sendStatus = "";
        Cursor coreRec = coreDBM.rawQuery("select sendStatus from " + MSG_TABLE + " where msgId = ?", new String[]{msgId});
        while (null != coreRec && coreRec.moveToNext()) {
            sendStatus = coreRec.getString(coreRec.getColumnIndex("sendStatus"));
        }
        if (coreRec != null) coreRec.close();
        return sendStatus;
    }

    //    保存到数据库或更新数据库
    public void setMessage(MessageBean bean) {
        // Upsert keyed by msgId in the sender session's table. It does not create that table, so
        // createMsgTable must have been run for the same name first.
        MSG_TABLE = tableName("allMsgTable_", bean.getSessionID());
        Cursor coreRec = coreDBM.rawQuery("select * from " + MSG_TABLE + " where msgId = ?", new String[]{bean.getMsgId()});
        //如果数据库中已经存在，则更新
        while (null != coreRec && coreRec.moveToNext()) {
            // An existing message only has msg, sendStatus, isRead and reader refreshed. Its ids,
            // names, avatars, group and time stay as first stored.
            coreDBM.execSQL("update " + MSG_TABLE + " set msg = ?, sendStatus = ?, isRead = ?, reader = ? where msgId = ?", new Object[]{bean.getMsg(), bean.getSendStatus(), bean.getIsRead(), bean.getReader(), bean.getMsgId()});
            if (coreRec != null) coreRec.close();
            return;
        }

        // The time column is TEXT, so timeLong is stored as its decimal string. getMessageList
        // parses it back with Long.valueOf.
        coreDBM.execSQL("insert into " + MSG_TABLE + " (" +
                        "msgId,sessionID,conversation_id," +
                        "fromId," +

                        "msg,isRead," +
                        "reader,type,myAvatar,otherAvatar," +
                        "myName,otherName,sendStatus," +

                        "msg_organize,time)" +
                        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{bean.getMsgId(), bean.getSessionID(), bean.getConversation_id(),
                        bean.getFromId(),
                        bean.getMsg(),
                        bean.getIsRead(),
                        bean.getReader(), bean.getType(), bean.getMyAvatar(),
                        bean.getOtherAvatar(), bean.getMyName(), bean.getOtherName(),
                        bean.getSendStatus(),
                        bean.getMsg_organize(), "" + bean.getTimeLong()});

        if (coreRec != null) coreRec.close();
    }

    //    删除某个message
    public boolean deleteOneMsg(String msgId) {
        try {
            coreDBM.execSQL("delete from " + MSG_TABLE + " where msgId=?", new Object[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // 退出或删除群聊时执行操作
    public boolean deleteOneMsgList(String sessionID) {
        try {
            //                删除allmsg表
            coreDBM.execSQL("DROP TABLE IF EXISTS " + MSG_TABLE);
            //            删除conversation
            coreDBM.execSQL("delete from " + HISTORY_TABLE + " where sessionID=?", new Object[]{sessionID});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //    加载历史消息时执行异步操作
    public interface LoadDataBaseInterface {
        void loadResult(Boolean isLoad);
    }

}

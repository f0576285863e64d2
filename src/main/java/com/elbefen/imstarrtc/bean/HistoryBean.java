/*
 * Holds the data for one conversation row. Every field has a getter and a setter except id, which
 * can only be set. No method checks or derives a value, so each field returns exactly what was
 * last stored, null included.
 */
package com.elbefen.imstarrtc.bean;

/**
 * One conversation row of the history list. Strings default to "" and times to 0, as the
 * readers call isEmpty() and Long.valueOf() on them; groupId and type stay null until set (CoreDB
 * skips a row without them).
 */
public class HistoryBean {
    private int id;
    private String type;
    private String sessionID = "";
    private String conversation_id = "";
    private String groupId;
    /**
     * Starts at 0, and the setter stores any int, negatives included, without clamping.
     */
    private int newMsgCount;
    private String groupName = "";
    private String group_avatar = "";
    private String groupCreaterId = "";
    private String lastMsg = "";
    private String groupInfo = "";
    /**
     * The time is held twice, as this long and as the text in lastTime. The two setters are
     * independent, so nothing in the bean keeps the two values in step.
     */
    private long lastTimeLong;
    private String lastTime = "";

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroup_avatar() {
        return group_avatar;
    }

    public void setGroup_avatar(String group_avatar) {
        this.group_avatar = group_avatar;
    }

    public String getGroupCreaterId() {
        return groupCreaterId;
    }

    public void setGroupCreaterId(String groupCreaterId) {
        this.groupCreaterId = groupCreaterId;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public String getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(String groupInfo) {
        this.groupInfo = groupInfo;
    }

    public long getLastTimeLong() {
        return lastTimeLong;
    }

    public void setLastTimeLong(long lastTimeLong) {
        this.lastTimeLong = lastTimeLong;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }
}

/*
 * Holds one chat message. Each field is private with a getter and a setter, except id, which can
 * only be set. Strings start as "" and numbers as 0, so a fresh bean never returns null until a
 * setter stores one.
 */
package com.elbefen.imstarrtc.bean;

/**
 * One stored chat message (a row of a conversation's message table).
 */
public class MessageBean {
    private int id;
    /**
     * msgId, sessionID and conversation_id are independent strings; the bean neither links them
     * nor rejects empty values.
     */
    private String msgId = "";
    private String sessionID = "";
    private String conversation_id = "";
    private String fromId = "";
    private String msg = "";
    /**
     * isRead is an int rather than a boolean, and any int stored through setIsRead comes back
     * unchanged.
     */
    private int isRead;
    private String reader = "";
    private String type = "";
    private String myAvatar = "";
    private String otherAvatar = "";
    private String myName = "";
    private String otherName = "";
    private String sendStatus = "";
    /**
     * msg_organize is likewise an unchecked int that starts at 0.
     */
    private int msg_organize;
    /**
     * This is the message's only time field, and it reads 0 until setTimeLong is called.
     */
    private long timeLong;

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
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

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getReader() {
        return reader;
    }

    public void setReader(String reader) {
        this.reader = reader;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMyAvatar() {
        return myAvatar;
    }

    public void setMyAvatar(String myAvatar) {
        this.myAvatar = myAvatar;
    }

    public String getOtherAvatar() {
        return otherAvatar;
    }

    public void setOtherAvatar(String otherAvatar) {
        this.otherAvatar = otherAvatar;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getMsg_organize() {
        return msg_organize;
    }

    public void setMsg_organize(int msg_organize) {
        this.msg_organize = msg_organize;
    }

    public long getTimeLong() {
        return timeLong;
    }

    public void setTimeLong(long timeLong) {
        this.timeLong = timeLong;
    }
}

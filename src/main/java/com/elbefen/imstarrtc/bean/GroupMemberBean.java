package com.elbefen.imstarrtc.bean;

/**
 * One member tile of a group ("btnAdd" as user id marks the add tile).
 */
public class GroupMemberBean {
    private String user_id = "";
    private String name = "";
    private String avatar = "";

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}

package com.elbefen.imstarrtc.bean;

/**
 * Sync state of the address book for one account (greenDAO entity keyed by the account id): the
 * last sync stamps ("yyyy-MM-dd HH:mm:ss") and the paging cursor of /get_user.
 */
public class UserTimeDBBean {
    public String id;
    public String usertime;
    public String groupTime;
    public String roleTime;
    public int currentPages;
    public int totalPages;
}

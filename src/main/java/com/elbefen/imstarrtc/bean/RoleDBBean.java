package com.elbefen.imstarrtc.bean;

/**
 * A position of the address book (greenDAO entity, table ROLE_DBBEAN; also read by fastjson from the
 * "role" list of /get_user). name is the key the filter highlights by, title the text shown;
 * group_id is the department the position belongs to.
 */
public class RoleDBBean {
    public Long id;
    public String name;
    public String title;
    public Long group_id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

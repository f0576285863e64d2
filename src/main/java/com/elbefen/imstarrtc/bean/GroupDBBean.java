package com.elbefen.imstarrtc.bean;

/**
 * A department of the address book (greenDAO entity, table GROUP_DBBEAN; also read by fastjson from
 * the "group" list of /get_user). code is the id path from the top department down to this one,
 * for example "1_5_9".
 */
public class GroupDBBean {
    public Long id;
    public String name;
    public String parent_id;
    public String code;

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

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getCodes() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

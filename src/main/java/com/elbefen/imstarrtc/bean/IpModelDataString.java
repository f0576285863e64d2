package com.elbefen.imstarrtc.bean;

/**
 * The server's reply envelope whose data is a (DES3) string.
 */
public class IpModelDataString {
    private int code;
    private String data = "";
    private String message = "";

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}

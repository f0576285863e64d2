package com.elbefen.imstarrtc.bean;

/**
 * The reply of RetrofitService.getIpMsg (nothing reads its fields).
 */
public class IpModel {
}

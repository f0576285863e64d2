/*
 * Callback interface whose single method receives a boolean success flag.
 */
package com.elbefen.imstarrtc.helper;

/**
 * 初始化服务加载完成后的通知接口
 *
 */
public interface InitServiceLoadInterface {
    void loadResult(boolean success);
}

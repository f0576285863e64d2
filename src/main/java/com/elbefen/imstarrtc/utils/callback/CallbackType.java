/*
 * Defines the kinds of callback; its one constant stands for the contact-choosing screen's
 * callback.
 */
package com.elbefen.imstarrtc.utils.callback;

public enum CallbackType {

    //选人界面的回调
    CHOOSE_CONTACT

}

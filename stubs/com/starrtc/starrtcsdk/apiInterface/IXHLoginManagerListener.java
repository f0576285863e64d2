// Stand-in for the StarRTC IM SDK: tells when the client drops offline (on the main looper).
package com.starrtc.starrtcsdk.apiInterface;

public interface IXHLoginManagerListener {
    /** The relay could not be reached while polling. */
    void onConnectionLost();

    /** The relay no longer holds this user's login (logged out elsewhere or the server forgot it). */
    void onKicked();
}

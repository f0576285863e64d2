// Stand-in for the StarRTC IM SDK: one IM message as sent or received through the relay.
package com.starrtc.starrtcsdk.core.im.message;

public class XHIMMessage {
    public String fromId;
    public String contentData;
    /** seconds since the epoch */
    public long time;
    /** the relay kind: "c2c", "group" or "system" */
    public String type;
}

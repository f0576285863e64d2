package com.elbefen.imstarrtc.utils;

/**
 * Receives the named events sent through {@link AEvent}.
 */
public interface IEventListener {
    void dispatchEvent(String aEventID, boolean success, Object eventObj);
}

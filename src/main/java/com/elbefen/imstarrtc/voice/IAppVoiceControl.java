package com.elbefen.imstarrtc.voice;

/**
 * Told by {@link AppVoiceControl} when a voice clip stops playing.
 */
public interface IAppVoiceControl {
    /**
     * Playback of filePath ended (or was stopped: then filePath is "").
     */
    void completionListenerClick(String filePath);
}

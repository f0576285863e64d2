package com.elbefen.imstarrtc.utils.callback;

import java.util.HashMap;
import java.util.Map;

/** Process-wide callbacks by type: the program registers them, screens look them up and call them. */
public class CallbackManager {
    private static final CallbackManager INSTANCE = new CallbackManager();
    private final Map<CallbackType, IGlobalCallback> callbacks = new HashMap<>();

    public static CallbackManager getInstance() {
        return INSTANCE;
    }

    public synchronized CallbackManager addCallback(CallbackType type, IGlobalCallback callback) {
        callbacks.put(type, callback);
        return this;
    }

    /** The registered callback, or null. */
    public synchronized IGlobalCallback getCallback(CallbackType type) {
        return callbacks.get(type);
    }
}

package com.elbefen.imstarrtc.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named events: listeners register per event id and are told of each notification on the main
 * thread (most of them redraw views). A notification sent on the main thread is delivered at once;
 * one sent from another thread is posted to the main thread, and reaches only the listeners that
 * are still registered when it runs.
 */
public class AEvent {
    private static final Map<String, List<IEventListener>> listeners = new HashMap<>();

    public static void addListener(String eventId, IEventListener listener) {
        synchronized (listeners) {
            List<IEventListener> list = listeners.get(eventId);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(eventId, list);
            }
            if (!list.contains(listener)) list.add(listener);
        }
    }

    public static void removeListener(String eventId, IEventListener listener) {
        synchronized (listeners) {
            List<IEventListener> list = listeners.get(eventId);
            if (list != null) {
                list.remove(listener);
                if (list.isEmpty()) listeners.remove(eventId);
            }
        }
    }

    public static void notifyListener(final String eventId, final boolean success, final Object data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(eventId, success, data);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(eventId, success, data);
            }
        });
    }

    private static void deliver(String eventId, boolean success, Object data) {
        List<IEventListener> copy;
        synchronized (listeners) {
            List<IEventListener> list = listeners.get(eventId);
            if (list == null) return;
            copy = new ArrayList<>(list);
        }
        for (IEventListener listener : copy) {
            // A listener removed by an earlier one in this round is skipped.
            synchronized (listeners) {
                List<IEventListener> list = listeners.get(eventId);
                if (list == null || !list.contains(listener)) continue;
            }
            listener.dispatchEvent(eventId, success, data);
        }
    }
}

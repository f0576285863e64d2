// Stand-in for the StarRTC IM SDK client: logs in to, sends through and long-polls the stub server's IM relay (/im/...).
package com.starrtc.starrtcsdk.api;

import android.os.Handler;
import android.os.Looper;

import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class XHClient {
    private static final XHClient instance = new XHClient();
    private static final int POLL_WAIT_MS = 20000;

    public static XHClient getInstance() {
        return instance;
    }

    private final OkHttpClient http = new OkHttpClient.Builder().readTimeout(POLL_WAIT_MS * 3, TimeUnit.MILLISECONDS).build();
    // one thread for calls, so sends leave in the order they were made
    private final ExecutorService calls = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "XHClient-call");
        t.setDaemon(true);
        return t;
    });
    private final XHLoginManager loginManager = new XHLoginManager(this);
    private final XHChatManager chatManager = new XHChatManager(this);
    private final XHGroupManager groupManager = new XHGroupManager(this);
    private volatile String serverUrl = "";
    volatile String userId = "";
    private volatile boolean online;
    private Thread poller;
    private Call pollCall;

    /** Sets the server that runs the relay (e.g. "http://127.0.0.1:8090") and the user this client acts for. */
    public synchronized void initSDK(String serverUrl, String userId) {
        String url = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        if (!url.equals(this.serverUrl) || !userId.equals(this.userId)) {
            stopPolling();
        }
        this.serverUrl = url;
        this.userId = userId;
    }

    public boolean getIsOnline() {
        return online;
    }

    public XHLoginManager getLoginManager() {
        return loginManager;
    }

    public XHChatManager getChatManager() {
        return chatManager;
    }

    public XHGroupManager getGroupManager() {
        return groupManager;
    }

    interface Reply {
        Object data(JSONObject reply) throws JSONException;
    }

    /** POSTs a form (name, value, ...) to the relay on the call thread and answers cb on the main looper. */
    void post(final String path, final IXHResultCallback cb, final Reply reply, final String... form) {
        calls.execute(() -> {
            Object data = null;
            String error = null;
            try {
                FormBody.Builder body = new FormBody.Builder();
                for (int i = 0; i < form.length; i += 2) {
                    body.add(form[i], form[i + 1] == null ? "" : form[i + 1]);
                }
                JSONObject r = read(http.newCall(new Request.Builder().url(serverUrl + path).post(body.build()).build()));
                if (r.optInt("code") == 200) {
                    data = reply == null ? null : reply.data(r);
                } else {
                    error = r.optString("message", "relay answered " + r.optInt("code"));
                }
            } catch (IOException | JSONException | RuntimeException e) {
                error = e.toString();
            }
            if (cb != null) {
                final Object d = data;
                final String err = error;
                onMain(() -> {
                    if (err == null) {
                        cb.success(d);
                    } else {
                        cb.failed(err);
                    }
                });
            }
        });
    }

    /** Sends one message ("c2c" to a user, "group" to a group) and returns it as the SDK does. */
    XHIMMessage send(String kind, String targetId, String data, IXHResultCallback cb) {
        XHIMMessage m = new XHIMMessage();
        m.fromId = userId;
        m.contentData = data;
        m.time = System.currentTimeMillis() / 1000;
        m.type = kind;
        post("/im/send", cb, r -> r.getJSONObject("data").optLong("msgIndex"),
                "fromId", m.fromId, "targetId", targetId, "kind", kind, "contentData", data);
        return m;
    }

    private static JSONObject read(Call call) throws IOException, JSONException {
        try (Response response = call.execute()) {
            return new JSONObject(response.body().string());
        }
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized void startPolling() {
        stopPolling();
        online = true;
        poller = new Thread(this::pollLoop, "XHClient-poll");
        poller.setDaemon(true);
        poller.start();
    }

    synchronized void stopPolling() {
        online = false;
        poller = null;
        if (pollCall != null) {
            pollCall.cancel();
            pollCall = null;
        }
    }

    private synchronized Call nextPoll(Thread me) {
        if (poller != me) {
            return null;
        }
        HttpUrl url = HttpUrl.get(serverUrl + "/im/poll").newBuilder()
                .addQueryParameter("userId", userId).addQueryParameter("wait", "" + POLL_WAIT_MS).build();
        pollCall = http.newCall(new Request.Builder().url(url).build());
        return pollCall;
    }

    /** Ends this poller's session; lost: the relay could not be reached, else it refused the poll. */
    private synchronized void drop(Thread me, final boolean lost) {
        if (poller != me) {
            return;
        }
        stopPolling();
        onMain(() -> loginManager.dropped(lost));
    }

    private void pollLoop() {
        Thread me = Thread.currentThread();
        Call call;
        while ((call = nextPoll(me)) != null) {
            try {
                JSONObject r = read(call);
                if (r.optInt("code") != 200) {
                    drop(me, false);
                    return;
                }
                JSONArray items = r.optJSONArray("data");
                for (int i = 0; items != null && i < items.length(); i++) {
                    deliver(items.getJSONObject(i));
                }
            } catch (IOException | JSONException e) {
                drop(me, true);
                return;
            }
        }
    }

    private void deliver(JSONObject item) {
        final XHIMMessage m = new XHIMMessage();
        m.fromId = item.optString("fromId");
        m.contentData = item.optString("contentData");
        m.time = item.optLong("time");
        m.type = item.optString("kind");
        onMain(() -> {
            if ("group".equals(m.type)) {
                groupManager.received(m);
            } else if ("system".equals(m.type)) {
                if (!groupManager.receivedGroupEvent(m)) {
                    chatManager.receivedSystem(m);
                }
            } else {
                chatManager.received(m);
            }
        });
    }
}

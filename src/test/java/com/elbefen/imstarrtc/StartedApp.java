package com.elbefen.imstarrtc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.elbefen.imstarrtc.activity.Activity_Main_IM;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.utils.IEventListener;
import com.elbefen.stubserver.StubServer;
import com.starrtc.starrtcsdk.api.XHClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test support (not a test): the stub server on a free port, the launcher and the KeepLiveService it
 * starts, and the IM relay used as another user.
 */
public class StartedApp implements IEventListener {
    public final int port;
    public Intent serviceIntent;
    public KeepLiveService service;
    public ActivityController<Activity_Main_IM> launcher;
    private int listUpdates;
    private final Map<String, List<JSONObject>> inbox = new HashMap<>();

    public StartedApp() throws Exception {
        port = StubServer.start(0);
        System.setProperty("imstarrtc.server", "http://127.0.0.1:" + port);
    }

    /** The stub server alone, per test: {@code @Rule public final StartedApp.Server server = new StartedApp.Server();} */
    public static class Server extends ExternalResource {
        public int port;

        @Override
        protected void before() throws Exception {
            port = StubServer.start(0);
            System.setProperty("imstarrtc.server", "http://127.0.0.1:" + port);
        }

        @Override
        protected void after() {
            StubServer.stop(port);
        }
    }

    /** Starts the launcher (userId null: a new user) and its service; waits for login and the end of the first sync. */
    public StartedApp start(String userId) {
        XHClient.getInstance().getLoginManager().logout(); // a client another test left logged in
        MLOC.userId = userId == null ? "" : userId;
        if (userId != null) MLOC.saveSharedData(RuntimeEnvironment.getApplication(), "userId", userId);
        AEvent.addListener("AEVENT_UPDATE_MSG_LIST", this);
        launcher = Robolectric.buildActivity(Activity_Main_IM.class).setup();
        serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(KeepLiveService.class, serviceIntent).create().startCommand(0, 1).get();
        await(() -> XHClient.getInstance().getIsOnline() && listUpdates >= 2);
        return this;
    }

    @Override
    public void dispatchEvent(String aEventID, boolean success, Object eventObj) {
        listUpdates++;
    }

    public void stop() {
        AEvent.removeListener("AEVENT_UPDATE_MSG_LIST", this);
        XHClient.getInstance().getLoginManager().logout();
        if (service != null) service.onDestroy();
        StubServer.stop(port);
    }

    /** A column of a stored message (null when there is no such message or table). */
    public static String stored(String sessionId, String msgId, String column) {
        Cursor c = CoreDB.coreDBM.rawQuery("select " + column + " from \"allMsgTable_" + sessionId + "\" where msgId=?",
                new String[]{msgId});
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** The conversation row of sessionId (null when there is none). */
    public static HistoryBean history(String sessionId) {
        for (HistoryBean h : MLOC.getHistoryList(CoreDB.HISTORY_TYPE_GROUP)) {
            if (h.getSessionID().equals(sessionId)) return h;
        }
        return null;
    }

    /** Runs the main looper until cond holds (at most 20 s). */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** POSTs a form to the server, answers the reply's JSON. */
    public JSONObject post(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request request = new Request.Builder().url("http://127.0.0.1:" + port + path).post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Logs fromId in to the relay and sends it the DES3 of payload, as the app's IM client does. */
    public void send(String fromId, String kind, String targetId, JSONObject payload) throws Exception {
        post("/im/login", "userId", fromId);
        JSONObject r = post("/im/send", "fromId", fromId, "targetId", targetId, "kind", kind,
                "contentData", new DES3().encode(payload.toString()));
        if (r.optInt("code") != 200) throw new AssertionError(r.toString());
    }

    /**
     * Waits (at most 20 s, the main looper's clock moving on) for the relay to hand user an item of kind whose
     * type (its event, for kind "system") is type, and whose msg_id is msgId if given: answers it decoded, with its fromId.
     */
    public JSONObject received(String user, String kind, String type, String msgId) throws Exception {
        List<JSONObject> box = inbox.computeIfAbsent(user, k -> new ArrayList<>());
        boolean system = kind.equals("system");
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (JSONObject it : box) {
                if (!it.getString("kind").equals(kind)) continue;
                JSONObject m = new JSONObject(system ? it.getString("contentData") : new DES3().decode(it.getString("contentData")));
                if (type.equals(m.optString(system ? "event" : "type")) && (msgId == null || msgId.equals(m.optString("msg_id")))) {
                    box.remove(it);
                    return m.put("fromId", it.getString("fromId"));
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError(user + " got no " + type);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Request r = new Request.Builder().url("http://127.0.0.1:" + port + "/im/poll?userId=" + user + "&wait=100").build();
            try (Response response = new OkHttpClient().newCall(r).execute()) {
                JSONArray items = new JSONObject(response.body().string()).getJSONArray("data");
                for (int i = 0; i < items.length(); i++) box.add(items.getJSONObject(i));
            }
        }
    }

    /** A message as C2CActivity builds it (one-to-one: session_id is the sender; a group: the group id). */
    public static JSONObject message(String msgId, String fromId, String sessionId, String conversationId, String type,
                                     String content, long createtime) throws Exception {
        JSONObject m = new JSONObject();
        m.put("content", content);
        m.put("createtime", createtime);
        m.put("msg_id", msgId);
        m.put("msg_uid", fromId);
        m.put("avatar", "");
        m.put("session_id", sessionId);
        m.put("conversation_id", conversationId);
        m.put("type", type);
        m.put("user_name", "用户" + fromId);
        m.put("name", "会话" + sessionId);
        m.put("nick_name", "会话" + sessionId);
        m.put("group_info", "");
        return m;
    }
}

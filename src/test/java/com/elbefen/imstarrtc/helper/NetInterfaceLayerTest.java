/*
 * Calls NetInterfaceLayer and RetrofitHelper against a local server that the JUnit rule starts for
 * each test, after MLOC.init sets up the app state. Replies are JSON with a code field: ok asserts
 * code 200, and data decodes the data field with NetInterfaceLayer's des3 instance. The tests
 * build a group and read it back, store two messages and query them by time, and check the error
 * codes on both call paths.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.retrofit.RetrofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The backend calls the screens make, against the stand-in server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class NetInterfaceLayerTest {
    @Rule
    public final StartedApp.Server server = new StartedApp.Server();

    @Before
    public void init() {
        MLOC.init(RuntimeEnvironment.getApplication());
    }

    private static JSONObject ok(String reply) throws Exception {
        JSONObject jo = new JSONObject(reply);
        // The reply itself is the assertion message, so a failure shows what the server sent.
        assertEquals(reply, 200, jo.optInt("code"));
        return jo;
    }

    private static String data(String reply) throws Exception {
        return NetInterfaceLayer.des3.decode(ok(reply).optString("data"));
    }

    private static JSONObject user(String id, String name) throws Exception {
        return new JSONObject().put("user_id", id).put("name", name).put("avatar", "");
    }

    /** MsgGroupSettingHeaderAdapter, MessageGroupSettingActivity, C2CListActivity, IsReadMembersAdapter, KeepLiveService. */
    @Test
    public void groupCallsReadBackTheStoredGroup() throws Exception {
        JSONArray users = new JSONArray().put(user("100001", "张伟")).put(user("100002", "李娜"));
        // Create with the first two users, add a third, update the second, delete the first; the
        // read-back then holds the second and third users, in that order.
        ok(NetInterfaceLayer.http_createGroup("100000077", "", users));
        ok(NetInterfaceLayer.http_addGroupMember("100000077", new JSONArray().put(user("100003", "王强"))));
        ok(NetInterfaceLayer.http_updateGroupMember("100000077", "100002"));
        ok(NetInterfaceLayer.http_delGroupMember("100000077", "100001"));

        JSONArray members = new JSONArray(data(NetInterfaceLayer.http_getGroupInfo("100000077"))).optJSONObject(0).optJSONArray("users");
        assertEquals(2, members.length());
        assertEquals("李娜", members.optJSONObject(0).optString("name"));
        // The updated member carries last_read_at in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(members.optJSONObject(0).optString("last_read_at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("王强", members.optJSONObject(1).optString("name"));

        // The added member is in the group; the deleted one is in none, which gives an empty
        // array.
        assertEquals("[\"100000077\"]", data(NetInterfaceLayer.http_getUserGroupId("100003")));
        assertEquals("[]", data(NetInterfaceLayer.http_getUserGroupId("100001")));
        // Ids are passed comma-separated and the reply keeps their order, so index 1 is the third
        // user.
        JSONArray info = new JSONArray(data(NetInterfaceLayer.http_getUserInfo("100002,100003")));
        assertEquals(2, info.length());
        assertEquals("王强", info.optJSONObject(1).optString("name"));
    }

    /** MsgGroupSettingHeaderAdapter.sendMsg stores a message; KeepLiveService.getOnlineMsgData queries by createtime. */
    @Test
    public void sentMessagesComeBackByConversationAfterCreatetime() throws Exception {
        // The callback may run on another thread; the queue hands back the connect flag and the
        // code, waiting at most 10 s per send.
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        RetrofitHelper.RetrofitResultInterface rri = new RetrofitHelper.RetrofitResultInterface() {
            @Override
            public void Result(boolean connect, int code, String message, String extra, String sourceString) {
                results.add(new Object[]{connect, code});
            }

            @Override
            public void Progress(long progress) {
            }
        };
        // Two messages in the same conversation, 60 s apart.
        for (long t : new long[]{1700000000L, 1700000060L}) {
            JSONObject msg = new JSONObject().put("msg_id", "m" + t).put("conversation_id", "c55").put("session_id", "c55")
                    .put("createtime", t).put("type", "text").put("msg_uid", "100001").put("content", "{\"text\":\"t" + t + "\"}");
            RetrofitHelper.Retrofit_SendMsg(msg, rri);
            Object[] r = results.poll(10, TimeUnit.SECONDS);
            assertEquals(true, r[0]);
            assertEquals(200, r[1]);
        }

        // Asks for messages in c55 after createtime 1700000000; only the later message comes back,
        // so the bound itself is excluded.
        JSONArray query = new JSONArray().put(new JSONObject().put("conversation_id", "c55").put("user_id", "100002").put("createtime", "1700000000"));
        JSONArray reply = new JSONArray(data(NetInterfaceLayer.http_query_msg(query)));
        assertEquals(1, reply.length());
        assertEquals("c55", reply.optJSONObject(0).optString("conversation_id"));
        JSONArray msgs = reply.optJSONObject(0).optJSONArray("msg");
        assertEquals(1, msgs.length());
        assertEquals("m1700000060", msgs.optJSONObject(0).optString("msg_id"));

        query.optJSONObject(0).put("createtime", "1700000060");
        // With the later time as the bound nothing qualifies, and the reply is an empty array, not
        // a conversation with no messages.
        assertEquals("[]", data(NetInterfaceLayer.http_query_msg(query)));
    }

    /** Error replies: the callers test code == 200 (or isOK) and otherwise show the message. */
    @Test
    public void errorRepliesCarryTheirCode() throws Exception {
        // An unknown group id gives code 404 and a fixed message text.
        JSONObject missing = new JSONObject(NetInterfaceLayer.http_delGroupMember("999999999", "100001"));
        assertEquals(404, missing.optInt("code"));
        assertEquals("网络连接异常，请重试!", missing.optString("message"));

        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(1);
        // A create request holding only group_id is answered with connect false and code 400.
        RetrofitHelper.Retrofit_CreateGroup(new JSONObject().put("group_id", "c77"), new RetrofitHelper.RetrofitResultInterface() {
            @Override
            public void Result(boolean connect, int code, String message, String extra, String sourceString) {
                results.add(new Object[]{connect, code});
            }

            @Override
            public void Progress(long progress) {
            }
        });
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertEquals(false, r[0]);
        assertEquals(400, r[1]);
    }
}

/*
 * Tests how KeepLiveService fetches messages from the server and stores them, with a fresh
 * StartedApp built before each test and stopped after it. The first test seeds groups, members and
 * messages through NetInterfaceLayer, then starts the app for user 123456 and inspects the stored
 * messages and history rows. The other two set the static KeepLiveService.isSyncDate so incoming
 * messages only go to MLOC.tempMessageContentBeanList. They then make getOnlineMsgData fail and
 * wait until that buffer has been written to storage and emptied.
 */
package com.elbefen.imstarrtc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.stubserver.StubServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class KeepLiveServiceTest {
    private StartedApp app;
    /**
     * This is in seconds, the unit the message timestamps below use. Every message time is an
     * offset from it.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own app, and tearDown stops it even when an assertion fails.
        app = new StartedApp();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Builds the member array for http_createGroup: one object per id with user_id, name and an
     * empty avatar.
     */
    private static JSONArray users(String... ids) throws Exception {
        JSONArray a = new JSONArray();
        for (String id : ids) a.put(new JSONObject().put("user_id", id).put("name", "用户" + id).put("avatar", ""));
        return a;
    }

    @Test
    public void offlineSyncStoresTheMessagesTheServerHoldsForTheUsersConversations() throws Exception {
        MLOC.init(RuntimeEnvironment.getApplication());
        // A one-to-one chat's conversation id is the two user ids joined, as MLOC.userId +
        // "200002" is written further down. Group 300001 includes user 123456, while group 300002
        // does not.
        NetInterfaceLayer.http_createGroup("123456200002", "", users("123456", "200002"));
        NetInterfaceLayer.http_createGroup("300001", "", users("123456", "200002", "200003"));
        NetInterfaceLayer.http_createGroup("300002", "", users("200002", "200003"));
        // The timestamps are ordered m1 (now-60), m2 (now-50), m4 (now-45), m3 (now-40). The
        // group_exit m4 is newer than m2 but carries a changed member count.
        NetInterfaceLayer.http_sendMsg(StartedApp.message("m1", "200002", "200002", "123456200002", "text", "{\"text\":\"你好\"}", now - 60));
        NetInterfaceLayer.http_sendMsg(StartedApp.message("m2", "200003", "300001", "300001", "text", "{\"text\":\"大家好\"}", now - 50)
                .put("group_info", "{\"number\":\"3\"}"));
        NetInterfaceLayer.http_sendMsg(StartedApp.message("m4", "200003", "300001", "300001", "group_exit", "{\"text\":\"已退出群聊\"}", now - 45)
                .put("group_info", "{\"number\":\"2\"}"));
        NetInterfaceLayer.http_sendMsg(StartedApp.message("m3", "200003", "300002", "300002", "text", "{\"text\":\"别人的群\"}", now - 40));
        // a chat the user deleted (its last_read_at stored): only what comes after stays
        NetInterfaceLayer.http_createGroup("300003", "", users("123456", "200003"));
        // m5 comes before the member update and m6 comes after it, at now+30, so the stored
        // last_read_at falls between them.
        NetInterfaceLayer.http_sendMsg(StartedApp.message("m5", "200003", "300003", "300003", "text", "{\"text\":\"删前\"}", now - 30));
        NetInterfaceLayer.http_updateGroupMember("300003", "123456");
        NetInterfaceLayer.http_sendMsg(StartedApp.message("m6", "200003", "300003", "300003", "text", "{\"text\":\"删后\"}", now + 30));

        // Starting the app for this user runs the offline sync that the assertions below depend
        // on.
        app.start("123456");

        assertEquals("200002", StartedApp.stored("200002", "m1", "fromId"));
        // The history row is keyed by the peer's id, while it keeps the joined conversation id.
        assertEquals("123456200002", StartedApp.history("200002").getConversation_id());
        assertEquals("200003", StartedApp.stored("300001", "m2", "fromId"));
        // The last time is m2's. The later group_exit message does not move it, but its group_info
        // replaces the stored one.
        assertEquals(now - 50, StartedApp.history("300001").getLastTimeLong());
        assertEquals("{\"number\":\"2\"}", StartedApp.history("300001").getGroupInfo()); // a member left
        // There is no history for a group the user is not in, even though m3 was sent to it.
        assertNull(StartedApp.history("300002"));
        assertNull(StartedApp.stored("300003", "m5", "fromId"));
        assertEquals("200003", StartedApp.stored("300003", "m6", "fromId"));
    }

    @Test
    public void messagesBufferedWhileASyncRunsAreSavedWhenTheSyncFails() throws Exception {
        // start(null) gives a running service whose getOnlineMsgData the test then calls by hand.
        app.start(null);
        KeepLiveService.isSyncDate = true; // as while a sync runs: the listener only buffers
        app.send("200002", "c2c", MLOC.userId, StartedApp.message("b1", "200002", "200002", MLOC.userId + "200002", "text", "{\"text\":\"在吗\"}", now));
        // Wait until the listener has buffered the message, so it exists only in memory when the
        // sync fails.
        StartedApp.await(() -> MLOC.tempMessageContentBeanList.size() == 1);
        // With the server stopped, the sync's requests cannot connect.
        StubServer.stop(app.port);
        app.service.getOnlineMsgData(); // fails: the server is gone
        // the sync thread saves the buffered messages, then empties the buffer
        StartedApp.await(() -> MLOC.tempMessageContentBeanList.isEmpty());
        assertEquals("200002", StartedApp.stored("200002", "b1", "fromId"));
    }

    @Test
    public void aFailedReplyEndsTheSyncAndSavesTheBufferedMessages() throws Exception {
        app.start(null);
        // On the first pass every request gets an HTML page with status 200, which is not JSON.
        // From the second pass on, the groups request gets an encoded empty list, and every other
        // request gets a 502.
        boolean[] groupsAnswer = {false};
        String groupsReply = "{\"code\":200,\"data\":\"" + NetInterfaceLayer.des3.encode("[]") + "\"}";
        // first an error page for every request; then the user's groups, and a 502 for the page query
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // Matches the request whose path ends in group_id, and only once groupsAnswer has been
            // switched on.
            boolean groups = groupsAnswer[0] && ex.getRequestURI().getPath().endsWith("group_id");
            byte[] page = (groups ? groupsReply : "<html>502 Bad Gateway</html>").getBytes();
            // Trace: pass one sends 200 for all requests. Pass two sends 200 for the group_id path
            // and 502 for the rest, including the page query.
            ex.sendResponseHeaders(groups || !groupsAnswer[0] ? 200 : 502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        proxy.start();
        // MLOC.ipAdd is static and shared, so the real address is kept here and put back in
        // finally.
        String server = MLOC.ipAdd;
        try {
            for (String id : new String[]{"b2", "b3"}) {
                // This is set again each pass, because the failed sync clears it, as asserted
                // below.
                KeepLiveService.isSyncDate = true;
                app.send("200002", "c2c", MLOC.userId, StartedApp.message(id, "200002", "200002", MLOC.userId + "200002", "text", "{\"text\":\"在吗\"}", now));
                StartedApp.await(() -> MLOC.tempMessageContentBeanList.size() == 1);
                // Only the sync is pointed at the proxy, and only after the message is buffered.
                MLOC.ipAdd = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
                app.service.getOnlineMsgData();
                StartedApp.await(() -> MLOC.tempMessageContentBeanList.isEmpty());
                assertFalse(KeepLiveService.isSyncDate);
                assertEquals("200002", StartedApp.stored("200002", id, "fromId"));
                groupsAnswer[0] = true;
            }
        } finally {
            // Stops the proxy at once; a delay of 0 means no grace period.
            proxy.stop(0);
            MLOC.ipAdd = server;
        }
    }
}

/*
 * Creates a group through the running app's server, adds the own user to it, then has other
 * members send group messages and waits until the listener stores them. The tests check how the
 * group's history entry is keyed and named, and that a group_exit message replaces the stored
 * group info.
 */
package com.elbefen.imstarrtc.listener;

import static org.junit.Assert.assertEquals;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.StartedApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XHGroupManagerListenerTest {
    private StartedApp app;

    @Before
    public void setUp() throws Exception {
        app = new StartedApp();
        app.start(null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aLiveGroupMessageFromAnotherMemberIsStoredUnderTheGroup() throws Exception {
        // The reply's data.groupId is both the target and the conversation id of the message
        // below.
        String groupId = app.post("/im/group/create", "creator", "200002", "name", "项目组").getJSONObject("data").getString("groupId");
        app.post("/im/group/add", "groupId", groupId, "members", MLOC.userId);
        JSONObject m = StartedApp.message("g1", "200002", groupId, groupId, "text", "{\"text\":\"开会\"}", System.currentTimeMillis() / 1000);
        app.send("200002", "group", groupId, m);
        StartedApp.await(() -> "200002".equals(StartedApp.stored(groupId, "g1", "fromId")));
        assertEquals(groupId, StartedApp.history(groupId).getGroupId());
        // The history name is a fixed prefix plus the group id, not the name given at creation.
        assertEquals("会话" + groupId, StartedApp.history(groupId).getGroupName());
    }

    @Test
    public void aMembersGroupExitUpdatesTheGroupsInfo() throws Exception {
        String groupId = app.post("/im/group/create", "creator", "200002", "name", "项目组").getJSONObject("data").getString("groupId");
        app.post("/im/group/add", "groupId", groupId, "members", MLOC.userId + ",200003");
        long now = System.currentTimeMillis() / 1000;
        app.send("200002", "group", groupId, StartedApp.message("g1", "200002", groupId, groupId, "text", "{}", now)
                .put("group_info", "{\"number\":\"3\"}"));
        // Waits for the first message so that the history entry exists before the exit, stamped
        // one second later, arrives.
        StartedApp.await(() -> StartedApp.history(groupId) != null);
        app.send("200003", "group", groupId, StartedApp.message("g2", "200003", groupId, groupId, "group_exit", "{}", now + 1)
                .put("group_info", "{\"number\":\"2\"}"));
        // The exit's group_info, number 2, replaces the earlier one with number 3.
        StartedApp.await(() -> "{\"number\":\"2\"}".equals(StartedApp.history(groupId).getGroupInfo()));
    }
}

/*
 * Starts a StartedApp before each test and stops it after it. Each test has another user send a
 * one-to-one message through app.send, then polls with StartedApp.await until the listener's
 * stored result shows up in the local database.
 */
package com.elbefen.imstarrtc.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.database.CoreDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XHChatManagerListenerTest {
    private StartedApp app;
    /**
     * In seconds, like the messages' createtime.
     */
    private final long now = System.currentTimeMillis() / 1000;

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
    public void aLiveOneToOneMessageFromAnotherUserIsStoredUnderTheSender() throws Exception {
        // The conversation id is the own user id followed by the sender's.
        String conversation = MLOC.userId + "200002";
        app.send("200002", "c2c", MLOC.userId, StartedApp.message("c1", "200002", "200002", conversation, "text", "{\"text\":\"在吗\"}", now));
        StartedApp.await(() -> "200002".equals(StartedApp.stored("200002", "c1", "fromId")));
        assertEquals(conversation, StartedApp.history("200002").getConversation_id());
        // The sender's history entry counts this one message as new.
        assertEquals(1, StartedApp.history("200002").getNewMsgCount());
    }

    @Test
    public void aMessageWithARealSessionIdMakesOnlyThatSessionsTable() throws Exception {
        app.send("200002", "c2c", MLOC.userId, StartedApp.message("c2", "200002", "200002", MLOC.userId + "200002", "text",
                "{\"text\":\"进群\"}", now).put("real_session_id", "300009"));
        // The message is stored under the real session id rather than under the sender.
        StartedApp.await(() -> "200002".equals(StartedApp.stored("300009", "c2", "fromId")));
        // No table named after the sender exists in sqlite_master.
        Cursor table = CoreDB.coreDBM.rawQuery("select name from sqlite_master where name=?", new String[]{"allMsgTable_200002"});
        assertFalse(table.moveToFirst());
        table.close();
    }

    @Test
    public void aReadReceiptAddsTheReaderToTheMessage() throws Exception {
        String conversation = MLOC.userId + "200002";
        // An own message is saved first so the receipt has something to mark; the receipt's
        // content is that message's id.
        MLOC.saveMessage(true, "own1", "200002", conversation, now, "x", MLOC.userId, 0, "text", "", "", "", "", "2");
        app.send("200002", "c2c", MLOC.userId, StartedApp.message("r1", "200002", "200002", conversation, "isRead", "own1", now));
        // Readers are kept as a comma-terminated list of ids.
        StartedApp.await(() -> "200002,".equals(CoreDB.getReader("200002", "own1")));
        assertEquals("1", StartedApp.stored("200002", "own1", "isRead"));
    }
}

/*
 * Exercises CoreDB, the local store of conversation rows and per-conversation message tables,
 * under Robolectric. Each test sets the own id and then opens a CoreDB. Rows go in through
 * addHistory and come back through getHistory and the static cursor query. Messages need
 * createMsgTable for their session before setMessage, and are read back a page at a time through
 * getMessageList. That call takes a C2CActivity, and the test checks how its msgloadpage field
 * changes.
 */
package com.elbefen.imstarrtc.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.activity.C2CActivity;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreDBTest {
    private CoreDB db;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the CoreDB is built. The tests show that addHistory skips a row for this id
        // and that messages from it count as the user's own.
        MLOC.userId = "100001";
        db = new CoreDB(app);
    }

    /**
     * A group conversation row whose session, group and conversation ids are all the same, with
     * one unread message.
     */
    private static HistoryBean row(String session, long time, String lastMsg) {
        HistoryBean h = new HistoryBean();
        h.setType(CoreDB.HISTORY_TYPE_GROUP);
        h.setSessionID(session);
        h.setGroupId(session);
        h.setConversation_id(session);
        h.setLastTimeLong(time);
        h.setLastMsg(lastMsg);
        h.setNewMsgCount(1);
        return h;
    }

    /**
     * organize is the page group getMessageList reads by. For status, the tests show "1" (sending)
     * turning into "3" under setSendingMsgToFail, while "2" stays as it is.
     */
    private static MessageBean msg(String session, String id, String from, int organize, String status) {
        MessageBean m = new MessageBean();
        m.setMsgId(id);
        m.setSessionID(session);
        m.setConversation_id(session);
        m.setFromId(from);
        m.setMsg("text " + id);
        m.setType("text");
        m.setSendStatus(status);
        m.setMsg_organize(organize);
        m.setTimeLong(1700000000L);
        return m;
    }

    @Test
    public void historyRowsCountUnreadAndAreMarkedRead() throws Exception {
        db.addHistory(row("200002", 1700000100L, "hi"), false);
        db.addHistory(row("300003", 1700000150L, "b"), false);
        db.addHistory(row("200002", 1700000200L, "again"), false);   // existing row: one more unread
        db.addHistory(row("100001", 1700000300L, "self"), false);    // the own id gets no row
        HistoryBean noGroup = row("400004", 1700000400L, "x");
        noGroup.setGroupId(null);
        db.addHistory(noGroup, false);                                // no group id: skipped

        List<HistoryBean> list = db.getHistory("group");
        // Only 200002 and 300003 remain: the own id and the row without a group id were not
        // stored.
        assertEquals(2, list.size());
        assertEquals("200002", list.get(0).getSessionID());          // newest first
        // The repeated row kept one entry, and its unread count went up to 2.
        assertEquals(2, list.get(0).getNewMsgCount());
        assertEquals("again", list.get(0).getLastMsg());
        assertEquals(1700000200L, list.get(0).getLastTimeLong());

        HistoryBean info = new HistoryBean();
        info.setGroupId("200002");
        info.setGroupInfo("{\"name\":\"g\"}");
        db.updateHistory(info);
        // With true, the same addHistory call clears the unread count to 0. The group_info written
        // by updateHistory stays on the row.
        db.addHistory(row("200002", 1700000200L, "again"), true);    // opened: read
        HistoryBean first = db.getHistory("group").get(0);
        assertEquals(0, first.getNewMsgCount());
        assertEquals("{\"name\":\"g\"}", first.getGroupInfo());

        // the sync cursor: lastTimeLong until a read receipt leaves a later lastTime
        HistoryBean read = new HistoryBean();
        read.setSessionID("300003");
        read.setLastTime("1700000500");
        CoreDB.updateHistoryTime(read);
        JSONArray cursor = CoreDB.getCreateTimeById();
        // The cursor is ordered newest first: 300003 leads with its read lastTime, and 200002
        // keeps its lastTimeLong.
        assertEquals(2, cursor.length());
        assertEquals("300003", cursor.getJSONObject(0).getString("conversation_id"));
        assertEquals("1700000500", cursor.getJSONObject(0).getString("createtime"));
        assertEquals("1700000200", cursor.getJSONObject(1).getString("createtime"));
    }

    @Test
    public void messagesPageAcrossOrganizeGroupsOldestFirst() {
        CoreDB.createMsgTable("200002");
        // m0 to m19 go into organize group 1 and m20 to m24 into group 2.
        for (int i = 0; i < 25; i++) {
            db.setMessage(msg("200002", "m" + i, "200002", i < 20 ? 1 : 2, "2"));
        }
        MessageBean edited = msg("200002", "m3", "200002", 1, "2");
        edited.setMsg("edited");
        db.setMessage(edited);                                        // same msgId: updated, not added

        // The activity is only built, not created; just its msgloadpage field is used.
        C2CActivity con = Robolectric.buildActivity(C2CActivity.class).get();
        con.msgloadpage = 2;
        final List<Boolean> results = new ArrayList<>();
        CoreDB.LoadDataBaseInterface cb = new CoreDB.LoadDataBaseInterface() {
            @Override
            public void loadResult(Boolean isLoad) {
                results.add(isLoad);
            }
        };
        // Asks for group 2 with a page of 20. Group 2 has only 5 messages, so group 1's 20 are
        // added, giving 25 oldest first and moving msgloadpage down to 1.
        List<MessageBean> page = db.getMessageList(con, 2, 20, cb);
        assertEquals(25, page.size());                                // 5 of group 2 were too few: group 1 too
        assertEquals("m0", page.get(0).getMsgId());
        assertEquals("edited", page.get(3).getMsg());
        assertEquals("m24", page.get(24).getMsgId());
        assertEquals(1, con.msgloadpage);

        // Group 0 holds nothing, so the list is empty. The callback saw true for the first load
        // and false for this one.
        assertTrue(db.getMessageList(con, 0, 20, cb).isEmpty());
        assertEquals(2, results.size());
        assertTrue(results.get(0));
        assertFalse(results.get(1));
    }

    @Test
    public void readReceiptsAndSendStatus() throws Exception {
        db.addHistory(row("200002", 1700000100L, "hi"), false);
        CoreDB.createMsgTable("200002");
        db.setMessage(msg("200002", "a1", "100001", 1, "2"));         // mine, sent
        db.setMessage(msg("200002", "a2", "100001", 1, "1"));         // mine, sending
        db.setMessage(msg("200002", "b1", "200002", 1, "2"));         // theirs, unread
        // Only the other side's message appears in this list; ME's sent and sending messages are
        // left out.
        assertEquals(1, CoreDB.getIsReadMsg("200002").length());
        assertEquals("b1", CoreDB.getIsReadMsg("200002").getJSONObject(0).getString("msg_id"));

        CoreDB.updateReader("200002", "a1", "300003");
        CoreDB.updateReader("200002", "a1", "300003");                // the same reader counts once
        CoreDB.updateReader("200002", "a1", "400004");
        // Readers are kept as an id list with a trailing comma, and a repeated reader is not added
        // again.
        assertEquals("300003,400004,", CoreDB.getReader("200002", "a1"));

        // Calling createMsgTable again on an existing table keeps its rows; b1 is still found
        // afterwards.
        CoreDB.createMsgTable("200002");
        CoreDB.updateMessageSendStatus("b1", "4");
        assertEquals("4", CoreDB.getMessageSendStatus("b1"));
        CoreDB.setSendingMsgToFail();                                 // unfinished sends become failed
        assertEquals("3", CoreDB.getMessageSendStatus("a2"));
        assertEquals("2", CoreDB.getMessageSendStatus("a1"));

        C2CActivity con = Robolectric.buildActivity(C2CActivity.class).get();
        List<MessageBean> page = db.getMessageList(con, 1, 20, new CoreDB.LoadDataBaseInterface() {
            @Override
            public void loadResult(Boolean isLoad) {
            }
        });
        assertEquals("a1", page.get(0).getMsgId());
        // a1 is the oldest message in group 1, and its read value is 2 after the two distinct
        // readers recorded above.
        assertEquals(2, page.get(0).getIsRead());
    }

    @Test
    public void deletesOneMessageThenTheWholeConversation() {
        db.addHistory(row("200002", 1700000100L, "hi"), false);
        CoreDB.createMsgTable("200002");
        db.setMessage(msg("200002", "a1", "100001", 1, "2"));
        db.setMessage(msg("200002", "a2", "100001", 1, "2"));

        db.deleteOneMsg("a1");
        // A deleted message reports an empty status, not an error.
        assertEquals("", CoreDB.getMessageSendStatus("a1"));
        assertEquals("2", CoreDB.getMessageSendStatus("a2"));

        db.deleteOneMsgList("200002");
        assertTrue(db.getHistory("group").isEmpty());
        assertFalse(CoreDB.isExistenceC2C("200002"));
        assertFalse(CoreDB.getCountById("200002").has("count"));     // the table is gone

        db.addHistory(row("300003", 1700000100L, "b"), false);
        CoreDB.createMsgTable("300003");
        db.setMessage(msg("300003", "c1", "300003", 1, "2"));
        // removeHistory drops both the row and the conversation's messages.
        db.removeHistory(row("300003", 1700000100L, "b"));           // its row and its messages go
        assertFalse(CoreDB.isExistenceC2C("300003"));
        assertEquals("", CoreDB.getMessageSendStatus("c1"));
    }
}

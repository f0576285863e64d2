package com.elbefen.imstarrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MLOCTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty("imstarrtc.server", "http://127.0.0.1:18090");
        MLOC.saveSharedData(app, "userId", "100001");
        MLOC.saveSharedData(app, "user_name", "我");
        MLOC.init(app);
        MLOC.initDB(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("imstarrtc.server");
    }

    @Test
    public void initReadsTheServerSettingAndTheStoredUser() {
        assertEquals("http://127.0.0.1:18090/", MLOC.ipAdd);
        assertEquals("http://127.0.0.1:18090", MLOC.apiUrl);
        assertEquals("100001", MLOC.userId);
        assertEquals("我", MLOC.userName);
    }

    private static MessageBean receive(boolean save, String msgId, long time) {
        // the arguments XHGroupManagerListener passes for a received group message
        return MLOC.saveMessage(save, msgId, "200002", "200002", time, "cipher", "300003", 0,
                "text", "", "avatar-url", "", "张三", "");
    }

    @Test
    public void savedMessagesFillPagesOfTwentyAndSyncedOnesWaitForTheFlush() {
        MessageBean held = receive(false, "s0", 1700000000L);        // during the offline sync
        assertEquals("张三", held.getOtherName());
        assertFalse(CoreDB.getCountById("200002").has("max"));

        for (int i = 1; i <= 20; i++) {
            assertEquals(1, receive(true, "m" + i, 1700000000L + i).getMsg_organize());
        }
        assertEquals(2, receive(true, "m21", 1700000100L).getMsg_organize());
        // KeepLiveService saves the held message when the sync ends
        MessageBean flushed = MLOC.saveMessage(true, held.getMsgId(), held.getSessionID(), held.getConversation_id(),
                held.getTimeLong(), held.getMsg(), held.getFromId(), 0, held.getType(), held.getMyAvatar(),
                held.getOtherAvatar(), held.getMyName(), held.getOtherName(), held.getSendStatus());
        assertEquals(2, flushed.getMsg_organize());
        assertEquals(2, CoreDB.getCountById("200002").optInt("count"));

        // the listener adds the conversation and the list reads it
        HistoryBean h = new HistoryBean();
        h.setType("group");
        h.setSessionID("200002");
        h.setGroupId("200002");
        h.setConversation_id("200002");
        h.setLastTimeLong(1700000100L);
        h.setLastMsg("cipher");
        h.setNewMsgCount(1);
        MLOC.addHistory(h, false);
        List<HistoryBean> list = MLOC.getHistoryList("group");
        assertEquals(1, list.size());
        assertEquals("cipher", list.get(0).getLastMsg());
    }
}

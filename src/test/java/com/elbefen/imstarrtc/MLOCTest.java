/*
 * Checks MLOC.saveMessage under Robolectric, with the user id stored in shared data before
 * MLOC.init and MLOC.initDB run. A message saved with save false still comes back with the
 * sender's name, but no count row with a max appears for its session. Twenty saved messages then
 * all get organize 1, the twenty-first gets organize 2, and the session's count reads 1.
 */
package com.elbefen.imstarrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MLOCTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MLOC.saveSharedData(app, "userId", "100001");
        MLOC.init(app);
        MLOC.initDB(app);
    }

    private static MessageBean receive(boolean save, String msgId, long time) {
        // the arguments XHGroupManagerListener passes for a received group message
        return MLOC.saveMessage(save, msgId, "200002", "200002", time, "cipher", "300003", 0,
                "text", "", "avatar-url", "", "张三", "");
    }

    @Test
    public void savedMessagesFillPagesOfTwentyAndOnesHeldDuringTheSyncAreNotStored() {
        MessageBean held = receive(false, "s0", 1700000000L);        // during the offline sync
        assertEquals("张三", held.getOtherName());
        assertFalse(CoreDB.getCountById("200002").has("max"));

        for (int i = 1; i <= 20; i++) {
            assertEquals(1, receive(true, "m" + i, 1700000000L + i).getMsg_organize());
        }
        // m21 is the twenty-first stored message, so with pages of twenty it opens organize 2; had
        // the held s0 been counted, m20 would already have been the twenty-first.
        assertEquals(2, receive(true, "m21", 1700000100L).getMsg_organize());
        assertEquals(1, CoreDB.getCountById("200002").optInt("count"));
    }
}

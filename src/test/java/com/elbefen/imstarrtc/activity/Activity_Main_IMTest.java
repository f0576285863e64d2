/*
 * Checks the launcher's startup and recovery, with StartedApp started without a user id. The first
 * test expects, once start returns, the service start, a six-digit id, that user's history table,
 * the online flag, a per-user image cache folder and the status text. The second logs the user out
 * on the server and expects one kick event followed by a new login that can send again.
 */
package com.elbefen.imstarrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.utils.IEventListener;
import com.starrtc.starrtcsdk.api.XHClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Activity_Main_IMTest {
    private StartedApp app;

    @Before
    public void setUp() throws Exception {
        app = new StartedApp();
        // No id is passed, so the id checked below is whatever the app's own startup produced.
        app.start(null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void launcherStartsServiceThatGivesAnIdOpensTheDatabaseAndLogsIn() {
        assertEquals(KeepLiveService.class.getName(), app.serviceIntent.getComponent().getClassName());
        assertSame(app.launcher.get(), Activity_Main_IM.mainContext);
        // The id must be exactly six digits; the failure message shows the actual id.
        assertTrue(MLOC.userId, MLOC.userId.matches("\\d{6}"));
        // The history table name ends in the user id, so finding it in sqlite_master shows the
        // database was opened for this user.
        Cursor c = CoreDB.coreDBM.rawQuery("select name from sqlite_master where type='table' and name=?",
                new String[]{"historyListTable_" + MLOC.userId});
        assertTrue(c.moveToFirst());
        c.close();
        assertTrue(XHClient.getInstance().getIsOnline());
        // the new user's own cache folders
        assertTrue(new File(AppFileSystem.savePath + AppFileSystem.imgCache).getPath(),
                AppFileSystem.imgCache.contains(MLOC.userId) && new File(AppFileSystem.savePath + AppFileSystem.imgCache).isDirectory());
        // shown once the login and the first sync are done, without leaving the launcher
        assertEquals("用户：" + MLOC.userId + "（在线）",
                ((TextView) app.launcher.get().findViewById(R.id.main_status_text)).getText().toString());
    }

    @Test
    public void aClientLoggedOutByTheRelayIsKickedAndLogsInAgain() throws Exception {
        final int[] kicked = {0};
        // Counts AEVENT_USER_KICKED events; the one-element array lets the lambda change the
        // count.
        IEventListener counter = (id, ok, data) -> kicked[0]++;
        AEvent.addListener("AEVENT_USER_KICKED", counter);
        app.post("/im/logout", "userId", MLOC.userId);
        // a message wakes the waiting poll; the next poll is refused, and KeepLiveService logs in again
        app.send("200002", "c2c", MLOC.userId, StartedApp.message("k1", "200002", "200002", "c1", "text", "{}", 1));
        // Waits for exactly one kick and for the client to be online again.
        StartedApp.await(() -> kicked[0] == 1 && XHClient.getInstance().getIsOnline());
        // Removed so the listener cannot count events in later tests.
        AEvent.removeListener("AEVENT_USER_KICKED", counter);
        // A 200 from /im/send for this user shows that the server accepts the new login.
        assertEquals(200, app.post("/im/send", "fromId", MLOC.userId, "targetId", "200002", "kind", "c2c",
                "contentData", "x").optInt("code"));
    }
}

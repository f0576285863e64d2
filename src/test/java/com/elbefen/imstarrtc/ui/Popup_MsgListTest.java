/*
 * Tests Popup_MsgList opened from the launcher button of a StartedApp that
 * C2CListActivityTest.seed fills with two conversations. The one test opens the popup twice, then
 * checks the rows, search, opening a chat, the long-press menu, reloads and dismissal. It counts
 * the receivers registered for the package's ".updateDataMsgList" action to see that a live popup
 * holds exactly one more and gives it up when dismissed. tearDown destroys the launcher only if
 * the test has not already done so.
 */
package com.elbefen.imstarrtc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.activity.C2CActivity;
import com.elbefen.imstarrtc.activity.C2CListActivityTest;
import com.elbefen.imstarrtc.helper.IntentDispose;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The conversation popup over the launcher, on the conversations C2CListActivityTest syncs. */
@RunWith(RobolectricTestRunner.class)
public class Popup_MsgListTest {
    private StartedApp app;
    private Popup_MsgList popup;

    @Before
    public void setUp() throws Exception {
        app = new StartedApp();
        C2CListActivityTest.seed(app);
    }

    @After
    public void tearDown() {
        // The test destroys the launcher itself at its end, so this guard avoids destroying it a
        // second time.
        if (!app.launcher.get().isDestroyed()) app.launcher.destroy(); // hands the popup its clean-up
        app.stop();
    }

    /**
     * Returns how many receivers Robolectric has registered whose filter matches the list-update
     * action built from the package name.
     */
    private int listReceivers() {
        Intent update = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".updateDataMsgList");
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses the first visible row, then clicks the option with the given text in the latest
     * dialog's view tree.
     */
    private static void longPressAndChoose(ListView list, String choice) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        C2CListActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice).performClick();
    }

    @Test
    public void popupShowsTheSameListOverTheLauncherSearchesOpensAChatAndDismisses() {
        Activity launcher = app.launcher.get();
        // This baseline is taken before any popup exists, and later counts are compared with it.
        int receivers = listReceivers();
        launcher.findViewById(R.id.main_msg_popup_btn).performClick();
        // The first popup is kept so the test can check that the second opening closed it.
        Popup_MsgList earlier = (Popup_MsgList) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        launcher.findViewById(R.id.main_msg_popup_btn).performClick();
        popup = (Popup_MsgList) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // a new opening cleans the one before up
        assertFalse(earlier.isShowing());
        // Only one receiver is added after two openings, because the first popup's receiver was
        // removed.
        assertEquals(receivers + 1, listReceivers());
        assertTrue(popup.isShowing());
        boolean[] dismissed = {false};
        // This replaces the dismiss listener from outside. The popup's own clean-up must still
        // run, as the receiver count at the end shows.
        popup.setOnDismissListener(() -> dismissed[0] = true);     // a caller's listener: the popup stays live
        View content = popup.getContentView();
        // a sub-window of the launcher's window
        assertSame(launcher.getWindow().getDecorView().getWindowToken(),
                ((WindowManager.LayoutParams) content.getRootView().getLayoutParams()).token);
        // Runs work the popup posted to the main looper, so the list is filled before it is read.
        ShadowLooper.idleMainLooper();

        ListView list = content.findViewById(R.id.history_list);
        assertEquals("会话列表", text(content, R.id.title_text));
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("李娜", text(first, R.id.item_id));
        assertEquals("你好", text(first, R.id.item_msg));
        // The first row is 李娜 with an unread badge of 2, and the group is second.
        assertEquals("2", text(first, R.id.item_count));
        assertEquals("项目组", text(list.getChildAt(1), R.id.item_id));

        View searchButton = content.findViewById(R.id.search_view_btn);
        assertEquals(View.VISIBLE, searchButton.getVisibility());
        searchButton.performClick();
        EditText edit = content.findViewById(R.id.search_view_edit);
        edit.setText("xmz");
        // The query is submitted through the IME search action. After the looper runs, the list
        // holds one row, which the next click shows is the GROUP conversation.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(launcher).getNextStartedActivity();
        assertEquals(C2CActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(C2CListActivityTest.GROUP, chat.getStringExtra("session_id"));
        // long-press choices act on the row shown too
        longPressAndChoose(list, "标记已读");
        // Mark-read acts on the filtered row only: GROUP drops to 0 while LINA keeps 2.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_count).getVisibility());
        assertEquals(0, StartedApp.history(C2CListActivityTest.GROUP).getNewMsgCount());
        assertEquals(2, StartedApp.history(C2CListActivityTest.LINA).getNewMsgCount());
        longPressAndChoose(list, "删除该聊天");
        // A reload event arrives while the delete is still being applied, so the test waits until
        // the count settles at 1 instead of reading it at once.
        popup.dispatchEvent("AEVENT_C2C_REV_MSG", true, null);   // a reload while the delete is in flight
        StartedApp.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(null, StartedApp.history(C2CListActivityTest.GROUP));
        assertEquals("李娜", text(list.getChildAt(0), R.id.item_id));

        // a chat opened from the popup: when it closes, the row shows its last message and no badge
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The intent the row click started is used to build a real C2CActivity, so its send and
        // close reach the popup.
        ActivityController<C2CActivity> opened = Robolectric.buildActivity(C2CActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        ((TextView) opened.get().findViewById(R.id.send_msg_edit)).setText("我来了");
        opened.get().findViewById(R.id.send_btn).performClick();
        opened.close();
        ShadowLooper.idleMainLooper();
        assertEquals("我来了", text(list.getChildAt(0), R.id.item_msg));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_count).getVisibility());
        // a change only the database knows: the list update broadcast reloads the popup
        MLOC.addHistory(StartedApp.history(C2CListActivityTest.LINA), false);
        IntentDispose.sendBroadcast(launcher, launcher.getPackageName() + ".updateDataMsgList", new Bundle());
        ShadowLooper.idleMainLooper();
        assertEquals("1", text(list.getChildAt(0), R.id.item_count));

        // The title's left button dismisses the popup, which runs the caller's listener and
        // removes its receiver.
        content.findViewById(R.id.title_left_btn).performClick();
        assertFalse(popup.isShowing());
        assertTrue(dismissed[0]);
        assertEquals(receivers, listReceivers());
        // the launcher's end cleans the popup up
        app.launcher.destroy();
        // Destroying the launcher after the popup was dismissed leaves the count at the baseline.
        assertEquals(receivers, listReceivers());
    }
}

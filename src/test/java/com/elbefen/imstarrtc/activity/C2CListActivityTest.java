/*
 * Robolectric tests of the conversation list against the stub server. setUp seeds one one-to-one
 * conversation and one group conversation through NetInterfaceLayer and starts the app as ME. It
 * then reaches C2CListActivity by clicking the launcher's button and building the activity from
 * the intent that click started. Tests read rows through row(), which idles the main looper first,
 * and drive the screen by item clicks, the search box's IME search action or the long-press
 * dialog. Results are checked in the views, the started intents, StartedApp's stored history, the
 * database schema, the file system and the server's group info.
 */
package com.elbefen.imstarrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.IntentDispose;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;

/**
 * The conversation list of user 123456: a one-to-one chat with 李娜 (200002, two unread messages at
 * 12:00) and the group 项目组 (300001, one message from 王强 at 11:30), synced from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class C2CListActivityTest {
    /**
     * ME + LINA ("123456200002") is the one-to-one conversation id, while LINA alone is that
     * chat's session id and group id, as the tap test checks.
     */
    public static final String ME = "123456", LINA = "200002", GROUP = "300001";
    private StartedApp app;
    private ActivityController<C2CListActivity> controller;
    private C2CListActivity list;

    @Before
    public void setUp() throws Exception {
        app = new StartedApp();
        seed(app);
        // Entering the list the way a user does also covers the launcher's button; the next line
        // asserts that it started C2CListActivity.
        app.launcher.get().findViewById(R.id.main_msg_list_btn).performClick();   // the launcher's entry
        Intent entry = shadowOf(app.launcher.get()).getNextStartedActivity();
        assertEquals(C2CListActivity.class.getName(), entry.getComponent().getClassName());
        // setup() runs create, start and resume, so the list is already showing when a test
        // begins.
        controller = Robolectric.buildActivity(C2CListActivity.class, entry).setup();
        list = controller.get();
    }

    @After
    public void tearDown() {
        // controller is still null if setUp failed before building the activity; app.stop() runs
        // either way.
        if (controller != null) controller.close();
        app.stop();
    }

    /** Stores the two conversations on the server and starts the app as ME, which syncs them. */
    public static void seed(StartedApp app) throws Exception {
        MLOC.init(RuntimeEnvironment.getApplication());
        JSONObject me = member(ME, "我"), lina = member(LINA, "李娜"), wang = member("200003", "王强");
        // The one-to-one chat is created on the server as a two-member group whose id is ME +
        // LINA.
        NetInterfaceLayer.http_createGroup(ME + LINA, "", new JSONArray().put(me).put(lina));
        NetInterfaceLayer.http_createGroup(GROUP, "", new JSONArray().put(me).put(lina).put(wang));
        long noon = today(12, 0);
        NetInterfaceLayer.http_sendMsg(msg("m1", LINA, LINA, ME + LINA, "李娜", "", "在吗", noon));
        // today() returns seconds, so noon + 5 is five seconds after "在吗": "你好" becomes the last
        // message, both count as unread (badge "2"), and the time still shows "12:00".
        NetInterfaceLayer.http_sendMsg(msg("m2", LINA, LINA, ME + LINA, "李娜", "", "你好", noon + 5));
        // For this group message msg() sets nick_name to the group name because groupInfo is not
        // empty; the list test expects the row text "王强:大家好".
        JSONObject info = new JSONObject().put("number", 3).put("group_id", GROUP).put("group_name", "项目组")
                .put("now_group_members", new JSONArray().put(me).put(lina).put(wang)).put("last_user_name", "王强");
        NetInterfaceLayer.http_sendMsg(msg("g1", "200003", GROUP, GROUP, "项目组", info.toString(), "大家好", today(11, 30)));
        app.start(ME);
    }

    static JSONObject member(String id, String name) throws Exception {
        return new JSONObject().put("user_id", id).put("name", name).put("avatar", "");
    }

    /**
     * Adds name, nick_name and group_info to StartedApp's base message; nick_name is "" for a
     * one-to-one message (empty groupInfo), e.g. m1, and the name otherwise.
     */
    static JSONObject msg(String id, String from, String session, String conversation, String name, String groupInfo,
                          String text, long time) throws Exception {
        JSONObject m = StartedApp.message(id, from, session, conversation, "text",
                new JSONObject().put("text", text).toString(), time);
        return m.put("name", name).put("nick_name", groupInfo.isEmpty() ? "" : name).put("group_info", groupInfo);
    }

    /**
     * Unix seconds for hour:minute today in the default time zone; the division drops the
     * milliseconds Calendar.getInstance() keeps, so today(11, 30) is exactly 1800 less than
     * today(12, 0).
     */
    static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private ListView listView() {
        return list.findViewById(R.id.history_list);
    }

    /** The row view shown at a position. */
    private View row(int position) {
        ListView lv = listView();
        // Pending adapter and layout work posted to the main looper must run before the children
        // can be read.
        ShadowLooper.idleMainLooper();
        // getChildAt indexes only the visible children, so the adapter position is offset by the
        // first visible one; a scrolled-off row gives null and fails the next assert.
        View child = lv.getChildAt(position - lv.getFirstVisiblePosition());
        assertNotNull("row " + position + " is not on screen", child);
        return child;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void search(String key) {
        EditText edit = list.findViewById(R.id.search_view_edit);
        edit.setText(key);
        // The filter is triggered by the keyboard's search action after the text is set.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Long-presses a row and taps the named choice of the dialog that opens. */
    private void longPressAndChoose(int position, String choice) {
        ListView lv = listView();
        View child = row(position);
        // The listener is called directly, with the position used as both position and id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, child, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The choice is located by its label anywhere in the dialog's view tree.
        View item = find(dialog.getWindow().getDecorView(), choice);
        assertNotNull(choice, item);
        item.performClick();
    }

    /**
     * Depth-first search returning the first TextView, Buttons included, whose text equals label,
     * or null if none does.
     */
    public static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void listShowsEachConversationWithLastMessageTimeAndUnreadCount() {
        assertEquals("会话列表", text(list.getWindow().getDecorView(), R.id.title_text));
        assertEquals(2, listView().getAdapter().getCount());
        View first = row(0), second = row(1);
        assertEquals("李娜", text(first, R.id.item_id));
        assertEquals("你好", text(first, R.id.item_msg));
        assertEquals("12:00", text(first, R.id.item_time));
        assertEquals("2", text(first, R.id.item_count));
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_count).getVisibility());
        assertEquals("项目组", text(second, R.id.item_id));
        assertEquals("王强:大家好", text(second, R.id.item_msg));
        assertEquals("11:30", text(second, R.id.item_time));
        assertEquals("1", text(second, R.id.item_count));
        // The empty-state layout stays hidden while the list has rows.
        assertEquals(View.GONE, list.findViewById(R.id.empty_ll).getVisibility());
    }

    @Test
    public void tapOpensTheChatWithItsExtrasAndMarksItRead() {
        ListView lv = listView();
        lv.performItemClick(row(0), 0, 0);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(C2CActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(LINA, chat.getStringExtra("session_id"));
        assertEquals(LINA, chat.getStringExtra("group_id"));
        // A one-to-one conversation carries an empty group_info, and its group id equals its
        // session id.
        assertEquals("", chat.getStringExtra("group_info"));
        assertEquals(ME + LINA, chat.getStringExtra("conversation_id"));
        // Opening the chat clears the stored unread count of 2.
        assertEquals(0, StartedApp.history(LINA).getNewMsgCount());
    }

    @Test
    public void searchFiltersByNamePinyinAndInitialsAndATapOpensTheFoundChat() {
        // "李" matches the name, "LINA"/"lina" its full pinyin in either case, "LN"/"ln" its
        // initials.
        for (String key : new String[]{"李", "LINA", "lina", "LN", "ln"}) {
            search(key);
            assertEquals(key, 1, listView().getAdapter().getCount());
            assertEquals(key, "李娜", text(row(0), R.id.item_id));
        }
        search("");
        assertEquals(2, listView().getAdapter().getCount());
        // "xmz" matches the initials of 项目组, leaving only the group at position 0.
        search("xmz");
        assertEquals(1, listView().getAdapter().getCount());
        listView().performItemClick(row(0), 0, 0);
        assertEquals(GROUP, shadowOf(list).getNextStartedActivity().getStringExtra("session_id"));
    }

    @Test
    public void markReadClearsTheBadgeOfTheLongPressedRow() {
        // Narrowing to the group puts it at position 0 for the long press.
        search("项目");
        longPressAndChoose(0, "标记已读");
        // The badge is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.item_count).getVisibility());
        assertEquals(0, StartedApp.history(GROUP).getNewMsgCount());
        assertEquals(2, StartedApp.history(LINA).getNewMsgCount());
    }

    @Test
    public void deleteCallsTheServerAndRemovesTheRowItsMessagesAndAttachments() throws Exception {
        // An attachment file in the group's folder lets the test check that the whole folder is
        // removed.
        File attachment = new File(AppFileSystem.savePath + "/" + GROUP + "/a.jpg");
        attachment.getParentFile().mkdirs();
        assertTrue(attachment.createNewFile());
        // Confirms g1 was stored before deletion, so the absence checks below prove removal.
        assertEquals("200003", StartedApp.stored(GROUP, "g1", "fromId"));
        search("项目组");
        longPressAndChoose(0, "删除该聊天");
        // Deletion finishes asynchronously; await polls until one row is left.
        StartedApp.await(() -> listView().getAdapter().getCount() == 1);

        assertEquals("李娜", text(row(0), R.id.item_id));
        assertNull(StartedApp.history(GROUP));
        // Each conversation's messages live in a table named allMsgTable_ plus its id; an empty
        // result means it was dropped.
        Cursor table = CoreDB.coreDBM.rawQuery("select name from sqlite_master where name=?", new String[]{"allMsgTable_" + GROUP});
        assertFalse(table.moveToFirst());
        table.close();
        assertFalse(attachment.getParentFile().exists());
        assertNotNull(StartedApp.history(LINA));
        JSONObject reply = new JSONObject(NetInterfaceLayer.http_getGroupInfo(GROUP));
        // The reply's data field is des3-encoded; its first element holds the group's users.
        JSONArray users = new JSONArray(NetInterfaceLayer.des3.decode(reply.getString("data")))
                .getJSONObject(0).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            String readAt = users.getJSONObject(i).getString("last_read_at");
            // For each member, last_read_at is non-empty exactly when the member is ME, so the
            // delete records a read time for ME only; the user id labels a failure.
            assertEquals(users.getJSONObject(i).getString("user_id"), ME.equals(users.getJSONObject(i).getString("user_id")), !readAt.isEmpty());
        }
    }

    @Test
    public void aNewMessageRefreshesTheListAlsoAfterComingBackFromAChat() throws Exception {
        // Tapping starts the chat; the lifecycle calls that follow stand in for leaving the list
        // and coming back.
        listView().performItemClick(row(0), 0, 0); // opens 李娜's chat: the list is stopped
        controller.pause().stop();
        controller.restart().resume();
        // A message from user 200004, unknown so far, must create a third conversation.
        app.send("200004", "c2c", ME, msg("n1", "200004", "200004", ME + "200004", "赵敏", "", "新消息", today(13, 0)));
        StartedApp.await(() -> listView().getAdapter().getCount() == 3);
        View row = null;
        // The order of the three rows is not fixed, so all are scanned by name.
        for (int i = 0; i < 3; i++) if (text(row(i), R.id.item_id).equals("赵敏")) row = row(i);
        assertNotNull(row);
        assertEquals("新消息", text(row, R.id.item_msg));
        assertEquals("1", text(row, R.id.item_count));
        // the group read elsewhere: only the database knows until the settings' member update broadcast
        MLOC.addHistory(StartedApp.history(GROUP), true);
        // The list reloads on the broadcast action made of the package name plus
        // ".updateDataMsgList".
        IntentDispose.sendBroadcast(list, list.getPackageName() + ".updateDataMsgList", new Bundle());
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            // After the reload the group's badge is expected hidden.
            if (text(row(i), R.id.item_id).equals("项目组")) assertEquals(View.INVISIBLE, row(i).findViewById(R.id.item_count).getVisibility());
        }
    }
}

/*
 * Drives the contact picker under Robolectric against the local server that the StartedApp.Server
 * rule runs for each test. The first test opens the picker from the launcher and switches the sort
 * order through the wheel dialog. It then searches, pulls to refresh, picks two rows and checks
 * the JSON result handed back to the launcher. The rows on screen are read as one flattened
 * string, and waitFor polls that string until it matches, because loads finish off the main
 * thread. The second test types a search before the activity starts and checks that rows loaded
 * afterwards can still be picked.
 */
package com.elbefen.imstarrtc.activity;

import static com.elbefen.imstarrtc.activity.ContactTestSupport.rows;
import static com.elbefen.imstarrtc.activity.ContactTestSupport.tap;
import static com.elbefen.imstarrtc.activity.ContactTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.ui.wheel.WheelView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The older picker: server lists by department or position, on the stand-in server's seed contacts. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Choose_ContactTest {
    @Rule
    public final StartedApp.Server server = new StartedApp.Server();

    @Before
    public void init() {
        // Every test here builds activities, and MLOC needs the application context before any of
        // them is created.
        MLOC.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Flattens the pinned list into text shaped like "[header] row row ...", the form that every
     * expected string in this class uses.
     */
    private static String shown(Activity_Choose_Contact a) {
        return rows(a.pinnedAdapter, a.pinned_city_list);
    }

    /**
     * The wheel dialog is fetched as the latest dialog Robolectric saw, so the click that opens it
     * must come first. The wheel is then turned to choice (0, 1 or 2 here) and confirmed.
     */
    private static void sortBy(Activity_Choose_Contact a, int choice) {
        a.findViewById(R.id.choose_type_tv).performClick();
        BaseDialog wheelDialog = (BaseDialog) ShadowDialog.getLatestDialog();
        ((WheelView) wheelDialog.findViewById(R.id.wheel_price_scroll)).setCurrentItem(choice);
        wheelDialog.dialogsure.performClick();
    }

    @Test
    public void loadsByDepartmentOrPositionResortsSearchesRefreshesAndCompletes() throws Exception {
        Activity_Main_IM main = Robolectric.buildActivity(Activity_Main_IM.class).setup().get();
        main.findViewById(R.id.main_choose_contact_btn).performClick();   // the launcher's entry
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Choose_Contact.class.getName(), entry.getComponent().getClassName());
        // The picker is built from the exact intent the launcher started, so the result it sets
        // can later be handed back to the launcher through receiveResult.
        final Activity_Choose_Contact a = Robolectric.buildActivity(Activity_Choose_Contact.class, entry).setup().get();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefresh);
        // The first load arrives asynchronously. Once ALL is shown, both the loading image and the
        // refresh spinner must be off.
        waitFor(Activity_Choose_Contact1Test.ALL, () -> shown(a));
        assertEquals(View.GONE, a.findViewById(R.id.load_image).getVisibility());
        assertFalse(swipe.isRefreshing());

        sortBy(a, 1);
        assertEquals("按部门排序", ((TextView) a.findViewById(R.id.choose_type_tv)).getText().toString());
        // the rows are loaded aside: the shown ones change only when the main thread takes the load (UPLOAD_LOAD_SUCCESS, 0x65)
        for (long end = System.currentTimeMillis() + 10000; !a.handler.hasMessages(0x65); Thread.sleep(20)) {
            // Sleeps 20 ms per turn and fails once ten seconds pass without message 0x65 queued on
            // the picker's handler.
            assertTrue(System.currentTimeMillis() < end);
        }
        // Checked while 0x65 is still queued and unhandled, so the list must still show the
        // earlier alphabetical rows.
        assertEquals(Activity_Choose_Contact1Test.ALL, shown(a));
        // waitFor lets the queued message be handled, after which rows are grouped under bracketed
        // department headers.
        waitFor("[客服组] 赵敏(专员) 杨磊(专员) [市场部] 陈静(经理) 刘洋(专员) [总部] 张伟(经理) [技术部] 王强(工程师) 李娜(工程师)",
                () -> shown(a));
        sortBy(a, 2);
        // The regex strips every parenthesized suffix, so only the names under each position
        // header are compared.
        waitFor("[专员] 赵敏 杨磊 刘洋 [工程师] 王强 李娜 [经理] 陈静 张伟", () -> shown(a).replaceAll("\\([^)]*\\)", ""));
        assertEquals(View.GONE, a.findViewById(R.id.sideBar).getVisibility());
        // Choice 0 brings back the alphabetical order the screen opened with, the same ALL text.
        sortBy(a, 0);
        waitFor(Activity_Choose_Contact1Test.ALL, () -> shown(a));

        a.findViewById(R.id.search_view_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_view).getVisibility());
        ((EditText) a.findViewById(R.id.search_et)).setText("zm");
        // Matching the initials "zm" leaves a single row under its own letter header, with
        // department and position shown in the parentheses.
        assertEquals("[Z] 赵敏(客服组-专员)", shown(a));
        // two contacts under L match by full pinyin: one L header
        ((EditText) a.findViewById(R.id.search_et)).setText("li");
        assertEquals("[L] 李娜(技术部-工程师) 刘洋(市场部-专员)", shown(a));
        // Cancelling the search restores the full list rather than the last filtered one.
        a.findViewById(R.id.search_view_cancel).performClick();
        assertEquals(Activity_Choose_Contact1Test.ALL, shown(a));

        // pull the list down: the spinner turns and the list is loaded again
        long t = SystemClock.uptimeMillis();
        // Simulates a drag: down at y=10, moves every 150 px from 60 to 810, then up at 810. The
        // assertion below shows that 800 px is enough to start the spinner.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 810; y += 150) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 810, 0));
        assertTrue(swipe.isRefreshing());
        // the layout calls its listener when the spinner's animation ends, which Robolectric does not run
        Object before = a.pinnedAdapter.getListData().get(1);
        // The listener sits in the private field mListener, so it is read by reflection and called
        // directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The spinner stops once the reload completes.
        waitFor(false, swipe::isRefreshing);
        // The text is unchanged after the reload, so only a different object at position 1 proves
        // that the rows were rebuilt.
        assertNotSame(before, a.pinnedAdapter.getListData().get(1));
        assertEquals(Activity_Choose_Contact1Test.ALL, shown(a));

        // tap both selects the row and returns its view, which is used below to inspect the head
        // image.
        View wang = tap(a.pinnedAdapter, 6, a.pinned_city_list);   // 王强
        // a contact without a face shows the default head
        assertEquals(R.drawable.rtc_defaulthead,
                shadowOf(((ImageView) wang.findViewById(R.id.head_img_uri)).getDrawable()).getCreatedFromResId());
        tap(a.pinnedAdapter, 8, a.pinned_city_list);   // 杨磊
        // The complete button counts the picked rows: two taps give 2.
        assertEquals("完成(2)", ((TextView) a.findViewById(R.id.complete_btn)).getText().toString());
        // The click goes to the container, not to the text view that shows the count.
        a.findViewById(R.id.complete_container_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The picks come back as a JSON array string under data_JA, in tap order: the first entry
        // has id 100003 and the second carries the second tapped name.
        JSONArray picked = new JSONArray(shadowOf(a).getResultIntent().getStringExtra("data_JA"));
        assertEquals(2, picked.length());
        assertEquals(100003, picked.getJSONObject(0).getInt("user_id"));
        assertEquals("杨磊", picked.getJSONObject(1).getString("name"));
        // the launcher shows whom the picker returned
        shadowOf(main).receiveResult(entry, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // Idling the main looper lets the launcher handle the result and post its toast, which
        // lists the picked names in the same order.
        ShadowLooper.idleMainLooper();
        assertEquals("已选择：王强、杨磊", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsLoadedAfterAnEarlySearchCanBePicked() throws Exception {
        // Only create has run, so the search field can be filled before start and resume trigger
        // the load.
        ActivityController<Activity_Choose_Contact> controller = Robolectric.buildActivity(Activity_Choose_Contact.class).create();
        final Activity_Choose_Contact a = controller.get();
        a.findViewById(R.id.search_view_btn).performClick();
        ((EditText) a.findViewById(R.id.search_et)).setText("王");
        controller.start().resume().visible();
        // Rows that arrive after the early search are shown in full, every contact under its
        // letter, and are not filtered by the search text.
        waitFor("[C] 陈静 [L] 李娜 刘洋 [W] 王强 [Y] 杨磊 [Z] 赵敏 张伟", () -> shown(a).replaceAll("\\([^)]*\\)", ""));
        tap(a.pinnedAdapter, 6, a.pinned_city_list);   // 王强
        // The tapped row counts as one pick on the complete button.
        assertEquals("完成(1)", ((TextView) a.findViewById(R.id.complete_btn)).getText().toString());
    }
}

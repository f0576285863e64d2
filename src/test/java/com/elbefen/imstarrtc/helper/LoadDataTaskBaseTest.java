/*
 * Drives a LoadDataTaskBase subclass whose fetch blocks on a queue, so each test decides when each
 * page arrives and what it holds. deliver queues a page, then runs the Robolectric main looper
 * until the adapter shows the expected row count. The first test pages 10, 10, then 3 rows and
 * follows the footer and the page numbers asked. The second reloads while page 2 is on its way and
 * checks that page is dropped.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadDataTaskBaseTest {
    // static: the base constructor already starts page 1, before a subclass's fields are set
    static final BlockingQueue<JSONArray> PAGES = new LinkedBlockingQueue<>();
    /**
     * Records each pageid in the order asked; synchronized because the asks come from the loading
     * thread while the test reads the list.
     */
    static final List<Integer> ASKED = Collections.synchronizedList(new ArrayList<Integer>());

    static class PagedRows extends LoadDataTaskBase {
        PagedRows(Context context, ListView list) {
            super(context, list);
        }

        @Override
        public void itemClick(int position) {
        }

        @Override
        public JSONArray getNetData(int pageid, int pagesize) {
            ASKED.add(pageid);
            try {
                // Blocks until the test supplies a page; after 20 s or on interrupt the task gets
                // null.
                return PAGES.poll(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }

        @Override
        public View getViewData(int position, View convertView, ViewGroup parent, JSONArray listData) {
            // Reuses a recycled TextView row and shows each object's name field.
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            row.setText(listData.optJSONObject(position).optString("name"));
            return row;
        }
    }

    @Before
    public void clear() {
        PAGES.clear();
        ASKED.clear();
    }

    private static JSONArray rows(int from, int count) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = from; i < from + count; i++) {
            a.put(new JSONObject().put("name", "row " + i));
        }
        return a;
    }

    private static void deliver(JSONArray page, PagedRows task, int expectedRows) throws Exception {
        PAGES.put(page);
        // Rows reach the adapter only while the paused main looper is run, so the loop alternates
        // sleeping and idling until the count is reached or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; task.adapter.getCount() < expectedRows && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A further 50 ms of idling runs anything queued after the rows, so an extra page would
        // show up in the exact count below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(expectedRows, task.adapter.getCount());
    }

    @Test
    public void pagesThroughTheDataAndShowsTheFooterWhileMoreMayCome() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        PagedRows task = new PagedRows(activity, list);

        deliver(rows(0, 10), task, 10);
        deliver(rows(10, 10), task, 20);
        // After two full pages of 10, the footer stays because more may come.
        assertEquals(1, list.getFooterViewsCount());
        list.setSelection(list.getCount() - 1); // the user scrolls down to the footer
        // A short page of 3 ends paging: the footer goes, loadpage becomes -1, and pages 1, 2 and
        // 3 were each asked once.
        deliver(rows(20, 3), task, 23);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(-1, task.loadpage);
        assertEquals(Arrays.asList(1, 2, 3), ASKED);
        // getView on index 22 shows that the adapter passes the merged 23-row array to
        // getViewData.
        assertEquals("row 22", ((TextView) task.adapter.getView(22, null, list)).getText().toString());
    }

    @Test
    public void reloadWhileAPageIsOnItsWayShowsTheNewFirstPageAndAsksPageTwoNext() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        PagedRows task = new PagedRows(activity, list);
        deliver(rows(0, 10), task, 10);
        PAGES.put(rows(10, 10)); // page 2 arrives, not yet shown, when the user reloads
        // Waits until the main looper has work queued, that is, page 2's result is posted but not
        // yet run, so the reload lands before it is shown.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        task.reload();
        PAGES.put(rows(100, 10));
        // Waits until the reload has asked page 1 again and both queued pages have been taken.
        for (long end = System.currentTimeMillis() + 10000; ASKED.size() < 3 || !PAGES.isEmpty(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        Thread.sleep(200);
        // Idling now runs the stale page 2 and the new page 1; the loop stops at the fourth ask,
        // page 2 of the reload.
        for (long end = System.currentTimeMillis() + 10000; ASKED.size() < 4 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Only the 10 reloaded rows remain, the first one being row 100, so the stale page added
        // nothing.
        assertEquals(10, task.adapter.getCount());
        assertEquals("row 100", ((TextView) task.adapter.getView(0, null, list)).getText().toString());
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(Arrays.asList(1, 2, 1, 2), ASKED);
        PAGES.put(new JSONArray()); // ends the last load
        // Lets that last load reach loadpage -1 before the test ends.
        for (long end = System.currentTimeMillis() + 10000; task.loadpage != -1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}

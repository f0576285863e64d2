/*
 * Drives WheelViewDialog on a bare Activity. It shows the dialog at index 0, drags the WheelView
 * up by about one item with hand-timed MotionEvents, and runs the main looper so the scroll
 * settles. It then confirms and checks what the listener received. idle advances the main looper's
 * clock, which the scroll and the dismissal need before their results can be read.
 */
package com.elbefen.imstarrtc.ui.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewDialogTest {

    @Test
    public void returnsTheItemTheWheelWasTurnedTo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the sort choices of Activity_Choose_Contact
        JSONArray items = new JSONArray("[{\"showtext\":\"按姓名排序\"},{\"showtext\":\"按部门排序\"},{\"showtext\":\"按职位排序\"}]");
        final List<Object> got = new ArrayList<>();
        WheelViewDialog dialog = new WheelViewDialog(activity, items, new WheelViewDialog.WheelDialogListener() {
            @Override
            public void choose(boolean ok, String onestring, int index) {
                got.add(ok);
                got.add(onestring);
                got.add(index);
            }
        });
        dialog.showChoosePriceDailog(0);
        idle(400);
        assertTrue(dialog.basedialog.isShowing());
        WheelView wheel = dialog.wheel_price_scroll;
        // Assumes five rows are visible. A zero height would mean the wheel was never laid out.
        int itemHeight = wheel.getHeight() / 5;
        assertTrue(itemHeight > 0);

        // drag slowly one item up (no fling), then let the wheel settle
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        touch(wheel, t0, t0, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, t0, t0 + 500, MotionEvent.ACTION_MOVE, x, y - itemHeight * 0.4f);
        touch(wheel, t0, t0 + 1000, MotionEvent.ACTION_MOVE, x, y - itemHeight * 0.8f);
        touch(wheel, t0, t0 + 1500, MotionEvent.ACTION_UP, x, y - itemHeight * 0.8f);
        idle(500);
        assertEquals(1, wheel.getCurrentItem());

        dialog.basedialog.dialogsure.performClick();
        assertEquals(true, got.get(0));
        assertEquals("按部门排序", got.get(1));
        assertEquals(1, got.get(2));
        idle(500);
        assertFalse(dialog.basedialog.isShowing());
    }

    /**
     * All events share the down time of the gesture start, with their own event times. recycle
     * returns each event to the pool after dispatch.
     */
    private static void touch(WheelView wheel, long down, long at, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        wheel.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs everything that falls
     * due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

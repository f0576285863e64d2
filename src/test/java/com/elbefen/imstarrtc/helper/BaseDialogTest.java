/*
 * Checks BaseDialog's three modes, chosen by the second constructor argument: "base" reports a
 * button press to a BaseDialogListener, "list_choose" reports the tapped item's position, and
 * "self_define" hosts a caller's view. Each dialog is shown over a plainly started Activity and
 * then read through its public view fields. Each test idles the main looper after show, so layout
 * is finished before positions or visibility are read. calls records, in order, what the listeners
 * receive.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {
    /**
     * A fully set-up activity gives the dialogs a window to attach to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> calls = new ArrayList<>();

    @Test
    public void baseDialogReportsThePressedButton() {
        // as Activity_DetailInf asks before dialling
        BaseDialog dialog = new BaseDialog(activity, "base", 200, new BaseDialogListener() {
            @Override
            public void OnClick(Dialog d, View v, String content) {
                calls.add(d);
                calls.add(v.getId());
            }
        });
        dialog.setContentText("是否拨打10086");
        dialog.setTitleText("提示");
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.buttonlayout.getVisibility());
        assertEquals("是否拨打10086", dialog.content.getText().toString());
        dialog.dialogsure.performClick();
        // The listener receives the dialog itself and the pressed view, here the sure button.
        assertSame(dialog, calls.get(0));
        assertEquals(R.id.dialogsure, calls.get(1));
    }

    @Test
    public void listChooseReportsTheTappedItemPosition() {
        // as the conversation list's long-press menu
        BaseDialog dialog = new BaseDialog(activity, "list_choose", 200, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitleText("张三");
        // The items are given with a text size and their own listener; the constructor's listener
        // is null in this mode.
        dialog.setChooseItem(new String[]{"标记已读", "删除该聊天"}, 16, new BaseDialogChooseListener() {
            @Override
            public void OnItemClick(Dialog d, View v, int position) {
                calls.add(position);
            }
        });
        dialog.show();
        ShadowLooper.idleMainLooper();
        // a touch on the panel leaves the dialog open
        int[] at = new int[2];
        // The panel's window position: the taps land two pixels inside its top-left corner, then
        // two pixels outside it.
        dialog.layoutitem.getLocationInWindow(at);
        tap(dialog, at[0] + 2, at[1] + 2);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.buttonlayout.getVisibility());
        // item, divider, item
        assertEquals(3, dialog.dialog_choose_ll.getChildCount());
        TextView second = (TextView) dialog.dialog_choose_ll.getChildAt(2);
        assertEquals("删除该聊天", second.getText().toString());
        second.performClick();
        assertEquals(1, calls.get(0));
        // one outside closes it
        tap(dialog, at[0] - 2, at[1] - 2);
        assertTrue(!dialog.isShowing());
    }

    /**
     * Sends a down and an up at the same point and time to the decor view, then idles so a cancel
     * caused by the touch takes effect.
     */
    private static void tap(Dialog dialog, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selfDefineShowsTheGivenViewWithoutButtons() {
        // as ImageDialogShow previews an avatar
        BaseDialog dialog = new BaseDialog(activity, "self_define", 100, null);
        dialog.setNoTitle();
        dialog.setNoBackground();
        TextView own = new TextView(activity);
        dialog.setSelfDefineView(own);
        dialog.setCancelable(true);
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        // The given view is placed inside dialogcontentlayout and shown, with no buttons and no
        // title.
        assertSame(dialog.dialogcontentlayout, own.getParent());
        assertTrue(own.isShown());
        assertEquals(View.GONE, dialog.buttonlayout.getVisibility());
        assertEquals(View.GONE, dialog.dialogtitle.getVisibility());
    }
}

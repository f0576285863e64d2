/*
 * Robolectric tests that build BaseDialog and WheelViewDialog on a resumed Activity, show them,
 * run the main looper's pending work, then click one button and check what the listener received.
 * Each listener appends its arguments to the shared got list in call order, and the assertions
 * read them back by position.
 */
package com.ixrotra.vpn2018.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.elbefen.imstarrtc.helper.BaseDialogListener;
import com.ixrotra.vpn2018.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxrotraDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test;
     * index 0 is always the first value the listener added.
     */
    private final List<Object> got = new ArrayList<>();

    @Test
    public void baseDialogShowsItsLayoutAndReportsTheButton() {
        BaseDialog dialog = new BaseDialog(activity, "input", BaseDialog.STYLE_COLOR_RED, new BaseDialogListener() {
            @Override
            public void OnClick(Dialog d, View v, String content) {
                got.add(v.getId());
                got.add(content);
            }
        });
        dialog.setTitleText("备注");
        dialog.setIntpuEditText("abc");
        dialog.show();
        // Robolectric's main looper is paused, so tasks posted while showing the dialog run only
        // when this idle call drains them, before the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.intput_et.isShown());
        // The content passed to the listener is expected to be the text set on the input field
        // above, so got holds the cancel button's id, then "abc".
        dialog.dialogcancel.performClick();
        assertEquals(R.id.dialogcancel, got.get(0));
        assertEquals("abc", got.get(1));
    }

    @Test
    public void bottomRedStyleShowsAndReportsItsButtons() {
        BaseDialog dialog = new BaseDialog(activity, BaseDialog.DIALOG_INPUT_red, BaseDialog.STYLE_BOTTOM_RED, new BaseDialogListener() {
            @Override
            public void OnClick(Dialog d, View v, String content) {
                got.add(v.getId());
            }
        });
        dialog.setTitleText_red("提示");
        dialog.setButtonText("确定", "取消");
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.dialogsure.isShown());
        assertTrue(dialog.dialogcancel.isShown());
        dialog.dialogsure.performClick();
        assertEquals(R.id.dialogsure, got.get(0));
    }

    @Test
    public void wheelDialogShowsTheListAndReportsCancel() throws Exception {
        JSONArray items = new JSONArray("[{\"showtext\":\"a\"},{\"showtext\":\"b\"},{\"showtext\":\"c\"}]");
        WheelViewDialog dialog = new WheelViewDialog(activity, items, new WheelViewDialog.WheelDialogListener() {
            @Override
            public void choose(boolean issure, String address, int selectitem) {
                got.add(issure);
                got.add(address);
                got.add(selectitem);
            }
        });
        dialog.showChoosePriceDailog(2);
        // idleFor also moves the looper clock forward 400 ms, so tasks posted with a delay up to
        // that run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(dialog.basedialog.isShowing());
        assertTrue(dialog.wheel_price_scroll.isShown());
        // The dialog was opened at index 2, which is the third JSON entry, "c", so the wheel
        // should show that item.
        assertEquals(2, dialog.wheel_price_scroll.getCurrentItem());
        dialog.basedialog.dialogcancel.performClick();
        // Cancel reports issure as false, along with the current item's showtext "c" and its index
        // 2.
        assertEquals(false, got.get(0));
        assertEquals("c", got.get(1));
        assertEquals(2, got.get(2));
    }
}

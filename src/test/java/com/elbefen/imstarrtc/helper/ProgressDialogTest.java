/*
 * Shows the loading dialog through AppHelperBase on a Robolectric activity, checks its text and
 * that its image view is animating, then closes it. Each step idles the main looper first, so any
 * work the helpers post there has run.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

    @Test
    public void loadingDialogIsShownSpinningAndClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelperBase.showLoadingDialog(activity, "正在上传...");
        ShadowLooper.idleMainLooper();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在上传...", ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString());
        View spinner = dialog.findViewById(R.id.base_progress_img);
        // A non-null animation means the spinner was started when the dialog showed.
        assertNotNull(spinner.getAnimation());

        AppHelperBase.closeLoadingDialog(activity);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}

/*
 * Callback for a dialog item click, passing the dialog, clicked view and item position.
 */
package com.elbefen.imstarrtc.helper;

import android.app.Dialog;
import android.view.View;

/**
 * Dialog界面点击事件监听
 */
public interface BaseDialogChooseListener {
	void OnItemClick(Dialog dialog, View v, int position);
}

/*
 * Callback for a dialog click, passing the dialog, clicked view and a text string.
 */
package com.elbefen.imstarrtc.helper;

import android.app.Dialog;
import android.view.View;

/**
 * Dialog界面点击事件监听
 */
public interface BaseDialogListener {
	void OnClick(Dialog dialog, View v, String content);
}

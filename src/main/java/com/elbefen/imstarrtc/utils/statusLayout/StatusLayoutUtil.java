package com.elbefen.imstarrtc.utils.statusLayout;

import android.view.View;

/** Starts a {@link StatusLayoutManager} over a content view. */
public class StatusLayoutUtil {

    public static StatusLayoutManager.Builder create(View contentLayout) {
        return new StatusLayoutManager.Builder(contentLayout);
    }
}

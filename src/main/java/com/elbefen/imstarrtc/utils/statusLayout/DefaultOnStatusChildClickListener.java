package com.elbefen.imstarrtc.utils.statusLayout;

import android.view.View;

/** Taps on the empty and error layouts of a {@link StatusLayoutManager}; both do nothing unless overridden. */
public class DefaultOnStatusChildClickListener {

    public void onEmptyChildClick(View view) {
    }

    public void onErrorChildClick(View view) {
    }
}

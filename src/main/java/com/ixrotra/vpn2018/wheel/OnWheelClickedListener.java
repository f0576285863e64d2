package com.ixrotra.vpn2018.wheel;

import com.elbefen.imstarrtc.ui.wheel.WheelView;

/**
 * Called with the clicked item's index, distinct from current-item change callbacks.
 */
public interface OnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * @param index the item index
     */
    void onItemClicked(WheelView wheel, int index);
}

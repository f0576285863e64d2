package com.elbefen.imstarrtc.activity;

import android.app.Activity;

import com.elbefen.imstarrtc.utils.IEventListener;

/**
 * Base of the module's screens: an Activity that can be registered for AEvent events. It handles
 * no event itself; each screen adds and removes its own.
 */
public class BaseActivity extends Activity implements IEventListener {

    @Override
    public void dispatchEvent(String aEventID, boolean success, Object eventObj) {
    }
}

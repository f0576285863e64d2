package com.elbefen.imstarrtc.listener;

/**
 * Screenshot listener type; C2CListActivity only declares a field of it.
 */
public class ScreenShotListenManager {
}

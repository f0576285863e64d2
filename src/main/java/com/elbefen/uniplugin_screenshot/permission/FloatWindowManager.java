package com.elbefen.uniplugin_screenshot.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The overlay ("float window") permission step. The caller always gets onActivityResult with
 * request code 1234: RESULT_OK with data once the permission is held (at once when it already is,
 * else after the system's overlay settings screen), RESULT_CANCELED when the user did not grant it.
 */
public class FloatWindowManager {
    public static final int REQUEST_CODE = 1234;

    private static final FloatWindowManager INSTANCE = new FloatWindowManager();

    public static FloatWindowManager getInstance() {
        return INSTANCE;
    }

    public void applyOrShowFloatWindow(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PermissionActivity.class), REQUEST_CODE);
    }

    static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Invisible step between the caller and the system's overlay settings screen. */
    public static class PermissionActivity extends Activity {
        private static final int REQUEST_SETTINGS = 1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (canDrawOverlays(this)) {
                finishGranted();
            } else if (savedInstanceState == null) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_SETTINGS);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The settings screen answers RESULT_CANCELED whatever the user chose: ask the system.
            if (canDrawOverlays(this)) {
                finishGranted();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        private void finishGranted() {
            setResult(RESULT_OK, new Intent().putExtra("granted", true));
            finish();
        }
    }
}

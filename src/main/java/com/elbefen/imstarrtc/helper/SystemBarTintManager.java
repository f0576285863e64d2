/*
 * Sets the status bar colour of an activity's window and switches its icons between light and
 * dark.
 */
package com.elbefen.imstarrtc.helper;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Colours the status bar; darkIcons asks for dark icons (for light colours). */
public class SystemBarTintManager {

    public static void setSystemTitleColor(Activity activity, int color, boolean darkIcons) {
        Window window = activity.getWindow();
        // A translucent status bar ignores the colour set below, and the window draws the bar
        // background only once this flag is added.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        // Starting from the current flags keeps any other system UI flags already set on the decor
        // view.
        int flags = decor.getSystemUiVisibility();
        if (darkIcons) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    public static void setSystemTitleColorResource(Activity activity, int colorRes, boolean darkIcons) {
        // Resolves the colour resource against the activity's theme before applying it.
        setSystemTitleColor(activity, activity.getResources().getColor(colorRes, activity.getTheme()), darkIcons);
    }
}

// Stand-in for the CombineBitmap library (com.othershe.combinebitmap): progress callbacks of a combine run.
package com.othershe.combinebitmap.listener;

import android.graphics.Bitmap;

public interface OnProgressListener {
    /** Called on the main thread before the images are loaded. */
    void onStart();

    /** Called on the main thread with the combined bitmap. */
    void onComplete(Bitmap bitmap);
}

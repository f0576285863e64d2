/*
 * Runs as a bound service that shows a floating button over other apps and saves screenshots.
 * setResultData stores a projection grant before use; onCreate builds the button and enters the
 * foreground, and a bound client calls show to add it. A tap runs capture: the first successful
 * call turns the grant into a MediaProjection mirroring the screen into an ImageReader, whose
 * listener keeps only the newest frame, and after a short delay that frame is saved as a PNG whose
 * path goes into mPaths. All callbacks run on the main looper through mHandler, so frame and
 * button state are used from one thread.
 */
package com.elbefen.uniplugin_screenshot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.elbefen.imstarrtc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service with a floating button: a tap captures the screen through the MediaProjection
 * grant handed over by setResultData, saves a PNG and lists its path.
 */
public class FloatWindowsService extends Service {
    private static final int NOTIFICATION_ID = 18;
    /**
     * Time between hiding the button and saving the frame, leaving room for a frame drawn without
     * the button.
     */
    private static final long CAPTURE_DELAY_MS = 300;

    /**
     * The consent result for screen capture; prepareCapture consumes it, so each grant yields one
     * projection and a new grant is needed after that one stops.
     */
    private static Intent sResultData;

    public static void setResultData(Intent data) {
        sResultData = data;
    }

    /**
     * Returned by onBind; getService gives bound clients this instance so they can call show,
     * dimiss, getPaths and delDatas.
     */
    public class FloatWindowsBinder extends Binder {
        public FloatWindowsService getService() {
            return FloatWindowsService.this;
        }
    }

    private final IBinder mBinder = new FloatWindowsBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Absolute paths of the PNGs saved by this instance, in save order.
     */
    private final List<String> mPaths = new ArrayList<>();
    private WindowManager mWindowManager;
    private Button mFloatButton;
    private MediaProjection mProjection;
    private ImageReader mImageReader;
    /**
     * The newest mirrored frame not yet saved; whoever replaces, saves or discards it closes it.
     */
    private Image mLatestFrame;
    /** Package-private: where no system mirrors the screen (the Robolectric host), the example draws into it. */
    VirtualDisplay mVirtualDisplay;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mFloatButton = new Button(this);
        mFloatButton.setText(R.string.screenshot_button);
        mFloatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });
        // Enters the foreground when the service is created, on Q and later with the media
        // projection type, before any projection is made.
        startInForeground();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Drops a pending capture so it cannot touch the button or a frame after teardown.
        mHandler.removeCallbacksAndMessages(null);
        dimiss();
        // The virtual display draws into the reader's surface, so it is released before the reader
        // closes; the projection is stopped last.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mLatestFrame != null) {
            mLatestFrame.close();
        }
        if (mImageReader != null) {
            mImageReader.close();
        }
        if (mProjection != null) {
            mProjection.stop();
        }
        stopForeground(true);
        super.onDestroy();
    }

    public void show() {
        // Already on screen: adding it again is skipped.
        if (mFloatButton.getParent() != null) {
            return;
        }
        // Overlay window type: the application overlay on O and later, the phone type before.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the right edge, centered vertically.
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        mWindowManager.addView(mFloatButton, lp);
    }

    public void dimiss() {
        // Does nothing when the button is not attached, so onDestroy can call it whether or not
        // show ran.
        if (mFloatButton != null && mFloatButton.getParent() != null) {
            mWindowManager.removeView(mFloatButton);
        }
    }

    public List<String> getPaths() {
        // A copy, so callers cannot change the recorded list.
        return new ArrayList<>(mPaths);
    }

    public void delDatas() {
        // Delete results are ignored; the list is emptied either way.
        for (String path : mPaths) {
            new File(path).delete();
        }
        mPaths.clear();
    }

    private void startInForeground() {
        // Below O no channel is made and the service does not enter the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.screenshot_running);
        nm.createNotificationChannel(new NotificationChannel("screenshot", title, NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "screenshot")
                .setSmallIcon(android.R.drawable.ic_menu_camera).setContentTitle(title).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    /** Mirrors the screen into an ImageReader, once per grant (a grant serves one projection). */
    private boolean prepareCapture() {
        if (mVirtualDisplay != null) {
            return true;
        }
        // No grant has been handed over yet, so capture shows the failure toast.
        if (sResultData == null) {
            return false;
        }
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mProjection = mpm.getMediaProjection(Activity.RESULT_OK, sResultData);
        // Cleared at once so the same grant is never used twice.
        sResultData = null;
        if (mProjection == null) {
            return false;
        }
        mProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // When the projection stops, the mirror is released and nulled; the next capture
                // then needs a new grant.
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
            }
        }, mHandler);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(dm);
        // Full real screen size, system bars included; two buffers let one be held as mLatestFrame
        // while the other receives the next frame.
        mImageReader = ImageReader.newInstance(dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2);
        // Keeps only the newest mirrored frame; the older one is given back at once.
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Closing the previous frame right after acquiring the new one keeps the held
                // images within the reader's two.
                Image frame = reader.acquireNextImage();
                if (frame != null) {
                    if (mLatestFrame != null) {
                        mLatestFrame.close();
                    }
                    mLatestFrame = frame;
                }
            }
        }, mHandler);
        // Auto-mirror copies the default display into the reader's surface at the screen's size
        // and density.
        mVirtualDisplay = mProjection.createVirtualDisplay("screenshot", dm.widthPixels, dm.heightPixels,
                dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
        return true;
    }

    private void capture() {
        if (!prepareCapture()) {
            Toast.makeText(this, R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button hides itself so that the next mirrored frame shows the screen without it.
        mFloatButton.setVisibility(View.INVISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The button comes back before saving, whether or not the save works.
                mFloatButton.setVisibility(View.VISIBLE);
                String path = saveLatestImage();
                // Shows the saved path, or the failure text when there was no frame or writing
                // failed.
                Toast.makeText(FloatWindowsService.this, path != null ? path : getString(R.string.screenshot_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }, CAPTURE_DELAY_MS);
    }

    private String saveLatestImage() {
        Image image = mLatestFrame;
        // The frame is taken over and the field cleared, so a later capture never saves the same
        // frame twice.
        mLatestFrame = null;
        if (image == null) {
            return null;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            // Rows can be padded, so the bitmap is as wide as the row stride in pixels, e.g. a
            // stride of 4352 bytes at 4 bytes per pixel gives 1088 px for a 1080 px screen,
            // letting copyPixelsFromBuffer take the whole buffer.
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            // Crops the padding off, back to the image's real width.
            Bitmap shot = Bitmap.createBitmap(padded, 0, 0, width, image.getHeight());
            // App-specific Pictures folder on external storage, or the internal files folder when
            // that is unavailable.
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = getFilesDir();
            }
            dir.mkdirs();
            // Named by the current time in milliseconds.
            File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // The stream is closed even when compress throws.
                out.close();
            }
            mPaths.add(file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The frame goes back to the reader on every path.
            image.close();
        }
    }
}

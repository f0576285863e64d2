/*
 * Collects static UI and utility helpers shared across screens: a runner that works in the
 * background and then on the main thread, one loading dialog at a time, toasts, a click throttle,
 * rules for file types and thumbnail names, random strings, date text, rounded images and system
 * bar heights. The loading dialog lives in one static field. showLoadingDialog and
 * closeLoadingDialog change it only on the main thread through onMain, and only the context that
 * opened the dialog can close it. lastClickTime is shared by every caller of clickCanContinue, so
 * the throttle applies to the whole app, not to a single button.
 */
package com.elbefen.imstarrtc.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppHelperBase {
    private static ProgressDialog loadingDialog;
    /**
     * -1 marks that no click has been allowed yet, so the first call always passes.
     */
    private static long lastClickTime = -1;

    /** Work for {@link #ThreadMethod}: getData runs off the main thread, setData on it. */
    public interface ThreadInterface {
        String getData();

        void setData(String data);
    }

    public static void ThreadMethod(Context context, final ThreadInterface threadInterface) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data;
                // Any exception from getData becomes an empty string, so setData still runs
                // exactly once per call.
                try {
                    data = threadInterface.getData();
                } catch (Exception e) {
                    e.printStackTrace();
                    data = "";
                }
                final String result = data;
                // setData is posted to the main looper, so it runs on the main thread and may
                // touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        threadInterface.setData(result);
                    }
                });
            }
        }).start();
    }

    private static void onMain(Runnable r) {
        // Runs at once when already on the main thread and otherwise later through a post, so a
        // caller on another thread cannot rely on the dialog being shown or closed when the call
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    /** Shows the modal loading dialog on this screen (one at a time); an empty text keeps the default. */
    public static void showLoadingDialog(final Context context, final String text) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // A finishing activity can no longer show a dialog, so the call is dropped.
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                // A dialog built for another screen is dismissed and a new one is built, so the
                // dialog always belongs to the context passed here.
                if (loadingDialog != null && loadingDialog.context != context) {
                    dismissLoading();
                }
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setCancelable(false);
                }
                // On a reused dialog, a null or empty text leaves whatever text it last showed.
                if (text != null && !text.isEmpty()) loadingDialog.setProgressText(text);
                if (!loadingDialog.isShowing()) loadingDialog.show();
            }
        });
    }

    public static void closeLoadingDialog(final Context context) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Only the owning context closes the dialog; a call from any other screen does
                // nothing.
                if (loadingDialog != null && loadingDialog.context == context) dismissLoading();
            }
        });
    }

    private static void dismissLoading() {
        try {
            // Callers check for null first; errors from dismiss are only logged, and the field is
            // still cleared so the next show builds a fresh dialog.
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;
    }

    public static void showToast(final Context context, final String text) {
        onMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** False when the previous allowed click was less than ms milliseconds ago. */
    public static synchronized boolean clickCanContinue(int ms) {
        long now = SystemClock.uptimeMillis();
        // uptimeMillis does not jump when the wall clock changes. Example with ms 500: after a
        // click allowed at 1000, a click at 1300 is refused and lastClickTime stays 1000, so a
        // click at 1500 passes; refused clicks never extend the wait.
        if (lastClickTime >= 0 && now - lastClickTime < ms) return false;
        lastClickTime = now;
        return true;
    }

    /** "pic", "voice", "short" (video) or "file", by the file name's extension. */
    public static String getFileType(String path) {
        String name = path == null ? "" : path.toLowerCase(Locale.ROOT);
        // The query part is cut off first, and the name is already lowercased, so "a.MP4?x=1"
        // gives "short".
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        // With no dot, lastIndexOf gives -1 and the whole name becomes ext, which matches no case
        // and yields "file"; a null path becomes "" and also yields "file".
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "pic";
            case "amr": case "mp3": case "wav": case "aac": case "m4a": case "ogg":
                return "voice";
            case "mp4": case "3gp": case "mov": case "avi": case "mkv": case "webm":
                return "short";
            default:
                return "file";
        }
    }

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /** A random string of letters and digits; the seed is mixed into the generator. */
    public static synchronized String getRandomString(int length, long seed) {
        // The method is synchronized because every call reseeds and draws from the one shared
        // generator.
        random.setSeed(seed);
        StringBuilder sb = new StringBuilder(length);
        // Each character is one of 62 letters and digits; a length of 0 gives an empty string.
        for (int i = 0; i < length; i++) sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    public static String getTodayDate(String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** The thumbnail name of an image URL: tail goes before the extension ("a/b.jpg" -> "a/b_m.jpg"). */
    public static String imgToThumbnail(String tail, String url) {
        if (url == null || url.isEmpty()) return url;
        int dot = url.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so the tail goes at the end, e.g.
        // "a.b/c" becomes "a.b/c" + tail.
        if (dot <= url.lastIndexOf('/')) return url + tail;
        return url.substring(0, dot) + tail + url.substring(dot);
    }

    /** Shows the drawable in the view with rounded corners of radiusDp. */
    public static void setRadiusImageByDrawable(Context context, ImageView view, int drawableId, int radiusDp) {
        Drawable drawable = context.getResources().getDrawable(drawableId, context.getTheme());
        Bitmap src;
        if (drawable instanceof BitmapDrawable) {
            src = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables that are not bitmaps are drawn into a new bitmap at their own size, or at
            // DataDispose.dip2px(context, 48) when they report no size.
            int size = DataDispose.dip2px(context, 48);
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
            src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(src);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(c);
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With CLAMP tiling, the source pixels fill the rounded rectangle, and the area outside
        // the corners stays transparent in the ARGB_8888 output.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = DataDispose.dip2px(context, radiusDp);
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), r, r, paint);
        view.setImageBitmap(out);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, and in that case the height is 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The navigation bar's height, or 0 when the screen shows none. */
    public static int getNavigationBarHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        // If the real height is no larger than the usable height, the usable area has lost nothing
        // vertically, so 0 is returned.
        if (real.y <= usable.y) return 0;
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Without the system dimen, the gap between the real and the usable height is used
        // instead.
        return id > 0 ? res.getDimensionPixelSize(id) : real.y - usable.y;
    }
}

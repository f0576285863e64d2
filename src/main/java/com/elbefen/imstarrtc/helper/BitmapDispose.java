package com.elbefen.imstarrtc.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapDispose {

    /** Decodes the file, sub-sampled by powers of two while it stays at least maxWidth wide; null if it can't. */
    public static Bitmap getBitmapWithWidth(String path, int maxWidth) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
        int sample = 1;
        while (opt.outWidth / (sample * 2) >= maxWidth) sample *= 2;
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opt);
    }

    /** Decodes the file scaled down to exactly width pixels wide (never up); null if it can't. */
    public static Bitmap getBitmapWithWidth_qdd(String path, int width) {
        Bitmap bitmap = getBitmapWithWidth(path, width);
        if (bitmap == null || bitmap.getWidth() <= width) return bitmap;
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    /** Writes the bitmap as JPEG (quality 0-100), creating the folder; false on failure. */
    public static boolean saveBitmap_JPEG(String path, Bitmap bitmap, int quality) {
        if (bitmap == null) return false;
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The centre square of the bitmap cut to a circle. */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}

package com.elbefen.imstarrtc.helper;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileDispose {

    public static long getFileSize(File file) {
        return file != null && file.isFile() ? file.length() : 0;
    }

    /**
     * Writes the picture at srcPath to destPath as a JPEG of at most maxKB kilobytes (quality
     * lowered step by step, at most 2048 px wide). Returns destPath, or srcPath when it can't.
     */
    public static String compressImageToFile(String srcPath, String destPath, int maxKB) {
        Bitmap bitmap = BitmapDispose.getBitmapWithWidth_qdd(srcPath, 2048);
        if (bitmap == null) return srcPath;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int quality = 90;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            while (out.size() > maxKB * 1024 && quality > 10) {
                quality -= 10;
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            File dest = new File(destPath);
            File dir = dest.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(dest)) {
                out.writeTo(fos);
            }
            return destPath;
        } catch (Exception e) {
            e.printStackTrace();
            return srcPath;
        } finally {
            bitmap.recycle();
        }
    }
}

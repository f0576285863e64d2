// Stand-in for the CombineBitmap library (com.othershe.combinebitmap): loads avatars (URLs or files) and draws them into one grid bitmap.
package com.othershe.combinebitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.othershe.combinebitmap.layout.WechatLayoutManager;
import com.othershe.combinebitmap.listener.OnProgressListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CombineBitmap {

    public static Builder init(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private WechatLayoutManager layoutManager;
        private int sizeDp = 100;
        private int gapDp = 0;
        private int gapColor = Color.WHITE;
        private String[] urls = new String[0];
        private OnProgressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutManager(WechatLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        /** Side of the result in dp. */
        public Builder setSize(int sizeDp) {
            this.sizeDp = sizeDp;
            return this;
        }

        /** Gap between the images in dp. */
        public Builder setGap(int gapDp) {
            this.gapDp = gapDp;
            return this;
        }

        public Builder setGapColor(int gapColor) {
            this.gapColor = gapColor;
            return this;
        }

        public Builder setUrls(String... urls) {
            this.urls = urls;
            return this;
        }

        public Builder setOnProgressListener(OnProgressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Loads the images off the main thread and delivers the combined bitmap on it. */
        public void build() {
            final float density = context.getResources().getDisplayMetrics().density;
            final int size = Math.round(sizeDp * density);
            final int gap = Math.round(gapDp * density);
            final String[] sources = urls.clone();
            final Handler main = new Handler(Looper.getMainLooper());
            listener.onStart();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap[] bitmaps = new Bitmap[sources.length];
                    for (int i = 0; i < sources.length; i++) bitmaps[i] = load(sources[i]);
                    final Bitmap result = layoutManager.combineBitmap(size, gap, gapColor, bitmaps);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(result);
                        }
                    });
                }
            }, "CombineBitmap").start();
        }

        /** A URL (http/https) or a local file path; null when it cannot be read. */
        private static Bitmap load(String source) {
            if (source == null || source.isEmpty()) return null;
            try {
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    try (InputStream in = c.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        c.disconnect();
                    }
                }
                return BitmapFactory.decodeFile(source.startsWith("file://") ? source.substring(7) : source);
            } catch (Exception e) {
                Log.w("CombineBitmap", "cannot load " + source + ": " + e);
                return null;
            }
        }
    }
}

/*
 * Checks ImageLoader.setImageView on a local PNG file, on one served over HTTP by a JDK server on
 * a free port, and through its callback with no view. Native graphics mode makes Robolectric
 * encode and decode real pixels. Each image is a solid 6 by 4 PNG, so one pixel tells which image
 * was shown.
 */
package com.elbefen.imstarrtc.photochoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsALocalFileAndADownloadedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String cacheRoot = tmp.newFolder("save").getAbsolutePath();

        File local = tmp.newFile("local.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(png(Color.RED));
        }
        ImageView localView = new ImageView(activity);
        // The local file is shown at once, with no looper idling.
        ImageLoader.setImageView(local.getAbsolutePath(), localView, cacheRoot);
        assertEquals(Color.RED, pixel(localView));

        final byte[] served = png(Color.BLUE);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar.png", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png";
            ImageView netView = new ImageView(activity);
            ImageLoader.setImageView(url, netView, cacheRoot);
            // The download does not finish within the call, so the loop sleeps and runs the main
            // looper until a drawable appears or 10 s pass.
            for (long end = System.currentTimeMillis() + 10000; netView.getDrawable() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Color.BLUE, pixel(netView));
            // The download is written under img/imgcache in the cache root as exactly one file,
            // with a name ending in 1 and holding the served bytes unchanged.
            File[] cached = new File(cacheRoot, "img/imgcache").listFiles();
            assertEquals(1, cached.length);
            assertTrue(cached[0].getName().endsWith("1"));
            assertEquals(served.length, cached[0].length());

            // with no view, the disk copy comes back through the callback
            Bitmap[] got = new Bitmap[1];
            // got[0] is read right after the call, so on this path the callback runs before
            // setImageView returns.
            ImageLoader.setImageView(url, null, cacheRoot, null, (ImageLoader.ImageCallBack) (ok, u, bitmap) -> got[0] = bitmap);
            assertEquals(Color.BLUE, got[0].getPixel(1, 1));
        } finally {
            server.stop(0);
        }
    }

    private static byte[] png(int color) {
        // A solid-colour bitmap saved as lossless PNG, so pixel (1,1) decodes back to the same
        // colour.
        Bitmap b = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }
}

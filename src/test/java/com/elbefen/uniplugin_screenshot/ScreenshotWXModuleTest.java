/*
 * Tests ScreenshotWXModule through HostActivity and the system-answer helpers of
 * ScreenshotPluginExample. It covers init's permission chain, showing and hiding the floating
 * button, one screenshot that is listed and then deleted, getDatas with no service, and destroys.
 * Every module answer arrives through the host's callback, so lastAnswer reads the newest map.
 */
package com.elbefen.uniplugin_screenshot;

import static com.elbefen.uniplugin_screenshot.ScreenshotPluginExample.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.elbefen.uniplugin_screenshot.permission.FloatWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotWXModuleTest {

    /**
     * Casts the most recent callback answer to a map. It fails if nothing has answered yet.
     */
    private static Map<?, ?> lastAnswer(HostActivity host) {
        return (Map<?, ?>) host.answers.get(host.answers.size() - 1);
    }

    /**
     * Asks the module for its data and returns the "paths" array from the answer.
     */
    private static String[] paths(HostActivity host) {
        host.module.getDatas(null, host.callback);
        return (String[]) lastAnswer(host).get("paths");
    }

    @Test
    public void initWalksStorageOverlayAndCapturePermissionsToInitSuccess() {
        // With overlays disallowed, init has to go through the overlay settings step.
        ShadowSettings.setCanDrawOverlays(false);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.module.init(null, host.callback);
        ShadowActivity.PermissionsRequest storage = shadowOf(host).getLastRequestedPermission();
        assertEquals(1002, storage.requestCode);
        grantStorage(host);
        // peek leaves the intent in place, so answerOverlay can still take it.
        ShadowActivity.IntentForResult overlay = shadowOf(host).peekNextStartedActivityForResult();
        assertEquals(FloatWindowManager.REQUEST_CODE, overlay.requestCode);
        answerOverlay(host);
        // After the overlay step, the next request for a result carries code 18, and init has not
        // answered yet.
        assertEquals(18, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        assertTrue(host.answers.isEmpty());
        answerCapture(host);
        // init answers exactly once, and only after the capture consent.
        assertEquals(1, host.answers.size());
        assertEquals("true", lastAnswer(host).get("initSuccess"));
    }

    @Test
    public void showAndDimissTheFloatingButton() {
        HostActivity host = initAll(true);
        answerCapture(host);
        // Once capture is granted, the floating button is already in the window manager.
        assertNotNull(floatButton(host));
        host.module.dimiss();
        assertNull(floatButton(host));
        host.module.show(null, host.callback);
        assertNotNull(floatButton(host));
        assertEquals("true", lastAnswer(host).get("initSuccess"));
    }

    @Test
    public void aScreenshotTakenThroughTheButtonIsListedByGetDatasAndDelDatasRemovesIt() {
        HostActivity host = initAll(true);
        ServiceController<FloatWindowsService> service = answerCapture(host);
        tapAndMirror(host, service.get());
        String[] paths = paths(host);
        assertEquals(1, paths.length);
        Bitmap shot = BitmapFactory.decodeFile(paths[0]);
        // The centre pixel must be the page background set in HostActivity, so the saved file
        // holds what was drawn into the mirror.
        assertEquals(Color.rgb(0, 120, 200), shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
        assertNotNull(floatButton(host));

        host.module.delDatas();
        assertFalse(new File(paths[0]).exists());
        // After deletion the file is gone, and getDatas answers with an empty array.
        assertArrayEquals(new String[0], paths(host));
    }

    @Test
    public void getDatasWithNoServiceAnswersEmptyPaths() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.module.getDatas(null, host.callback);
        // Without a bound service, "paths" is an empty string rather than an array, while success
        // is still "true".
        assertEquals("", lastAnswer(host).get("paths"));
        assertEquals("true", lastAnswer(host).get("success"));
    }

    @Test
    public void destroysUnbinds() {
        HostActivity host = initAll(true);
        answerCapture(host);
        host.module.destroys();
        // destroys unbinds one connection, after which getDatas answers as if no service existed.
        assertEquals(1, shadowOf(host.getApplication()).getUnboundServiceConnections().size());
        host.module.getDatas(null, host.callback);
        assertEquals("", lastAnswer(host).get("paths"));
    }
}

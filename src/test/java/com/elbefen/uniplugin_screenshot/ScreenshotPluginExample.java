/*
 * Provides the host side of the screenshot plug-in under Robolectric with native graphics, plus
 * the helpers that ScreenshotWXModuleTest imports statically. HostActivity owns a
 * ScreenshotWXModule, forwards activity and permission results to it, and records every JSCallback
 * answer in order. The helpers answer for the system: storage permissions, FloatWindowManager's
 * overlay step, and the capture consent with a proxy projection plus a bound FloatWindowsService.
 * Each helper takes the next activity started for result, so they must run in init's order:
 * storage, then overlay, then capture. run walks the module's whole API and prints each answer.
 */
package com.elbefen.uniplugin_screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elbefen.uniplugin_screenshot.permission.FloatWindowManager;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the screenshot plug-in, run under Robolectric:
 * mvn test -Dtest=ScreenshotPluginExample
 * An Activity page with a WXSDKInstance creates the module and forwards activity and permission
 * results to it; where a device's system would answer (permission dialogs, the overlay settings
 * screen, the capture consent, binding, drawing the screen), the static helpers below answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotPluginExample {

    /** The uni-app page: holds the instance and the module, hands results on to it. */
    public static class HostActivity extends Activity {
        final ScreenshotWXModule module = new ScreenshotWXModule();
        /**
         * Answers are kept in arrival order. Callers read the last entry for the newest one.
         */
        final List<Object> answers = new ArrayList<>();
        final JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(data);
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView page = new TextView(this);
            page.setText("uni-app page");
            page.setBackgroundColor(Color.rgb(0, 120, 200));
            setContentView(page);
            // The instance is bound to this Activity and set in onCreate, before any module call.
            module.mWXSDKInstance = new WXSDKInstance(this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // super is not called, so every result reaches only the module.
            module.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs everything already due on the main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The storage dialog: the user allows both permissions. */
    static void grantStorage(HostActivity host) {
        // The request the module made during init, whose code and permission list are echoed back
        // below.
        ShadowActivity.PermissionsRequest req = shadowOf(host).getLastRequestedPermission();
        // The permission request also registers as a started activity, and it is popped here.
        // Without that, answerOverlay would take this intent instead of FloatWindowManager's step.
        shadowOf(host).getNextStartedActivityForResult(); // the system's permission dialog
        // The grant is recorded on the application first, so later permission checks pass. Then
        // the result is delivered with every entry granted.
        shadowOf(host.getApplication()).grantPermissions(req.requestedPermissions);
        int[] grants = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        host.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, grants);
    }

    /** Runs FloatWindowManager's step; if it opens the overlay settings screen, the user allows there. */
    static void answerOverlay(HostActivity host) {
        // This is FloatWindowManager's step. Its intent is used to build and create the real
        // PermissionActivity.
        ShadowActivity.IntentForResult step = shadowOf(host).getNextStartedActivityForResult();
        Activity perm = Robolectric.buildActivity(FloatWindowManager.PermissionActivity.class, step.intent)
                .create().get();
        ShadowActivity.IntentForResult settings = shadowOf(perm).getNextStartedActivityForResult();
        // When PermissionActivity started nothing, settings is null and only its own result is
        // passed on.
        if (settings != null) {
            // Overlays are allowed before the settings screen returns, and RESULT_CANCELED is sent
            // back as that screen would send it.
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(perm).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        }
        // Whatever PermissionActivity set as its result goes back to the host under the step's
        // intent, and from there to module.onActivityResult.
        shadowOf(host).receiveResult(step.intent, shadowOf(perm).getResultCode(), shadowOf(perm).getResultIntent());
    }

    /**
     * The capture consent: the user starts capture; the grant carries a projection token. The
     * service is created as the system would on bind.
     */
    static ServiceController<FloatWindowsService> answerCapture(HostActivity host) {
        ShadowActivity.IntentForResult consent = shadowOf(host).getNextStartedActivityForResult();
        Binder token = new Binder();
        // A dynamic proxy for the projection: asBinder returns the token, methods returning
        // boolean return true, those returning int return 0, and all others return null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (p, m, a) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? 0 : null);
        // After attachInterface, a local interface lookup on the token yields the proxy, so the
        // projection can be taken from the binder without any IPC.
        token.attachInterface(projection, IMediaProjection.class.getName());
        // The token goes under the extra name that MediaProjectionManager reads the projection
        // binder from.
        Intent grant = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // The service is created and its binder registered before the consent result arrives, so a
        // bindService made while handling that result finds it.
        ServiceController<FloatWindowsService> service = Robolectric.buildService(FloatWindowsService.class).create();
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(host, FloatWindowsService.class), service.get().onBind(null));
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_OK, grant);
        // Lets work the result handler posted to the main looper run before the caller checks
        // anything.
        idle();
        return service;
    }

    /** Creates the page and walks init's chain with every permission allowed. */
    static HostActivity initAll(boolean overlayAlreadyAllowed) {
        ShadowSettings.setCanDrawOverlays(overlayAlreadyAllowed);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.module.init(null, host.callback);
        grantStorage(host);
        answerOverlay(host);
        return host;
    }

    /**
     * Returns the first Button among the views added through the WindowManager, or null when the
     * floating button is not showing.
     */
    static Button floatButton(HostActivity host) {
        WindowManager wm = (WindowManager) host.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof Button) {
                return (Button) v;
            }
        }
        return null;
    }

    /** Taps the floating button; meanwhile the "screen" (the page) is drawn into the mirror. */
    static void tapAndMirror(HostActivity host, FloatWindowsService service) {
        floatButton(host).performClick();
        // Drawing the page's decor view into the virtual display's surface puts the page's pixels
        // where the capture reads them.
        Surface mirror = service.mVirtualDisplay.getSurface();
        Canvas canvas = mirror.lockHardwareCanvas();
        host.getWindow().getDecorView().draw(canvas);
        mirror.unlockCanvasAndPost(canvas);
        // Moves the main looper clock on by one second, so work the tap posted with a delay can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void run() {
        // Overlays start out disallowed, so this run also goes through the settings screen.
        HostActivity host = initAll(false);
        ServiceController<FloatWindowsService> service = answerCapture(host);
        System.out.println("init -> " + host.answers);
        host.module.show(null, host.callback);
        System.out.println("show -> " + host.answers.get(host.answers.size() - 1) + ", button on screen: "
                + (floatButton(host) != null));
        tapAndMirror(host, service.get());
        host.module.getDatas(null, host.callback);
        // The getDatas answer is a map whose "paths" entry is the String array of saved
        // screenshots.
        Object paths = ((java.util.Map<?, ?>) host.answers.get(host.answers.size() - 1)).get("paths");
        System.out.println("getDatas -> " + java.util.Arrays.toString((String[]) paths));
        host.module.dimiss();
        System.out.println("dimiss -> button on screen: " + (floatButton(host) != null));
        host.module.delDatas();
        host.module.getDatas(null, host.callback);
        System.out.println("delDatas, getDatas -> paths " + ((String[]) ((java.util.Map<?, ?>)
                host.answers.get(host.answers.size() - 1)).get("paths")).length);
        host.module.destroys();
        // The number of service connections the application has unbound after destroys.
        System.out.println("destroys -> unbound: " + shadowOf(host.getApplication()).getUnboundServiceConnections().size());
        // The service was created through its controller, so it is destroyed through the
        // controller too.
        service.destroy();
    }
}

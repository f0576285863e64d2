/*
 * Runs the app under Robolectric and prints its screens instead of asserting. run() stores a user
 * id if one is given, builds Activity_Main_IM and starts KeepLiveService from the intent the
 * launcher started. It then polls the main looper until the client is online and two
 * AEVENT_UPDATE_MSG_LIST events have fired, or 15 seconds pass. It prints the launcher, opens and
 * prints the conversation list through the launcher's button, and finally removes the listener,
 * logs out and closes everything.
 */
package com.elbefen.imstarrtc.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.utils.IEventListener;
import com.starrtc.starrtcsdk.api.XHClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command, not a test: starts the launcher and its KeepLiveService under Robolectric against
 * the running stub server (-Dimstarrtc.server, default http://127.0.0.1:8090), optionally as a given
 * user (-Dimstarrtc.user=123456), and prints what the launcher and the conversation list show.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    /**
     * Counted by the listener registered in run(); the wait loop needs at least two.
     */
    private int listUpdates;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MLOC.userId = System.getProperty("imstarrtc.user", "");
        // With no property the id stays empty and nothing is saved.
        if (!MLOC.userId.isEmpty()) MLOC.saveSharedData(app, "userId", MLOC.userId);
        IEventListener syncEnds = (id, ok, data) -> listUpdates++;
        AEvent.addListener("AEVENT_UPDATE_MSG_LIST", syncEnds);
        ActivityController<Activity_Main_IM> main = Robolectric.buildActivity(Activity_Main_IM.class).setup();
        // Robolectric records a started service without running it, so the service is built from
        // the intent the launcher requested.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ServiceController<KeepLiveService> service =
                Robolectric.buildService(KeepLiveService.class, serviceIntent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 15000;
        // A timeout does not fail the run; the screens are printed in whatever state they reached.
        while (!(XHClient.getInstance().getIsOnline() && listUpdates >= 2) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        print("启动页 Activity_Main_IM (server " + MLOC.apiUrl + ")", main.get());

        main.get().findViewById(R.id.main_msg_list_btn).performClick();
        ActivityController<C2CListActivity> list =
                Robolectric.buildActivity(C2CListActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        print("会话列表 C2CListActivity", list.get());

        AEvent.removeListener("AEVENT_UPDATE_MSG_LIST", syncEnds);
        XHClient.getInstance().getLoginManager().logout();
        list.close();
        service.destroy();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View v, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtrees.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String text = ((TextView) v).getText().toString().replace('\n', ' ');
            // Buttons are TextViews too, so the check for Button is made here and marks them with
            // brackets.
            System.out.println(indent + (v instanceof Button ? "[" + text + "]" : text));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}

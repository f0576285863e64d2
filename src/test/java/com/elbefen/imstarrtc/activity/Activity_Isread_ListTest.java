/*
 * Follows one group message from send to its read list. The test creates a group on the local
 * server with three other members and lets one of them post, so the group's history exists. It
 * then opens the group chat as 123456, sends a message and delivers a read receipt from one
 * member. Tapping the message's group read mark opens the read list, whose title counts readers
 * over members and whose grid puts the reader first with its mark shown. setUp signs in ME before
 * each test, and tearDown closes the read list, then the chat, then stops the app.
 */
package com.elbefen.imstarrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Who read a group message of 123456, opened from the message's "已读" mark in the chat. */
@RunWith(RobolectricTestRunner.class)
public class Activity_Isread_ListTest {
    /**
     * ME is the signed-in client and the other three are group members; only WANG sends a receipt.
     */
    private static final String ME = "123456", LINA = "200002", WANG = "200003", ZHAO = "200004";
    private StartedApp app;
    private ActivityController<C2CActivity> chat;
    private ActivityController<Activity_Isread_List> readers;

    @Before
    public void setUp() throws Exception {
        app = new StartedApp();
        MLOC.init(RuntimeEnvironment.getApplication());
        app.start(ME);
    }

    @After
    public void tearDown() {
        if (readers != null) readers.close();
        if (chat != null) chat.close();
        app.stop();
    }

    /**
     * One member entry in the shape used by now_group_members in the group info.
     */
    private static JSONObject member(String id, String name) throws Exception {
        return new JSONObject().put("user_id", id).put("name", name).put("avatar", "");
    }

    /**
     * Lays the list out 1080 wide and 20000 tall, enough for the few rows here to get views. The
     * child index is the position minus the first visible position.
     */
    private static View row(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void readListShowsTheReadersFirstAndMarked() throws Exception {
        // The server reply nests the new id at data.groupId.
        String gid = app.post("/im/group/create", "creator", ME, "name", "项目组").getJSONObject("data").getString("groupId");
        app.post("/im/group/add", "groupId", gid, "members", LINA + "," + WANG + "," + ZHAO);
        JSONArray users = new JSONArray().put(member(ME, "我")).put(member(LINA, "李娜")).put(member(WANG, "王强"))
                .put(member(ZHAO, "赵敏"));
        // Creates the group on the app's side with the same four users.
        NetInterfaceLayer.http_createGroup(gid, "", users);
        JSONObject info = new JSONObject().put("number", 4).put("group_id", gid).put("group_name", "项目组")
                .put("now_group_members", users);
        // LINA's post carries group_info and a createtime in seconds; the await below holds off
        // opening the chat until it has created the group's history.
        app.send(LINA, "group", gid, StartedApp.message("g1", LINA, gid, gid, "text", "{\"text\":\"大家好\"}",
                System.currentTimeMillis() / 1000).put("group_info", info.toString()).put("nick_name", "项目组"));
        StartedApp.await(() -> StartedApp.history(gid) != null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), C2CActivity.class).putExtra("session_id", gid)
                .putExtra("group_info", info.toString()).putExtra("group_id", gid).putExtra("conversation_id", gid);
        chat = Robolectric.buildActivity(C2CActivity.class, open).setup();
        C2CActivity c = chat.get();
        ((TextView) c.findViewById(R.id.send_msg_edit)).setText("请看");
        c.findViewById(R.id.send_btn).performClick();
        // The message just sent is the last row.
        String msgId = c.mDatas.get(c.mDatas.size() - 1).getMsgId();
        // A receipt is an isRead message whose content is the read message's id. It is sent c2c
        // from the reader to ME, while its session stays the group.
        JSONObject receipt = StartedApp.message(msgId + "r", WANG, gid, gid, "isRead", msgId, System.currentTimeMillis() / 1000);
        app.send(WANG, "c2c", ME, receipt);
        // A row's isRead counts receipts, so one reader makes it 1.
        StartedApp.await(() -> c.mDatas.get(c.mDatas.size() - 1).getIsRead() == 1);

        ListView list = c.findViewById(R.id.msg_list);
        // The read mark of the last row opens the read list.
        row(list, c.mDatas.size() - 1).findViewById(R.id.item_is_read_group_tv).performClick();
        Intent shown = shadowOf(c).getNextStartedActivity();
        assertEquals(Activity_Isread_List.class.getName(), shown.getComponent().getClassName());
        readers = Robolectric.buildActivity(Activity_Isread_List.class, shown).setup();
        RecyclerView grid = readers.get().findViewById(R.id.recycler_list);
        // Three tiles: every member except ME.
        StartedApp.await(() -> grid.getAdapter().getItemCount() == 3);
        ShadowLooper.idleMainLooper();

        // The title shows 1 reader out of the 3 members other than the sender.
        assertEquals("已读情况(1/3)", ((TextView) readers.get().findViewById(R.id.title_text)).getText().toString());
        String[] names = {"王强", "李娜", "赵敏"};
        for (int i = 0; i < 3; i++) {
            // WANG comes first even though LINA was added before it, and only the first tile shows
            // the read mark.
            View tile = grid.getChildAt(i);
            assertEquals(names[i], ((TextView) tile.findViewById(R.id.item_id)).getText().toString());
            assertEquals(names[i], i == 0 ? View.VISIBLE : View.GONE, tile.findViewById(R.id.isread_tv).getVisibility());
        }
    }
}

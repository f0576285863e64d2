/*
 * Drives the group-chat settings screen end to end under Robolectric, against the stub server and
 * relay that StartedApp runs for ME. LINA, WANG and ZHAO act only through the relay. setUp uploads
 * one solid-colour avatar per member and logs everyone in. group and groupBy then build a group on
 * the relay and the server and deliver a message from LINA, so the app gets a history row. chat
 * opens C2CActivity from that row, and settings follows the chat's next started intent to
 * MessageGroupSettingActivity. Results are read from the screen, from what other users received,
 * and from the server's decoded member lists. Every controller is kept in opened, so tearDown
 * closes them before stopping the app.
 */
package com.elbefen.imstarrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.stubserver.StubServer;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Chat settings of user 123456 (我) against the stub server and relay; 李娜, 王强 and 赵敏 act through
 * the relay. Every member has an avatar of its own colour on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageGroupSettingActivityTest {
    /**
     * Relay and server user ids; ME is the only one the app is logged in as, the other three exist
     * only as relay users.
     */
    static final String ME = "123456", LINA = "200002", WANG = "200003", ZHAO = "200004";
    /**
     * Display names per id; the tests compare tile labels, group names and notice texts against
     * these.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    /**
     * Solid fill of each member's avatar, so a sampled pixel tells which member a picture shows.
     */
    private static final Map<String, Integer> COLORS = new HashMap<>();

    static {
        NAMES.put(ME, "我");
        NAMES.put(LINA, "李娜");
        NAMES.put(WANG, "王强");
        NAMES.put(ZHAO, "赵敏");
        COLORS.put(ME, Color.RED);
        COLORS.put(LINA, Color.GREEN);
        COLORS.put(WANG, Color.BLUE);
        COLORS.put(ZHAO, Color.YELLOW);
    }

    /**
     * Harness for the stub server, relay and app, recreated for every test.
     */
    private StartedApp app;
    /**
     * Server address of each member's uploaded avatar, filled in setUp and reused by member().
     */
    private final Map<String, String> avatars = new HashMap<>();
    /**
     * Every ActivityController built here; tearDown closes them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Plain HTTP client, used only to download the combined group avatar for pixel checks.
     */
    private final OkHttpClient http = new OkHttpClient();

    @Before
    public void setUp() throws Exception {
        app = new StartedApp();
        MLOC.init(RuntimeEnvironment.getApplication());
        // Every member's avatar is uploaded before app.start(ME), so the own name and avatar saved
        // below already point at a real file.
        for (String id : NAMES.keySet()) avatars.put(id, upload(id));
        MLOC.saveSharedData(RuntimeEnvironment.getApplication(), "user_name", NAMES.get(ME));
        MLOC.saveSharedData(RuntimeEnvironment.getApplication(), "userAvatar", avatars.get(ME));
        app.start(ME);
        // The other three log in on the relay as well; the tests later read what the relay
        // delivered to each of them through app.received.
        for (String id : new String[]{LINA, WANG, ZHAO}) app.post("/im/login", "userId", id);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.close();
        app.stop();
    }

    /** A 40x40 picture of the member's colour, uploaded to the server: its address. */
    private String upload(String id) throws Exception {
        // The PNG is named after the id inside the app's cache dir, so each member's upload is a
        // separate file.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), id + ".png");
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(COLORS.get(id));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The upload reply carries its payload DES3-encoded in "data"; decoded, it is a JSON array
        // whose first entry is a path relative to MLOC.ipAdd, and the two joined make the avatar
        // address.
        JSONObject reply = new JSONObject(NetInterfaceLayer.http_upload_file(png.getPath(), null));
        return MLOC.ipAdd + new JSONArray(NetInterfaceLayer.des3.decode(reply.getString("data"))).getString(0);
    }

    private JSONObject member(String id) throws Exception {
        // One member in the shape used for both the server's group list and the app's group_info:
        // user_id, name and avatar address.
        return new JSONObject().put("user_id", id).put("name", NAMES.get(id)).put("avatar", avatars.get(id));
    }

    /** A group made by ME on the relay and the server, known to the app through a message of 李娜. */
    private String group(String name, String... ids) throws Exception {
        return groupBy(ME, name, ids);
    }

    /**
     * Makes a group with the given creator. The /im/group/add member list always starts with ME,
     * so ME belongs to every group. The users array starts with the creator, adds ME if ME is not
     * the creator, then the ids without the creator. For example groupBy(LINA, "项目组", LINA, WANG)
     * gives users LINA, ME, WANG.
     */
    private String groupBy(String creator, String name, String... ids) throws Exception {
        String gid = app.post("/im/group/create", "creator", creator, "name", name).getJSONObject("data").getString("groupId");
        app.post("/im/group/add", "groupId", gid, "members", ME + "," + String.join(",", ids));
        JSONArray users = new JSONArray().put(member(creator));
        if (!creator.equals(ME)) users.put(member(ME));
        for (String id : ids) if (!id.equals(creator)) users.put(member(id));
        NetInterfaceLayer.http_createGroup(gid, "", users);
        // group_info as the app stores it; number is the user count, so 3 for the example above.
        JSONObject info = new JSONObject().put("number", users.length()).put("group_id", gid).put("group_name", name)
                .put("now_group_members", users).put("last_user_name", NAMES.get(LINA));
        // A text message from LINA to the group, timestamped in seconds. group_info goes in as a
        // JSON string, not as a nested object.
        JSONObject m = StartedApp.message("hello" + gid, LINA, gid, gid, "text", "{\"text\":\"大家好\"}",
                System.currentTimeMillis() / 1000).put("group_info", info.toString()).put("name", name)
                .put("nick_name", name).put("group_avatar", "").put("user_name", NAMES.get(LINA));
        app.send(LINA, "group", gid, m);
        // The relay delivers asynchronously, so this blocks until the app has written the
        // conversation row; every test starts from that row.
        StartedApp.await(() -> StartedApp.history(gid) != null);
        return gid;
    }

    /** Opens the chat of a conversation as the conversation list does. */
    private C2CActivity chat(String sessionId) {
        // The intent carries the row's session id twice, as session_id and as group_id, plus its
        // group_info and conversation id.
        com.elbefen.imstarrtc.bean.HistoryBean h = StartedApp.history(sessionId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), C2CActivity.class)
                .putExtra("session_id", h.getSessionID()).putExtra("group_info", h.getGroupInfo())
                .putExtra("group_id", h.getSessionID()).putExtra("conversation_id", h.getConversation_id());
        ActivityController<C2CActivity> c = Robolectric.buildActivity(C2CActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The chat's settings, with its member grid loaded. */
    private MessageGroupSettingActivity settings(C2CActivity chat, int members) {
        // openSetting only records a started intent under Robolectric; that intent is built into a
        // controller here so the settings screen really runs.
        chat.openSetting();
        ActivityController<MessageGroupSettingActivity> c = Robolectric.buildActivity(MessageGroupSettingActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup();
        opened.add(c);
        // members counts every grid item, including the creator's add tile: group("项目组", LINA,
        // WANG) gives ME, LINA, WANG plus the add tile, so 4.
        StartedApp.await(() -> grid(c.get()).getAdapter().getItemCount() == members);
        return c.get();
    }

    private static RecyclerView grid(Activity settings) {
        return settings.findViewById(R.id.recycler_list);
    }

    private static View tile(Activity settings, int i) {
        // Idling lets the RecyclerView lay out its children. getChildAt indexes laid-out views,
        // which equal adapter positions only while the grid fits on screen.
        ShadowLooper.idleMainLooper();
        View v = grid(settings).getChildAt(i);
        assertNotNull("tile " + i, v);
        return v;
    }

    private static String name(View tile) {
        return ((TextView) tile.findViewById(R.id.item_id)).getText().toString();
    }

    /** The colour in the middle of a view's picture. */
    private static int shown(View tile) {
        ImageView head = tile.findViewById(R.id.head_img);
        // The cast fails until the avatar image has loaded, which is why the grid test waits for a
        // BitmapDrawable before calling this.
        Bitmap b = ((BitmapDrawable) head.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean near(int expected, int actual) {
        // Each RGB channel may differ by under 40, and alpha is ignored, to absorb scaling and
        // compression. For example, Color.RED against 0xFFE81010 differs by 23, 16 and 16, so it
        // passes.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    private static void assertColor(int expected, int actual) {
        // The failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), near(expected, actual));
    }

    private static JSONArray serverMembers(String gid) throws Exception {
        JSONObject reply = new JSONObject(NetInterfaceLayer.http_getGroupInfo(gid));
        // Like the upload reply, the group info comes DES3-encoded; the first group's users array
        // is the member list the server holds.
        return new JSONArray(NetInterfaceLayer.des3.decode(reply.getString("data"))).getJSONObject(0).getJSONArray("users");
    }

    /** The newest message of a conversation in the server's store, as a member's sync gets it. */
    private static JSONObject lastStored(String gid) {
        try {
            // Queries as WANG from createtime 0, so the reply holds the whole stored conversation
            // and the last entry is the newest message.
            JSONArray query = new JSONArray().put(new JSONObject().put("conversation_id", gid).put("user_id", WANG).put("createtime", 0));
            JSONArray stored = new JSONArray(NetInterfaceLayer.des3.decode(new JSONObject(NetInterfaceLayer.http_query_msg(query))
                    .getString("data"))).getJSONObject(0).getJSONArray("msg");
            return stored.getJSONObject(stored.length() - 1);
        } catch (Exception e) {
            // Any failure, including a malformed reply, becomes an AssertionError, so callers need
            // no throws clause.
            throw new AssertionError(e);
        }
    }

    private static String ids(JSONArray users) throws Exception {
        // Keeps the array's order, so the assertions check member order as well as membership.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) out.add(users.getJSONObject(i).getString("user_id"));
        return String.join(",", out);
    }

    /** Taps a tile's avatar and the named choice of the dialog that opens. */
    private static void choose(View tile, String choice) {
        tile.findViewById(R.id.head_img).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The choice is looked up by its visible text anywhere in the dialog's window.
        C2CListActivityTest.find(dialog.getWindow().getDecorView(), choice).performClick();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogsure).performClick();
    }

    private static boolean sent(String action) {
        // Copied before iterating, because broadcasts can arrive from another thread while the
        // one-to-one test polls. The match is on the end of the action only.
        for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (i.getAction().endsWith(action)) return true;
        }
        return false;
    }

    @Test
    public void memberGridShowsNamesAvatarsAndTheAddTileForTheCreatorOnly() throws Exception {
        // Layout is ME, LINA, WANG, then the add tile, because ME made the group.
        String gid = group("项目组", LINA, WANG);
        MessageGroupSettingActivity settings = settings(chat(gid), 4);
        assertEquals("项目组", ((TextView) settings.findViewById(R.id.group_name_tv)).getText().toString());
        String[] order = {ME, LINA, WANG};
        for (int i = 0; i < 3; i++) {
            final View tile = tile(settings, i);
            assertEquals(NAMES.get(order[i]), name(tile));
            final int color = COLORS.get(order[i]);
            // Avatars load asynchronously, so each tile is polled until its picture is a bitmap
            // whose centre has the member's colour.
            StartedApp.await(() -> ((ImageView) tile.findViewById(R.id.head_img)).getDrawable() instanceof BitmapDrawable
                    && near(color, shown(tile)));
        }
        View add = tile(settings, 3);
        // The add tile shows only its image, with no name.
        assertEquals(View.GONE, add.findViewById(R.id.item_id).getVisibility());
        add.findViewById(R.id.head_img).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Activity_Choose_Contact1.class.getName(), picker.intent.getComponent().getClassName());
        // The add tile opens the contact picker with request code 1; the adding tests answer that
        // request.
        assertEquals(1, picker.requestCode);

        // a member who did not make the group gets no add tile and cannot rename it
        Intent other = new Intent(settings.getIntent()).putExtra("creator", LINA);
        ActivityController<MessageGroupSettingActivity> c = Robolectric.buildActivity(MessageGroupSettingActivity.class, other).setup();
        opened.add(c);
        StartedApp.await(() -> grid(c.get()).getAdapter().getItemCount() == 3);
        assertFalse(c.get().findViewById(R.id.group_name_ll).isEnabled());
    }

    @Test
    public void addingMembersToAOneToOneChatMakesANewGroupAndSendsTheInvitation() throws Exception {
        JSONObject hi = StartedApp.message("c1", LINA, LINA, ME + LINA, "text", "{\"text\":\"你好\"}",
                System.currentTimeMillis() / 1000).put("name", NAMES.get(LINA)).put("avatar", avatars.get(LINA));
        NetInterfaceLayer.http_createGroup(ME + LINA, "", new JSONArray().put(member(ME)).put(member(LINA)));
        app.send(LINA, "c2c", ME, hi);
        StartedApp.await(() -> StartedApp.history(LINA) != null);
        C2CActivity chat = chat(LINA);
        // Three items: ME, LINA and the add tile. bottom_view, which holds the leave button, is
        // hidden for one-to-one chats.
        MessageGroupSettingActivity settings = settings(chat, 3);
        assertEquals(View.GONE, settings.findViewById(R.id.bottom_view).getVisibility());
        assertEquals("李娜", name(tile(settings, 1)));
        tile(settings, 2).findViewById(R.id.head_img).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // the picker hands back numeric ids
        JSONArray picked = new JSONArray().put(new JSONObject().put("user_id", Integer.parseInt(WANG))
                .put("name", NAMES.get(WANG)).put("avatar", avatars.get(WANG)));
        // Answers the picker request as Activity_Choose_Contact1 would, with the chosen contacts
        // as a JSON string under data_JA.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("data_JA", picked.toString()));

        // The group is made through the IM client and the server, whose answers run on the main looper; then
        // the avatar upload answers on Retrofit's own thread (on a device, on the main thread, all its broadcasts
        // sent before any is delivered): idle until it begins, then wait for its last one (sent after the new
        // chat is started) without idling.
        StartedApp.await(() -> sent(".finishC2CActivity"));
        for (long end = System.currentTimeMillis() + 10000; !sent(".sendMsg"); Thread.sleep(20)) {
            assertTrue("no .sendMsg broadcast", System.currentTimeMillis() < end);
        }
        // Both the old one-to-one chat and the settings screen close; the new group chat is the
        // settings screen's next started activity.
        StartedApp.await(chat::isFinishing);
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(C2CActivity.class.getName(), next.getComponent().getClassName());
        String gid = next.getStringExtra("session_id");
        JSONObject info = new JSONObject(next.getStringExtra("group_info"));
        // The new group's name joins the members' names with 、 in member order: ME, LINA, then the
        // picked WANG.
        assertEquals("我、李娜、王强", info.getString("group_name"));
        assertEquals(ME + "," + LINA + "," + WANG, ids(info.getJSONArray("now_group_members")));
        assertEquals(ME + "," + LINA + "," + WANG, ids(serverMembers(gid)));
        // The group avatar is uploaded as a new file on the server.
        assertTrue(StartedApp.history(gid).getGroup_avatar().startsWith(MLOC.ipAdd + "uploads/"));
        for (String user : new String[]{LINA, WANG}) {
            // Both other members get an invitation naming all three, sent from ME for the new
            // session.
            JSONObject invitation = app.received(user, "group", "group_invitation", null);
            assertEquals(gid, invitation.getString("session_id"));
            assertEquals(ME, invitation.getString("fromId"));
            assertEquals("我、李娜、王强", new JSONObject(invitation.getString("content")).getString("names"));
        }
    }

    @Test
    public void addingMembersToAGroupUpdatesGridServerAvatarAndSendsTheInvitation() throws Exception {
        // A group of ME and LINA, so the grid holds ME, LINA and the add tile.
        String gid = group("项目组", LINA);
        C2CActivity chat = chat(gid);
        MessageGroupSettingActivity settings = settings(chat, 3);
        tile(settings, 2).findViewById(R.id.head_img).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        JSONArray picked = new JSONArray().put(new JSONObject().put("user_id", Integer.parseInt(WANG))
                .put("name", NAMES.get(WANG)).put("avatar", avatars.get(WANG)));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("data_JA", picked.toString()));

        JSONObject invitation = app.received(LINA, "group", "group_invitation", null);
        // The invitation to LINA names only the newly added member.
        assertEquals("王强", new JSONObject(invitation.getString("content")).getString("names"));
        assertEquals(4, grid(settings).getAdapter().getItemCount());
        // The new member is placed before the add tile, which moves to index 3.
        assertEquals("王强", name(tile(settings, 2)));
        assertEquals(ME + "," + LINA + "," + WANG, ids(serverMembers(gid)));
        // the combined avatar: 我 on top, 李娜 and 王强 below
        String avatar = StartedApp.history(gid).getGroup_avatar();
        // The invitation carries the same group avatar address that the app stored for the
        // conversation.
        assertEquals(avatar, invitation.getString("group_avatar"));
        Bitmap combined;
        try (Response r = http.newCall(new Request.Builder().url(avatar).build()).execute()) {
            combined = BitmapFactory.decodeStream(r.body().byteStream());
        }
        // The combined avatar is 180 pixels wide. Pixels are sampled in the middle of each cell:
        // the top cell centred at x 90, the lower two at x 47 and 132, at heights of about a
        // quarter and three quarters.
        assertEquals(180, combined.getWidth());
        assertColor(COLORS.get(ME), combined.getPixel(90, 47));
        assertColor(COLORS.get(LINA), combined.getPixel(47, 132));
        assertColor(COLORS.get(WANG), combined.getPixel(132, 132));
    }

    @Test
    public void theCreatorRemovesAMemberFromServerAndRelayAndSendsTheKickOutNotices() throws Exception {
        String gid = group("项目组", LINA, WANG, ZHAO);
        // Five items: ME, LINA, WANG, ZHAO and the add tile.
        MessageGroupSettingActivity settings = settings(chat(gid), 5);
        assertEquals("赵敏", name(tile(settings, 3)));
        choose(tile(settings, 3), "移出群聊");

        // The removed member gets a system self_kicked notice and a direct group_kickout; the
        // remaining members get group_kickout in the group. Each notice names the removed member
        // as kickouter_uid.
        assertEquals(gid, app.received(ZHAO, "system", "self_kicked", null).getString("groupId"));
        JSONObject notice = app.received(ZHAO, "c2c", "group_kickout", null);
        assertEquals(ZHAO, new JSONObject(notice.getString("content")).getString("kickouter_uid"));
        assertEquals(ZHAO, new JSONObject(app.received(LINA, "group", "group_kickout", null).getString("content")).getString("kickouter_uid"));
        assertEquals(ME + "," + LINA + "," + WANG, ids(serverMembers(gid)));
        assertEquals(4, grid(settings).getAdapter().getItemCount());
        // After the removal the grid closes up to four items, and WANG stays at index 2.
        assertEquals("王强", name(tile(settings, 2)));

        // three members are the least a group keeps
        choose(tile(settings, 2), "移出群聊");
        // Removing WANG would leave two members, so the screen refuses with a toast and the server
        // list stays unchanged.
        assertEquals("群聊最少三人", ShadowToast.getTextOfLatestToast());
        assertEquals(ME + "," + LINA + "," + WANG, ids(serverMembers(gid)));
    }

    @Test
    public void renamingTheGroupRefusesAnEmptyNameThenStoresAndAnnouncesTheNewOne() throws Exception {
        String gid = group("项目组", LINA, WANG);
        C2CActivity chat = chat(gid);
        MessageGroupSettingActivity settings = settings(chat, 4);
        settings.findViewById(R.id.group_name_ll).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.add_user_id);
        // The rename dialog opens with the current name filled in.
        assertEquals("项目组", edit.getText().toString());
        edit.setText("");
        dialog.findViewById(R.id.yes_btn).performClick();
        assertEquals("群聊名不能为空", ShadowToast.getTextOfLatestToast());
        // An empty name gives a toast, and the dialog stays open for another try.
        assertTrue(dialog.isShowing());

        edit.setText("新项目组");
        dialog.findViewById(R.id.yes_btn).performClick();
        assertFalse(dialog.isShowing());
        // A valid name closes the dialog and updates the title, the stored conversation row, and a
        // group_nameChange message to LINA. That message holds a readable text and the new
        // group_info.
        assertEquals("新项目组", ((TextView) settings.findViewById(R.id.group_name_tv)).getText().toString());
        assertEquals("新项目组", StartedApp.history(gid).getGroupName());
        JSONObject change = app.received(LINA, "group", "group_nameChange", null);
        assertEquals("我 修改群名为 新项目组", new JSONObject(change.getString("content")).getString("text"));
        assertEquals("新项目组", new JSONObject(change.getString("group_info")).getString("group_name"));
    }

    @Test
    public void deleteAndLeaveRemovesMeFromServerAndRelayTellsTheOthersAndClosesTheChat() throws Exception {
        // LINA made this group, so ME is an ordinary member: the grid has no add tile, and the
        // three items are LINA, ME and WANG.
        String gid = groupBy(LINA, "项目组", LINA, WANG);
        C2CActivity chat = chat(gid);
        MessageGroupSettingActivity settings = settings(chat, 3);
        // The leave button asks for confirmation before anything is sent.
        settings.findViewById(R.id.button).performClick();
        confirm();

        // Both the settings screen and the chat behind it finish once the leave is done.
        StartedApp.await(() -> settings.isFinishing() && chat.isFinishing());
        assertEquals(LINA + "," + WANG, ids(serverMembers(gid)));
        while (app.received(LINA, "system", "members_updated", null).getInt("count") != 2) ; // the relay dropped me
        // the exit notice, with the avatar of those who stay, is on the server for the others' sync
        StartedApp.await(() -> "group_exit".equals(lastStored(gid).optString("type")));
        JSONObject exit = lastStored(gid);
        // The notice carries the group avatar the app now stores for the conversation, the one
        // rebuilt for the remaining members.
        assertEquals(StartedApp.history(gid).getGroup_avatar(), exit.getString("group_avatar"));
        assertEquals("我 已退出群聊", new JSONObject(exit.getString("content")).getString("text"));
    }

    @Test
    public void aFailedAvatarUploadClosesTheLoadingDialogAndKeepsTheScreen() throws Exception {
        String gid = group("项目组", LINA, WANG);
        MessageGroupSettingActivity settings = settings(chat(gid), 4);
        // With the stub server stopped, every server call of the leave flow fails.
        StubServer.stop(app.port);
        settings.findViewById(R.id.button).performClick();
        confirm();
        Dialog loading = ShadowDialog.getLatestDialog();
        // A loading dialog is the newest dialog right after confirming. It must close on the
        // failure, and the settings screen must stay open.
        assertTrue(loading.isShowing());
        StartedApp.await(() -> !loading.isShowing());
        assertFalse(settings.isFinishing());
    }
}

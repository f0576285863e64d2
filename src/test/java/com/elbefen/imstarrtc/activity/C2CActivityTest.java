/*
 * Exercises the chat screen against the local server that StartedApp runs. setUp signs this app in
 * as a and logs b and c in on the relay, so that they can send to a with app.send and their
 * inboxes can be read with app.received. Stored messages are written as DES3-encoded JSON through
 * MLOC.saveMessage, just as the app stores them, and read back by decoding. The tests cover
 * history paging, send status, receipts in private and group chats, picture upload, taps on
 * picture, video and voice rows, resend, copy, delete, avatar taps and failure states. Each opened
 * chat is kept in opened and closed in tearDown before the app stops.
 */
package com.elbefen.imstarrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.StartedApp;
import com.elbefen.imstarrtc.adapter.MsgChatContentAdapter;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.photochoose.ImgPreview;
import com.elbefen.imstarrtc.retrofit.RetrofitHelper;
import com.elbefen.imstarrtc.video.Activity_Video_View;
import com.starrtc.starrtcsdk.api.XHClient;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The chat screen against the stub server: this app is user a; b and c act through the IM relay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class C2CActivityTest {
    /**
     * a is this app's user; b and c are peers that the tests act for through the relay.
     */
    private static final String a = "300001", b = "300002", c = "300003";
    /**
     * One DES3 instance encodes stored messages and decodes rows and server replies.
     */
    private final DES3 des3 = new DES3();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private StartedApp app;
    private String server;

    @Before
    public void setUp() throws Exception {
        app = new StartedApp();
        // Base URL of the local server; upload URLs are expected to start with it.
        server = "http://127.0.0.1:" + app.port;
        Application context = RuntimeEnvironment.getApplication();
        MLOC.init(context);
        // Saved before initDB, so the database that opens belongs to a.
        MLOC.saveUserId(a);
        MLOC.userName = "甲";
        MLOC.initDB(context);
        MLOC.initStarrtc();
        // Login is asynchronous, and a must be online before peers send to it.
        StartedApp.await(() -> XHClient.getInstance().getIsOnline());
        // b and c log in directly on the relay with no client of their own; what they receive is
        // read through app.received.
        relay("login", "userId", b);
        relay("login", "userId", c);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) controller.close();
        app.stop();
    }

    @Test
    public void showsStoredHistoryAndOlderPagesOnScroll() throws Exception {
        for (int i = 0; i < 45; i++) {
            // Creates 45 messages with alternating senders (even ones from a, odd ones from b).
            // Times rise by one second, so m0 is the oldest.
            store(b, "m" + i, i % 2 == 0 ? a : b, 1600000000L + i, text("m" + i, "text " + i, a), 1);
        }
        C2CActivity chat = open(b, "", b + a);
        // the newest page is short (5), so the one before it comes along
        assertEquals(25, chat.mDatas.size());
        // 45 = 20 + 20 + 5: the newest page holds m40..m44 and the page before it holds m20..m39,
        // giving 25 rows that start at text 20.
        assertEquals("text 20", rowText(chat.mDatas.get(0)));
        ListView list = chat.findViewById(R.id.msg_list);
        // Selecting row 0 puts the list at its top, which is where an idle scroll state loads the
        // older page.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        // The scroll listener is called by hand with SCROLL_STATE_IDLE.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The remaining 20 (m0..m19) are added in front, giving 45 rows in time order.
        assertEquals(45, chat.mDatas.size());
        assertEquals("text 0", rowText(chat.mDatas.get(0)));
        assertEquals("text 44", rowText(chat.mDatas.get(44)));
        // nothing older: a further scroll loads nothing
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(45, chat.mDatas.size());
    }

    @Test
    public void sentTextIsStoredReachesPeerAndServerAndShowsRead() throws Exception {
        // Private chat with b: session b, no group info, conversation id b+a.
        C2CActivity chat = open(b, "", b + a);
        ((TextView) chat.findViewById(R.id.send_msg_edit)).setText("你好");
        chat.findViewById(R.id.send_btn).performClick();
        // The row appears at once, before the asynchronous send completes.
        assertEquals(1, chat.mDatas.size());
        final String msgId = chat.mDatas.get(0).getMsgId();
        // Status "2" is what a successful send leaves; the tests below use "3" for a failed one.
        StartedApp.await(() -> "2".equals(chat.mDatas.get(0).getSendStatus()));
        // createMsgTable(b) first, so the status query reads b's message table.
        CoreDB.createMsgTable(b);
        assertEquals("2", CoreDB.getMessageSendStatus(msgId));

        // b's inbox holds it as c2c text with a as both sender and session.
        JSONObject msg = app.received(b, "c2c", "text", null);
        assertEquals(a, msg.getString("fromId"));
        assertEquals(a, msg.getString("session_id"));
        assertEquals("你好", new JSONObject(msg.getString("content")).getString("text"));
        // The server also stores it under conversation b+a, newest last.
        JSONArray stored = serverMessages(b + a);
        assertEquals(msgId, stored.getJSONObject(stored.length() - 1).getString("msg_id"));

        // b reads it: the receipt marks the row
        JSONObject receipt = text(msgId + "r", "", b).put("type", "isRead").put("content", msgId);
        app.send(b, "c2c", a, receipt);
        StartedApp.await(() -> chat.mDatas.get(0).getIsRead() == 1);
        // Once read, the row shows the read text and makes it visible.
        View row = row(chat, 0);
        assertEquals("已读", ((TextView) row.findViewById(R.id.item_is_read_tv)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_is_read_tv).getVisibility());
    }

    @Test
    public void groupMessagesLiveWithReceiptsBothWays() throws Exception {
        // b creates the group, which is why b appears as creator in the settings intent below.
        String group = relay("group/create", "creator", b, "name", "g").getJSONObject("data").getString("groupId");
        relay("group/add", "groupId", group, "members", a + "," + c);
        // The group info lists three members, and a's chat is opened with it as group_info.
        JSONObject info = new JSONObject().put("number", 3).put("group_id", group).put("group_name", "小组")
                .put("now_group_members", new JSONArray().put(member(b)).put(member(a)).put(member(c)));
        C2CActivity chat = open(group, info.toString(), group);

        JSONObject fromB = text("gb1", "来自乙", b).put("session_id", group).put("group_info", info.toString())
                .put("conversation_id", group).put("user_name", "乙");
        app.send(b, "group", group, fromB);
        // The incoming group message adds one row, and its sender label comes from user_name.
        StartedApp.await(() -> chat.mDatas.size() == 1);
        View row = row(chat, 0);
        assertEquals("来自乙", ((TextView) row.findViewById(R.id.item_msg_text)).getText().toString());
        assertEquals("乙", ((TextView) row.findViewById(R.id.item_user_id)).getText().toString());
        // the open chat reads it at once and tells b
        JSONObject receipt = app.received(b, "c2c", "isRead", null);
        assertEquals("gb1", receipt.getString("content"));
        assertEquals(group, receipt.getString("session_id"));

        ((TextView) chat.findViewById(R.id.send_msg_edit)).setText("大家好");
        chat.findViewById(R.id.send_btn).performClick();
        // a's own message is row 1, after b's.
        final String msgId = chat.mDatas.get(1).getMsgId();
        // Both b and c must receive it as group text with the same id. Each then sends back a c2c
        // isRead receipt that carries the group's session_id.
        for (String reader : new String[]{b, c}) {
            JSONObject got = app.received(reader, "group", "text", msgId);
            assertEquals(msgId, got.getString("msg_id"));
            JSONObject read = text(reader + "r", "", reader).put("type", "isRead").put("content", msgId)
                    .put("session_id", group);
            app.send(reader, "c2c", a, read);
        }
        // Two receipts give isRead 2, shown as 2 out of the 2 other members.
        StartedApp.await(() -> chat.mDatas.get(1).getIsRead() == 2);
        TextView groupRead = row(chat, 1).findViewById(R.id.item_is_read_group_tv);
        assertEquals("已读2/2", groupRead.getText().toString());

        // a private chat opened over the group and left again: the group's own row is the one in front
        ActivityController<?> groupChat = opened.get(opened.size() - 1);
        // The group chat is paused and stopped rather than closed, so it can come back after the
        // private chat. historyBeanC2C is static, so resuming must point it at the group again.
        groupChat.pause().stop();
        open(b, "", b + a);
        groupChat.restart().start().resume();
        assertEquals(group, C2CActivity.historyBeanC2C.getSessionID());
        // The title's right button opens group settings with the group id, b as creator and the
        // same group info.
        chat.findViewById(R.id.title_right_btn).performClick();
        Intent settings = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageGroupSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(group, settings.getStringExtra("group_id"));
        assertEquals(b, settings.getStringExtra("creator"));
        assertEquals(info.toString(), settings.getStringExtra("group_info"));
    }

    @Test
    public void sentPictureUploadsWithProgressThenSendsAndReceivedOneShowsThumbnail() throws Exception {
        C2CActivity chat = open(b, "", b + a);
        Activity_Main_IM.mainContext = chat;
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40x20 PNG written to the cache serves as the picked picture.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick button starts an activity for result, and the test answers it with the file's
        // URI.
        chat.findViewById(R.id.send_pic_btn).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(1, chat.mDatas.size());
        // The progress view is taken before the upload finishes; once status reaches 2 it reads
        // 100% and is hidden.
        TextView progress = row(chat, 0).findViewById(R.id.uploadimg_progress_tv1);
        StartedApp.await(() -> "2".equals(chat.mDatas.get(0).getSendStatus()));
        assertEquals("100%", progress.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());

        JSONObject sent = app.received(b, "c2c", "pic", null);
        String bigUrl = new JSONObject(sent.getString("content")).getString("big_url");
        // The picture's big_url points under the server's uploads path and downloads with a 200.
        assertTrue(bigUrl, bigUrl.startsWith(server + "/uploads/"));
        try (Response got = new OkHttpClient().newCall(new Request.Builder().url(bigUrl).build()).execute()) {
            assertEquals(200, got.code());
        }

        // b sends the same picture back: a's row loads its thumbnail from the server
        JSONObject back = text("pb1", "", b).put("type", "pic").put("content",
                new JSONObject().put("big_url", bigUrl).put("imageDirection", "2").toString());
        app.send(b, "c2c", a, back);
        StartedApp.await(() -> chat.mDatas.size() == 2);
        // Row 1 is b's picture, and its thumbnail loads asynchronously from bigUrl.
        ImageView thumb = row(chat, 1).findViewById(R.id.item_msg_img);
        // the picture is 40x20: its thumbnail keeps the 2:1 shape (the default head is square)
        StartedApp.await(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth()
                == 2 * ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void tapsOpenPicturePreviewVideoPlayerAndPlayVoice() throws Exception {
        // Uploads a 3-byte file so the voice row has a real server URL to fetch.
        String voiceUrl = upload("hello.amr", new byte[]{1, 2, 3});
        // Every media source reports 300 ms, which sets when the voice ends near the end of the
        // test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Stores three unread rows from b, one second apart: a picture, a 65-second video and a
        // 3-second voice.
        store(b, "p1", b, 1600000000L, text("p1", "", a).put("type", "pic").put("content",
                new JSONObject().put("big_url", server + "/uploads/none.jpg").toString()), 0);
        store(b, "v1", b, 1600000001L, text("v1", "", a).put("type", "short").put("content",
                new JSONObject().put("big_url", server + "/uploads/clip.mp4").put("duration_time", "65").toString()), 0);
        store(b, "s1", b, 1600000002L, text("s1", "", a).put("type", "voice").put("content",
                new JSONObject().put("big_url", voiceUrl).put("duration_time", "3").toString()), 0);
        C2CActivity chat = open(b, "", b + a);

        // A picture tap opens the preview with big_url as its only path, shown as 1/1.
        row(chat, 0).findViewById(R.id.item_msg_img).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImgPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(server + "/uploads/none.jpg", preview.getStringArrayListExtra("imgPath").get(0));
        ImgPreview shown = Robolectric.buildActivity(ImgPreview.class, preview).setup().get();
        assertEquals("1/1", ((TextView) shown.findViewById(R.id.img_preview_index)).getText().toString());

        View video = row(chat, 1);
        // 65 s is shown as minutes:seconds, i.e. 1:05.
        assertEquals("1:05", ((TextView) video.findViewById(R.id.video_play_time_tv)).getText().toString());
        video.findViewById(R.id.item_msg_img).performClick();
        Intent player = shadowOf(chat).getNextStartedActivity();
        Activity_Video_View playing = Robolectric.buildActivity(Activity_Video_View.class, player).setup().get();
        VideoView videoView = playing.findViewById(R.id.video_view);
        // The player receives the video's big_url and is already playing after setup.
        assertEquals(server + "/uploads/clip.mp4", shadowOf(videoView).getVideoPath());
        assertTrue(videoView.isPlaying());

        View voice = row(chat, 2);
        // An unread voice shows its unread mark until it is tapped.
        assertEquals(View.VISIBLE, voice.findViewById(R.id.unread_tv).getVisibility());
        voice.findViewById(R.id.linearcon).performClick();
        // Playback starts asynchronously.
        StartedApp.await(() -> chat.appVoiceControl.isPlayVoice());
        // The row is fetched again after the adapter redraws it, so the wave view holds the
        // running animation.
        voice = row(chat, 2);
        ShadowLooper.idleMainLooper();
        ImageView wave = voice.findViewById(R.id.msg_image_voice);
        assertTrue(((AnimationDrawable) wave.getDrawable()).isRunning());
        assertEquals(View.GONE, voice.findViewById(R.id.unread_tv).getVisibility());
        // each tap told b that its message was read
        Set<String> read = new HashSet<>();
        // Collects three receipts into a set, so their arrival order does not matter.
        for (int i = 0; i < 3; i++) read.add(app.received(b, "c2c", "isRead", null).getString("content"));
        assertEquals(new HashSet<>(Arrays.asList("p1", "v1", "s1")), read);
        // the 300 ms clip ends: the wave is idle again
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(chat.appVoiceControl.isPlayVoice());
        voice = row(chat, 2);
        ShadowLooper.idleMainLooper();
        // When idle, the wave is a plain drawable rather than an animation.
        assertFalse(((ImageView) voice.findViewById(R.id.msg_image_voice)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void resendDeleteCopyAndAvatarTaps() throws Exception {
        // f1 is a's own message stored with status "3", so its row shows the resend icon; t2 from
        // b has an empty status.
        store(b, "f1", a, 1600000000L, text("f1", "没发出去", a).put("session_id", a).put("conversation_id", b + a), 0, "3");
        store(b, "t2", b, 1600000001L, text("t2", "复制我", b), 0, "");
        C2CActivity chat = open(b, "", b + a);
        View failed = row(chat, 0);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.resend_msg_iv).getVisibility());
        failed.findViewById(R.id.resend_msg_iv).performClick();
        ((BaseDialog) ShadowDialog.getLatestDialog()).dialogsure.performClick();
        StartedApp.await(() -> "2".equals(chat.mDatas.get(0).getSendStatus()));
        assertEquals("f1", app.received(b, "c2c", "text", null).getString("msg_id"));
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.resend_msg_iv).getVisibility());

        // A long press opens a choice dialog, where item 0 copies the text.
        row(chat, 1).findViewById(R.id.linearcon).performLongClick();
        chooseItem(0);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", clip.getText().toString());
        // a message in another conversation selects that one's table; the delete still hits this chat's
        app.send(c, "c2c", a, text("x1", "别处", c));
        // Waits until x1 is stored under c, so c's table was the last one selected.
        StartedApp.await(() -> StartedApp.stored(c, "x1", "msgId") != null);
        row(chat, 1).findViewById(R.id.linearcon).performLongClick();
        // Item 1 deletes: t2 leaves both the list and b's table, while f1 in the same table keeps
        // status "2".
        chooseItem(1);
        assertEquals(1, chat.mDatas.size());
        assertEquals(null, StartedApp.stored(b, "t2", "msgId"));
        CoreDB.createMsgTable(b);
        assertEquals("2", CoreDB.getMessageSendStatus("f1"));

        // own avatar: shown at once
        row(chat, 0).findViewById(R.id.head_img).performClick();
        // The face dialog is checked for the face image and then dismissed.
        BaseDialog face = (BaseDialog) ShadowDialog.getLatestDialog();
        assertNotNull(face.findViewById(R.id.show_user_face_img));
        face.dismiss();
    }

    @Test
    public void groupAvatarOpensPrivateChatWithTheSender() throws Exception {
        // Group 900001 has two members, a and c; the stored message from c is already read.
        JSONObject info = new JSONObject().put("number", 2).put("group_id", "900001").put("group_name", "组")
                .put("now_group_members", new JSONArray().put(member(a)).put(member(c)));
        store("900001", "g1", c, 1600000000L, text("g1", "hi", c).put("session_id", "900001")
                .put("group_info", info.toString()).put("user_name", "丙"), 1);
        C2CActivity chat = open("900001", info.toString(), "900001");
        row(chat, 0).findViewById(R.id.head_img).performClick();
        // Item 1 of the avatar dialog starts a private chat with c, asynchronously.
        chooseItem(1);
        StartedApp.await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(C2CActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(c, next.getStringExtra("session_id"));
        assertEquals(a + c, next.getStringExtra("conversation_id")); // the smaller id first
        // c gets a c2c history entry, and the group chat finishes.
        assertTrue(CoreDB.isExistenceC2C(c));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aRowThatShowedAVoiceAndNowShowsTextPlaysNothing() throws Exception {
        // MediaPlayer reports 3000 ms, longer than this test runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An empty local file gives the voice row a filePath to play from.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.amr");
        new FileOutputStream(clip).close();
        store(b, "t0", a, 1600000000L, text("t0", "一", a), 0);
        store(b, "s1", a, 1600000001L, text("s1", "", a).put("type", "voice").put("content", new JSONObject()
                .put("filePath", clip.getPath()).put("big_url", server + "/uploads/mine.amr").put("duration_time", "3").toString()), 0);
        store(b, "t2", a, 1600000002L, text("t2", "三", a), 0);
        C2CActivity chat = open(b, "", b + a);
        row(chat, 0).findViewById(R.id.linearcon).performLongClick();
        // Deleting row 0 shifts the later rows up by one position.
        chooseItem(1);
        // the text now sits in the row view that showed the voice
        View moved = row(chat, 1);
        assertEquals("三", ((TextView) moved.findViewById(R.id.item_msg_text)).getText().toString());
        // The text row plays nothing, even though its view was bound to the voice before.
        moved.findViewById(R.id.linearcon).performClick();
        assertFalse(chat.appVoiceControl.isPlayVoice());
    }

    @Test
    public void anOwnVideoWithoutItsLocalFileShowsItsLengthAndOpens() throws Exception {
        // filePath names a file that was never written, so the row has only big_url; the length
        // still shows 1:05 and a tap still opens the player.
        store(b, "v2", a, 1600000000L, text("v2", "", a).put("type", "short").put("content", new JSONObject()
                .put("filePath", "/gone/clip.mp4").put("big_url", server + "/uploads/clip.mp4").put("duration_time", "65").toString()), 0);
        C2CActivity chat = open(b, "", b + a);
        View video = row(chat, 0);
        assertEquals("1:05", ((TextView) video.findViewById(R.id.video_play_time_tv)).getText().toString());
        video.findViewById(R.id.item_msg_img).performClick();
        assertEquals(Activity_Video_View.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUploadedVoiceWhoseMessageCannotBeBuiltShowsAsFailed() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.amr");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{1, 2, 3});
        }
        // A 3-byte voice of a's with status "0" and no big_url; after opening, the chat must end
        // it as failed ("3").
        store(b, "s3", a, 1600000000L, text("s3", "", a).put("type", "voice").put("content", new JSONObject()
                .put("filePath", clip.getPath()).put("duration_time", "3").toString()), 0, "0");
        // mainContext is a plain Activity here, not the launcher.
        Activity_Main_IM.mainContext = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        C2CActivity chat = open(b, "", b + a);
        StartedApp.await(() -> "3".equals(chat.mDatas.get(0).getSendStatus()));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.resend_msg_iv).getVisibility());
        CoreDB.createMsgTable(b);
        assertEquals("3", CoreDB.getMessageSendStatus("s3"));
    }

    // ---------------------------------------------------------------- helpers

    private C2CActivity open(String session, String groupInfo, String conversation) {
        // session_id and group_id both take the session, and group_info is empty for private
        // chats.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), C2CActivity.class)
                .putExtra("session_id", session).putExtra("group_info", groupInfo)
                .putExtra("group_id", session).putExtra("conversation_id", conversation);
        ActivityController<C2CActivity> controller = Robolectric.buildActivity(C2CActivity.class, intent).setup();
        // Kept so that tearDown closes it.
        opened.add(controller);
        return controller.get();
    }

    /** The bound row view of position (laid out first). */
    private View row(C2CActivity chat, int position) {
        ListView list = chat.findViewById(R.id.msg_list);
        ShadowLooper.idleMainLooper();
        // 1080 by 20000 is large enough for every row in these tests to get a view; the child
        // index subtracts the first visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The tag check makes sure the child is a chat row bound by MsgChatContentAdapter.
        assertTrue(row.getTag() instanceof MsgChatContentAdapter.ViewHolder);
        return row;
    }

    private void chooseItem(int index) {
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        // Item i is child 2i of the dialog's choice container, so only the even-indexed children
        // are items.
        dialog.dialog_choose_ll.getChildAt(index * 2).performClick();
        // Idling lets work posted by the chosen item run.
        ShadowLooper.idleMainLooper();
    }

    private JSONObject text(String msgId, String text, String from) throws Exception {
        // content is itself a JSON string, and session_id and msg_uid are both the sender.
        return new JSONObject().put("msg_id", msgId).put("type", "text").put("group_info", "")
                .put("content", new JSONObject().put("text", text).toString())
                .put("session_id", from).put("msg_uid", from).put("avatar", "").put("createtime", 1600000000L);
    }

    private static JSONObject member(String id) throws Exception {
        return new JSONObject().put("user_id", id).put("name", "u" + id).put("avatar", "");
    }

    private void store(String session, String msgId, String from, long time, JSONObject msg, int isRead) throws Exception {
        // Status defaults to "2", the value of a sent message.
        store(session, msgId, from, time, msg, isRead, "2");
    }

    private void store(String session, String msgId, String from, long time, JSONObject msg, int isRead, String status)
            throws Exception {
        // Writes straight into the app's store with the body DES3-encoded; isRead and status come
        // from the caller.
        MLOC.saveMessage(true, msgId, session, msg.optString("conversation_id"), time, des3.encode(msg.toString()),
                from, isRead, msg.getString("type"), "", "", "", "", status);
    }

    private String rowText(MessageBean bean) throws Exception {
        // Decodes the stored body and reads text from its nested content.
        JSONObject msg = new JSONObject(des3.decode(bean.getMsg()));
        return new JSONObject(msg.getString("content")).getString("text");
    }

    private JSONObject relay(String op, String... form) throws Exception {
        // Posts to /im/op and fails the test unless the code is 200, showing the reply on failure.
        JSONObject reply = app.post("/im/" + op, form);
        assertEquals(reply.toString(), 200, reply.getInt("code"));
        return reply;
    }

    private JSONArray serverMessages(String conversation) throws Exception {
        // Queries the server for a's messages in the conversation from createtime 0. The reply's
        // data is DES3-encoded, and the msg array of its first entry is returned.
        JSONArray query = new JSONArray().put(new JSONObject().put("conversation_id", conversation)
                .put("user_id", a).put("createtime", 0));
        JSONObject reply = new JSONObject(com.elbefen.imstarrtc.helper.NetInterfaceLayer.http_query_msg(query));
        return new JSONArray(des3.decode(reply.getString("data"))).getJSONObject(0).getJSONArray("msg");
    }

    private String upload(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The one-element array lets the callback set the URL; null means no reply yet.
        final String[] url = {null};
        RetrofitHelper.retrofit_upload_files(new JSONArray().put(file.getPath()), new RetrofitHelper.RetrofitResultInterface() {
            @Override
            public void Result(boolean ok, int code, String data, String message, String extra) {
                try {
                    // The decoded reply is an array whose first element is a path joined to
                    // MLOC.ipAdd.
                    url[0] = MLOC.ipAdd + new JSONArray(des3.decode(data)).getString(0);
                } catch (Exception e) {
                    // On any parse error the URL becomes empty, which still ends the wait below.
                    url[0] = "";
                }
            }

            @Override
            public void Progress(long progress) {
            }
        });
        StartedApp.await(() -> url[0] != null);
        return url[0];
    }
}

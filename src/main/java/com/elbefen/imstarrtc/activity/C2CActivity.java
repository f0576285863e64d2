/*
 * Runs one conversation's chat screen. On create it reads the intent extras, finds or builds the
 * conversation's history row, loads the newest stored page and sends read receipts for unread
 * received messages; older pages load when the list is scrolled to its top. An outgoing message is
 * built as JSON, stored DES3-encoded and shown with a send status, posted to the server's message
 * store, then sent DES3-encoded through the IM client, with the status set from each step's
 * result. IM events and broadcasts from the settings screen update the list, the group info and
 * which conversation this screen is. session_id, isGroup and groupInfoJO are shared by all these
 * paths.
 */
package com.elbefen.imstarrtc.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.MsgChatContentAdapter;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.helper.UPFileDispose;
import com.elbefen.imstarrtc.retrofit.RetrofitHelper;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.voice.AppVoiceControl;
import com.starrtc.starrtcsdk.api.XHClient;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat screen of one conversation: a one-to-one chat (empty group_info; session_id is the
 * peer's id) or a group (session_id is the group id). Messages are stored in the conversation's
 * table, sent to the server's message store and then through the IM client.
 */
public class C2CActivity extends BaseActivity {
    /**
     * Request code of the image picker, checked in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 11;

    /** The history row of the conversation in front, read and written by the settings screen. */
    public static HistoryBean historyBeanC2C = new HistoryBean();
    /** This conversation's history row. */
    private HistoryBean history;

    public AppVoiceControl appVoiceControl;
    /**
     * True exactly when group_info is non-empty; only setGroupInfo sets it, so a broadcast or
     * received message carrying group info switches this screen to group sending.
     */
    public boolean isGroup;
    /**
     * Names this conversation's message table and its history row; an .updateValue broadcast with
     * a group id replaces it.
     */
    public String session_id = "";
    private String group_id = "";
    private String conversation_id = "";
    private String group_info = "";
    /**
     * Added to each built message when non-empty; on receipt, a one-to-one message carrying it is
     * matched by it instead of its session_id.
     */
    private String real_session_id = "";
    private JSONObject groupInfoJO = new JSONObject();
    /**
     * Oldest first, newest last; handed to the adapter in onCreate, and each change is followed by
     * notifyDataSetChanged.
     */
    public List<MessageBean> mDatas = new ArrayList<>();
    /** The msg_organize group that the next older page starts from. */
    public int msgloadpage;
    /**
     * Cleared by the database callback in loadOlder or when msgloadpage reaches 0; while false,
     * scrolling to the top loads nothing.
     */
    private boolean hasOlder = true;
    /**
     * Keyed by msg id; an entry lives from the start of an upload until its result arrives and
     * lets getView show that row's progress.
     */
    private final Map<String, UPFileDispose> uploads = new HashMap<>();

    private MsgChatContentAdapter adapter;
    private ListView msgList;
    private EditText inputEdit;
    private TextView titleText;

    /**
     * The same array adds and removes the listeners, so the two stay paired.
     */
    private final String[] events = {"AEVENT_C2C_REV_MSG", "AEVENT_GROUP_REV_MSG", "AEVENT_UPDATE_ISREAD"};

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // Every action in the filter starts with the package name, so cutting it off leaves
            // the suffix, e.g. ".sendMsg".
            String suffix = action.substring(getPackageName().length());
            switch (suffix) {
                case ".finishC2CActivity":
                    finish();
                    break;
                case ".updateValue":
                    // The settings screen hands over the conversation it now belongs to (a
                    // one-to-one chat that became a group gets the new group id).
                    String groupId = intent.getStringExtra("group_id");
                    // A missing or empty group id keeps the current ids; a new one gets its table
                    // created before anything is read or stored under it.
                    if (groupId != null && !groupId.isEmpty()) {
                        group_id = groupId;
                        session_id = groupId;
                        conversation_id = groupId;
                        CoreDB.createMsgTable(session_id);
                    }
                    String rs = intent.getStringExtra("real_session_id");
                    // A missing extra clears real_session_id, so later messages no longer carry
                    // it.
                    real_session_id = rs == null ? "" : rs;
                    // A null groupInfoJO extra makes the screen a one-to-one chat again.
                    setGroupInfo(intent.getStringExtra("groupInfoJO"));
                    break;
                case ".updateDataMsgContent":
                    try {
                        JSONObject data = new JSONObject(intent.getStringExtra("data"));
                        // Updates for other groups are ignored; the whole data object becomes this
                        // chat's group_info.
                        if (data.optString("group_id").equals(session_id)) setGroupInfo(data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ".sendMsg":
                    try {
                        String data = intent.getStringExtra("data");
                        String msgContent = intent.getStringExtra("msgContent");
                        // The message gets a new random 10-character id and is shown and sent;
                        // data is the content JSON, and a missing data extra throws into the
                        // catch, so nothing is sent.
                        sendMsg("", AppHelperBase.getRandomString(10, System.currentTimeMillis()),
                                intent.getStringExtra("msgType"), msgContent == null ? "" : msgContent, true, true,
                                new JSONObject(data), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c2c);
        Intent intent = getIntent();
        session_id = extra(intent, "session_id");
        group_id = extra(intent, "group_id");
        conversation_id = extra(intent, "conversation_id");
        // setGroupInfo runs before titleText is found, so its title branch is skipped here and the
        // title comes from the history row below.
        setGroupInfo(extra(intent, "group_info"));

        // findHistory reads session_id, group_id and groupInfoJO, so it has to follow the extras.
        history = findHistory();
        historyBeanC2C = history;
        appVoiceControl = new AppVoiceControl();

        msgList = (ListView) findViewById(R.id.msg_list);
        inputEdit = (EditText) findViewById(R.id.send_msg_edit);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(history.getGroupName().isEmpty() ? session_id : history.getGroupName());
        // Each row the adapter returns also gets the upload progress of its message, if one is
        // running.
        adapter = new MsgChatContentAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                showUploadProgress(position, row);
                return row;
            }
        };
        msgList.setAdapter(adapter);
        adapter.setmDatas(mDatas);

        // The table must exist before its counts are read; msgloadpage starts at the newest
        // msg_organize group, e.g. with a newest group of 3, the first loadOlder reads group 3 and
        // leaves msgloadpage at 2.
        CoreDB.createMsgTable(session_id);
        msgloadpage = CoreDB.getCountById(session_id).optInt("max");
        loadOlder();
        // Shows the newest message, which is last in the list.
        msgList.setSelection(mDatas.size() - 1);
        // Runs after the first page is loaded, so the rows it marks as read can be found by
        // indexOf.
        sendReadReceipts();

        addListener();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{".finishC2CActivity", ".updateValue", ".updateDataMsgContent", ".sendMsg"}) {
            filter.addAction(getPackageName() + a);
        }
        // From API 33 the receiver is registered as not exported, which keeps it to broadcasts
        // from this app; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        for (String e : events) AEvent.addListener(e, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another chat screen may have replaced the static row while this one was behind it.
        historyBeanC2C = history;
    }

    @Override
    protected void onDestroy() {
        // Each removal pairs with a registration in onCreate.
        for (String e : events) AEvent.removeListener(e, this);
        unregisterReceiver(receiver);
        appVoiceControl.stopVoice();
        // the conversation lists show this chat's new last message and count
        AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST", true, null);
        // Sent before super.onDestroy, once this screen's listeners and receiver are already
        // removed.
        super.onDestroy();
    }

    private static String extra(Intent intent, String key) {
        String v = intent.getStringExtra(key);
        return v == null ? "" : v;
    }

    /**
     * Invalid JSON still leaves isGroup true, with an empty groupInfoJO.
     */
    private void setGroupInfo(String info) {
        group_info = info == null ? "" : info;
        isGroup = !group_info.isEmpty();
        try {
            groupInfoJO = isGroup ? new JSONObject(group_info) : new JSONObject();
        } catch (Exception e) {
            groupInfoJO = new JSONObject();
        }
        if (titleText != null && !groupInfoJO.optString("group_name").isEmpty()) {
            titleText.setText(groupInfoJO.optString("group_name"));
        }
    }

    /** The stored history row of this conversation, or a new one describing it. */
    private HistoryBean findHistory() {
        // Only rows of type "group" are searched; if none matches or reading fails, a fresh row is
        // built, which is stored only when showOwn or onImEvent calls addHistory.
        try {
            for (HistoryBean bean : MLOC.getHistoryList("group")) {
                if (session_id.equals(bean.getSessionID())) return bean;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HistoryBean bean = new HistoryBean();
        bean.setType("group");
        bean.setSessionID(session_id);
        // Without a group id the session id stands in as the row's group id.
        bean.setGroupId(group_id.isEmpty() ? session_id : group_id);
        bean.setConversation_id(conversation_id);
        bean.setGroupInfo(group_info);
        bean.setGroupName(groupInfoJO.optString("group_name"));
        return bean;
    }

    private void addListener() {
        findViewById(R.id.title_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetting();
            }
        });
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEdit.getText().toString();
                // Whitespace-only input is ignored; otherwise the untrimmed text is sent.
                if (text.trim().isEmpty()) return;
                inputEdit.setText("");
                sendMsg("", AppHelperBase.getRandomString(10, System.currentTimeMillis()), "text", text,
                        true, true, null, null);
            }
        });
        findViewById(R.id.send_pic_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
            }
        });
        msgList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads when scrolling stops with the first row visible; the selection then keeps
                // the former first row in place, e.g. 20 rows before and 40 after select row 20.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && hasOlder) {
                    int before = mDatas.size();
                    loadOlder();
                    msgList.setSelection(mDatas.size() - before);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /** Opens the settings of this conversation (members, name, leave). */
    public void openSetting() {
        // Without a stored creator, the first entry of now_group_members is used, or "" when the
        // list or its user_id is absent.
        String creator = history.getGroupCreaterId();
        if (creator == null || creator.isEmpty()) {
            JSONArray members = groupInfoJO.optJSONArray("now_group_members");
            JSONObject first = members == null ? null : members.optJSONObject(0);
            creator = first == null ? "" : first.optString("user_id");
        }
        Intent intent = new Intent(this, MessageGroupSettingActivity.class);
        intent.putExtra("group_id", group_id.isEmpty() ? session_id : group_id);
        intent.putExtra("session_id", session_id);
        intent.putExtra("group_info", group_info);
        intent.putExtra("creator", creator);
        startActivity(intent);
    }

    /** Puts the next older stored page in front of the list. */
    private void loadOlder() {
        CoreDB.createMsgTable(session_id);
        // Reads the msg_organize group msgloadpage; the callback may clear hasOlder when the
        // database reports nothing more.
        List<MessageBean> page = MLOC.coreDB.getMessageList(this, msgloadpage, MLOC.MSG_ORGANIZE_SIZE, new CoreDB.LoadDataBaseInterface() {
            @Override
            public void loadResult(Boolean isLoad) {
                hasOlder = isLoad;
            }
        });
        // After group 1 is read msgloadpage becomes 0, so no further page is tried.
        msgloadpage -= 1;
        if (msgloadpage <= 0) hasOlder = false;
        // Inserting at index 0 keeps the older page above the rows already shown.
        mDatas.addAll(0, page);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by msg id; -1 means the message is not in the list, which callers use to skip
     * duplicates and unknown ids.
     */
    private int indexOf(String msgId) {
        for (int i = 0; i < mDatas.size(); i++) {
            if (msgId.equals(mDatas.get(i).getMsgId())) return i;
        }
        return -1;
    }

    /**
     * Sends one message of this conversation. toUserId "" means the peer or the group of this chat
     * (read receipts name their sender). With isSend it goes to the server's message store and
     * then through the IM client; with isShow it is stored and shown (or, with a known msgId,
     * replaces the stored row). ext is a whole message to send again as it is; otherwise it is
     * built from type and content (contentJO, or for text the plain text).
     */
    public MessageBean sendMsg(String toUserId, final String msgId, String type, String content, boolean isSend,
                               boolean isShow, JSONObject contentJO, JSONObject ext) {
        MessageBean bean = null;
        try {
            if (ext == null) {
                // Text without contentJO is wrapped as {"text": content}; any other type without
                // contentJO carries content unchanged.
                if (type.equals("text") && contentJO == null) {
                    contentJO = new JSONObject();
                    contentJO.put("text", content);
                }
                ext = buildMessage(msgId, type, contentJO == null ? content : contentJO.toString());
            }
            if (isShow) {
                bean = showOwn(ext, "1");
            } else if (type.equals("isRead")) {
                for (String id : content.split(",")) {
                    CoreDB.updateIsReadMsg(session_id, id, 1);
                }
            }
            if (isSend) {
                // A receipt names its sender, so it goes one-to-one even in a group; shownMsgId is
                // null for unshown messages, so no status update is tried for them.
                String target = toUserId.isEmpty() ? session_id : toUserId;
                post(ext, target, isGroup && toUserId.isEmpty(), isShow ? msgId : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before posting marks the shown row as failed ("3").
            if (isShow) setSendStatus(msgId, "3");
        }
        return bean;
    }

    /** A new message of this conversation from the current user, as it is stored and sent. */
    private JSONObject buildMessage(String msgId, String type, String content) throws Exception {
        JSONObject ext = new JSONObject();
        ext.put("content", content);
        // createtime is in seconds.
        ext.put("createtime", System.currentTimeMillis() / 1000);
        ext.put("msg_id", msgId);
        ext.put("msg_uid", MLOC.userId);
        if (!real_session_id.isEmpty()) ext.put("real_session_id", real_session_id);
        ext.put("avatar", MLOC.userAvatar);
        // The receiver files a one-to-one message under the sender's id, a group message under
        // the group id.
        ext.put("session_id", isGroup ? session_id : MLOC.userId);
        ext.put("conversation_id", conversation_id);
        ext.put("type", type);
        ext.put("user_name", MLOC.userName);
        if (isGroup) {
            // groupInfoJO itself is changed, so the latest sender's name stays in it for later
            // sends.
            groupInfoJO.put("last_user_name", MLOC.userName);
            ext.put("name", history.getGroupName());
            ext.put("nick_name", history.getGroupName());
            ext.put("group_info", groupInfoJO.toString());
            ext.put("group_avatar", history.getGroup_avatar());
            ext.put("now_group_number", groupInfoJO.optString("number"));
        } else {
            ext.put("name", MLOC.userName);
            ext.put("group_info", "");
        }
        return ext;
    }

    /** Stores the own message ext with sendStatus and shows it (in place of a row with its id). */
    private MessageBean showOwn(JSONObject ext, String sendStatus) throws Exception {
        String msgId = ext.optString("msg_id");
        long createTime = ext.optLong("createtime", System.currentTimeMillis() / 1000);
        // Stored and kept as the history's last message in DES3-encoded form, the same form
        // received messages arrive in.
        String encoded = new DES3().encode(ext.toString());
        CoreDB.createMsgTable(session_id);
        // Stored with the current user as sender and isRead 0.
        MessageBean bean = MLOC.saveMessage(true, msgId, session_id, conversation_id, createTime, encoded, MLOC.userId,
                0, ext.optString("type"), MLOC.userAvatar, "", MLOC.userName, "", sendStatus);
        // A message already in the list (a resend, or a picture after upload) replaces its row
        // instead of adding a second one.
        int index = indexOf(msgId);
        if (index >= 0) {
            mDatas.set(index, bean);
        } else {
            mDatas.add(bean);
        }
        adapter.notifyDataSetChanged();
        msgList.setSelection(mDatas.size() - 1);
        history.setLastMsg(encoded);
        history.setLastTimeLong(createTime);
        // Passing true marks the conversation read, since it is open.
        MLOC.addHistory(history, true);
        return bean;
    }

    /** The server's message store first, then the IM client to the user or the group. */
    private void post(JSONObject ext, final String target, final boolean toGroup, final String shownMsgId) {
        // When offline, login starts again; the send goes on without waiting for it.
        if (!XHClient.getInstance().getIsOnline()) {
            MLOC.initStarrtc();
        }
        // The IM message is the sent string from the result, DES3-encoded, not ext itself.
        RetrofitHelper.Retrofit_SendMsg(ext, new RetrofitHelper.RetrofitResultInterface() {
            @Override
            public void Result(boolean isOK, int code, String data, String msg, String sent) {
                // A failed request or any code other than 200 marks the row failed and skips the
                // IM step.
                if (!isOK || code != 200) {
                    setSendStatus(shownMsgId, "3");
                    return;
                }
                IXHResultCallback callback = new IXHResultCallback() {
                    @Override
                    public void success(Object data) {
                        // Status "2" is set only after both the server store and the IM client
                        // succeed.
                        setSendStatus(shownMsgId, "2");
                    }

                    @Override
                    public void failed(String errMsg) {
                        MLOC.d("C2CActivity", "IM send failed: " + errMsg);
                        setSendStatus(shownMsgId, "3");
                    }
                };
                try {
                    String encoded = new DES3().encode(sent);
                    if (toGroup) {
                        XHClient.getInstance().getGroupManager().sendMessage(target, new ArrayList<String>(), encoded, callback);
                    } else {
                        XHClient.getInstance().getChatManager().sendMessage(encoded, target, callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setSendStatus(shownMsgId, "3");
                }
            }

            @Override
            public void Progress(long progress) {
            }
        });
    }

    private void setSendStatus(final String msgId, final String status) {
        // A null id belongs to an unshown message, so there is nothing to update.
        if (msgId == null) return;
        // Results may arrive off the UI thread; mDatas and the adapter are only changed on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = indexOf(msgId);
                if (index >= 0) mDatas.get(index).setSendStatus(status);
                CoreDB.createMsgTable(session_id);
                CoreDB.updateMessageSendStatus(msgId, status);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends (again) a picture, video or voice message: uploads its file unless that was done,
     * then sends the message with the file's address.
     */
    public void sendFileMethod(JSONObject msgJO) {
        try {
            final String msgId = msgJO.optString("msg_id");
            String type = msgJO.optString("type");
            JSONObject contentJO = new JSONObject(msgJO.optString("content"));
            // A non-empty big_url means the file is already uploaded, so the message is sent at
            // once under the same id, replacing its row.
            if (!contentJO.optString("big_url").isEmpty()) {
                sendMsg("", msgId, type, "", true, true, contentJO, null);
                return;
            }
            UPFileDispose dispose = new UPFileDispose(this, msgId, null, null);
            dispose.setFileType(type);
            dispose.setFilePath(contentJO.optString("filePath"));
            // The row's index is taken when the upload starts.
            dispose.setPosition(indexOf(msgId));
            dispose.setMsgJO(msgJO);
            dispose.setImgInterface(new UPFileDispose.ImageInterface() {
                @Override
                public void result(boolean isSuccess, int position, MessageBean messageBean) {
                    uploads.remove(msgId);
                    // A failed upload or a missing message marks the row failed.
                    if (!isSuccess || messageBean == null) setSendStatus(msgId, "3");
                }

                @Override
                public void uploadState(String id, int upLoadType, int position) {
                    // Success goes on as "sending" until the message itself is through.
                    if (upLoadType != 2) setSendStatus(id, "" + upLoadType);
                }
            });
            uploads.put(msgId, dispose);
            dispose.startUPLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** While its file uploads, a row shows the upload's percentage. */
    private void showUploadProgress(int position, View row) {
        // A position past the end of the list, or a row without the adapter's ViewHolder, shows
        // nothing.
        UPFileDispose dispose = position < mDatas.size() ? uploads.get(mDatas.get(position).getMsgId()) : null;
        if (dispose == null || !(row.getTag() instanceof MsgChatContentAdapter.ViewHolder)) return;
        TextView progress = ((MsgChatContentAdapter.ViewHolder) row.getTag()).uploadimg_progress_tv1;
        // A recycled row brings another TextView; the upload is pointed at it and its old text
        // cleared.
        if (dispose.uploadimg_progress_tv != progress) {
            dispose.uploadimg_progress_tv = progress;
            progress.setText("");
        }
        progress.setVisibility(View.VISIBLE);
    }

    /** Sends a new picture: shown at once from the local file, then uploaded and sent. */
    private void sendPicture(String filePath) {
        try {
            JSONObject contentJO = new JSONObject();
            contentJO.put("filePath", filePath);
            contentJO.put("thumb_path", filePath);
            JSONObject msgJO = buildMessage(AppHelperBase.getRandomString(10, System.currentTimeMillis()), "pic",
                    contentJO.toString());
            // Shown with status "0" before the upload, then uploaded and sent under the same msg
            // id.
            showOwn(msgJO, "0");
            sendFileMethod(msgJO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The picked content is copied into the image cache as <millis>.jpg so the upload has a
        // file path; a failed copy shows a toast and sends nothing.
        File dir = new File(AppFileSystem.savePath + AppFileSystem.imgCache);
        dir.mkdirs();
        File copy = new File(dir, System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            AppHelperBase.showToast(this, "图片读取失败");
            return;
        }
        sendPicture(copy.getPath());
    }

    /**
     * Sends the read receipt of one received message (a msg id, or the message's JSON).
     */
    public void sendMsgIsRead(String msg) {
        String msgId = msg;
        // Text starting with "{" is read as the message JSON; if that parse fails, the whole
        // string is kept as the id.
        if (msg.startsWith("{")) {
            try {
                msgId = new JSONObject(msg).optString("msg_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adapter.sendMsgIsRead(msgId);
    }

    /** Sends receipts for the unread received text messages, one per sender. */
    private void sendReadReceipts() {
        // Ids are joined per sender, text and pos only: unread a1 and a2 from u1 and b1 from u2
        // give {"u1":"a1,a2","u2":"b1"}, so two receipts go out.
        JSONArray unread = CoreDB.getIsReadMsg(session_id);
        JSONObject idsBySender = new JSONObject();
        try {
            for (int i = 0; i < unread.length(); i++) {
                JSONObject one = unread.optJSONObject(i);
                String type = one.optString("type");
                if (!type.equals("text") && !type.equals("pos")) continue;
                String from = one.optString("fromId");
                String ids = idsBySender.optString(from);
                idsBySender.put(from, ids.isEmpty() ? one.optString("msg_id") : ids + "," + one.optString("msg_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray senders = idsBySender.names();
        for (int i = 0; senders != null && i < senders.length(); i++) {
            String from = senders.optString(i);
            String ids = idsBySender.optString(from);
            // Each receipt goes to its sender unshown, and sendMsg marks those ids read in the
            // table; the loop below does the same for the shown rows.
            sendMsg(from, AppHelperBase.getRandomString(10, System.currentTimeMillis()), "isRead", ids, true, false, null, null);
            for (String id : ids.split(",")) {
                int index = indexOf(id);
                if (index >= 0) mDatas.get(index).setIsRead(1);
            }
        }
    }

    @Override
    public void dispatchEvent(final String aEventID, final boolean success, final Object eventObj) {
        super.dispatchEvent(aEventID, success, eventObj);
        // Handled on the UI thread; a payload that is not an XHIMMessage, or content that fails to
        // decode or parse, is caught and logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    onImEvent(aEventID, (XHIMMessage) eventObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onImEvent(String aEventID, XHIMMessage message) throws Exception {
        JSONObject json = new JSONObject(new DES3().decode(message.contentData));
        String session = json.optString("session_id");
        // A one-to-one message carrying real_session_id is matched by it; events of any other
        // conversation are dropped.
        if (aEventID.equals("AEVENT_C2C_REV_MSG") && !json.optString("real_session_id").isEmpty()) {
            session = json.optString("real_session_id");
        }
        if (!session.equals(session_id)) return;
        // For each acknowledged id the reader count comes from the stored reader list: "u1,u2"
        // gives 2, and empty entries are skipped, so "" gives 0.
        if (aEventID.equals("AEVENT_UPDATE_ISREAD")) {
            for (String id : json.optString("content").split(",")) {
                int index = indexOf(id);
                if (index < 0) continue;
                String reader = CoreDB.getReader(session_id, id);
                int count = 0;
                for (String r : (reader == null ? "" : reader).split(",")) {
                    if (!r.isEmpty()) count++;
                }
                mDatas.get(index).setReader(reader);
                mDatas.get(index).setIsRead(count);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        String msgId = json.optString("msg_id");
        // A message already in the list is not added twice.
        if (indexOf(msgId) >= 0) return;
        MessageBean bean = new MessageBean();
        bean.setMsgId(msgId);
        bean.setSessionID(session_id);
        bean.setConversation_id(json.optString("conversation_id"));
        bean.setFromId(message.fromId);
        // The row keeps the still-encoded contentData, as stored rows do.
        bean.setMsg(message.contentData);
        bean.setTimeLong(message.time);
        bean.setIsRead(0);
        bean.setType(json.optString("type"));
        bean.setOtherAvatar(json.optString("avatar"));
        bean.setOtherName(json.optString("user_name"));
        bean.setSendStatus("");
        mDatas.add(bean);
        // Group info carried by a group message updates isGroup, groupInfoJO and the title.
        if (aEventID.equals("AEVENT_GROUP_REV_MSG") && !json.optString("group_info").isEmpty()) {
            setGroupInfo(json.optString("group_info"));
        }
        adapter.notifyDataSetChanged();
        msgList.setSelection(mDatas.size() - 1);
        history.setLastMsg(message.contentData);
        history.setLastTimeLong(message.time);
        // The chat is open, so the conversation is stored as read.
        MLOC.addHistory(history, true);
        // Runs the receipt pass again over the table's unread text and pos messages.
        sendReadReceipts();
    }
}

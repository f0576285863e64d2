package com.elbefen.imstarrtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.listener.XHChatManagerListener;
import com.elbefen.imstarrtc.listener.XHGroupManagerListener;
import com.elbefen.imstarrtc.utils.AEvent;
import com.starrtc.starrtcsdk.api.XHClient;
import com.starrtc.starrtcsdk.apiInterface.IXHLoginManagerListener;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The module's globals and settings: the current user, the server addresses, the shared data, the
 * message database and the flags the screens share.
 */
public class MLOC {
    private static final String SHARED_NAME = "imstarrtc";
    /** Messages per msg_organize group (one page of the chat history). */
    public static final int MSG_ORGANIZE_SIZE = 20;

    public static Context appContext;

    public static String userId = "";
    public static String userName = "";
    public static String userAvatar = "";
    public static String token = "";
    /** Prefix of IM user and group ids (used as a regex by callers, so plain letters or digits). */
    public static String projectTag = "";

    // Server addresses: the system property imstarrtc.server (default http://127.0.0.1:8090).
    public static String ipAdd;
    public static String imgIP;
    public static String apiUrl;
    public static String wnURl;

    static {
        readServer();
    }

    public static boolean hasNewC2CMsg = false;
    public static boolean hasNewGroupMsg = false;
    public static boolean canPickupVoip = false;
    public static boolean deleteGroup = false;

    /** Messages and history rows received during the offline sync, saved when it ends. */
    public static List<MessageBean> tempMessageContentBeanList = Collections.synchronizedList(new ArrayList<MessageBean>());
    public static List<HistoryBean> tempMessageHistoryBeanList = Collections.synchronizedList(new ArrayList<HistoryBean>());

    /** The current user's message database (opened by initDB). */
    public static CoreDB coreDB;

    private static void readServer() {
        String server = System.getProperty("imstarrtc.server", "http://127.0.0.1:8090");
        ipAdd = server + "/";
        imgIP = server + "/";
        apiUrl = server;
        wnURl = server;
    }

    /** Reads the settings and the stored user; keeps the values in memory where none is stored. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        readServer();
        userId = loadSharedData(appContext, "userId", userId);
        userName = loadSharedData(appContext, "user_name", userName);
        userAvatar = loadSharedData(appContext, "userAvatar", userAvatar);
        token = loadSharedData(appContext, "userToken", token);
        AppFileSystem.createFileDir(appContext);
    }

    public static void saveUserId(String id) {
        userId = id;
        saveSharedData(appContext, "userId", id);
    }

    public static void saveSharedData(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).apply();
    }

    public static String loadSharedData(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    /** Opens the current user's message database. */
    public static void initDB(Context context) {
        coreDB = new CoreDB(context);
    }

    private static final XHChatManagerListener chatListener = new XHChatManagerListener();
    private static final XHGroupManagerListener groupListener = new XHGroupManagerListener();
    /** Tells KeepLiveService (which logs in again) when the IM client drops offline. */
    private static final IXHLoginManagerListener loginListener = new IXHLoginManagerListener() {
        @Override
        public void onConnectionLost() {
            AEvent.notifyListener("AEVENT_CONN_DEATH", false, null);
        }

        @Override
        public void onKicked() {
            AEvent.notifyListener("AEVENT_USER_KICKED", false, null);
        }
    };

    /** Points the IM client at the server's relay for userId, registers the message listeners and logs in. */
    public static void initStarrtc() {
        XHClient client = XHClient.getInstance();
        client.initSDK(apiUrl, userId);
        client.getChatManager().addListener(chatListener);
        client.getGroupManager().addListener(groupListener);
        client.getLoginManager().addListener(loginListener);
        client.getLoginManager().loginFree(new IXHResultCallback() {
            @Override
            public void success(Object data) {
                d("MLOC", "IM login " + data);
            }

            @Override
            public void failed(String errMsg) {
                d("MLOC", "IM login failed: " + errMsg);
            }
        });
    }

    public static List<HistoryBean> getHistoryList(String type) {
        if (coreDB == null) return new ArrayList<>();
        return coreDB.getHistory(type);
    }

    /** Adds or updates a conversation row; isOpened true marks it read (count 0), false adds one unread. */
    public static void addHistory(HistoryBean bean, boolean isOpened) {
        if (coreDB != null) coreDB.addHistory(bean, isOpened);
    }

    public static void updateHistory(HistoryBean bean) {
        if (coreDB != null) coreDB.updateHistory(bean);
    }

    /**
     * Builds the message and, when isSave is set, stores it in its conversation's table, in the
     * newest msg_organize group while that holds fewer than MSG_ORGANIZE_SIZE messages.
     */
    public static MessageBean saveMessage(boolean isSave, String msgId, String sessionID, String conversation_id,
                                          long time, String msg, String fromId, int isRead, String type,
                                          String myAvatar, String otherAvatar, String myName, String otherName,
                                          String sendStatus) {
        MessageBean bean = new MessageBean();
        bean.setMsgId(msgId);
        bean.setSessionID(sessionID);
        bean.setConversation_id(conversation_id);
        bean.setTimeLong(time);
        bean.setMsg(msg);
        bean.setFromId(fromId);
        bean.setIsRead(isRead);
        bean.setType(type);
        bean.setMyAvatar(myAvatar);
        bean.setOtherAvatar(otherAvatar);
        bean.setMyName(myName);
        bean.setOtherName(otherName);
        bean.setSendStatus(sendStatus);
        if (isSave && coreDB != null) {
            synchronized (MLOC.class) {
                CoreDB.createMsgTable(sessionID);
                JSONObject info = CoreDB.getCountById(sessionID);
                int max = info.optInt("max", 0);
                int count = info.optInt("count", 0);
                if (max <= 0) {
                    bean.setMsg_organize(1);
                } else {
                    bean.setMsg_organize(count >= MSG_ORGANIZE_SIZE ? max + 1 : max);
                }
                coreDB.setMessage(bean);
            }
        }
        return bean;
    }

    /** Deletes one message from the conversation table selected last (CoreDB.MSG_TABLE). */
    public static void deleteMsg(String msgId) {
        if (coreDB != null) coreDB.deleteOneMsg(msgId);
    }

    /** Drops the selected conversation table (CoreDB.MSG_TABLE) and the conversation's row. */
    public static void deleteMsgList(String sessionID) {
        if (coreDB != null) coreDB.deleteOneMsgList(sessionID);
    }

    public static void showMsg(final Context context, final String msg) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

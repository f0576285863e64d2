/*
 * Shows one contact's profile from the signed-in user's local greenDAO database and lets the user
 * dial the contact or open a one-to-one chat. onCreate looks up the record by the "id" extra,
 * fills the views and wires the back, call and send buttons; if no record matches, it leaves the
 * screen with a toast. The send button wraps the record in a GroupMemberBean and passes it to
 * openChatC2C. That method derives a conversation id from the two user ids, then opens an existing
 * chat directly. Otherwise it first registers a two-member group through RetrofitHelper and
 * records it in history before opening C2CActivity.
 */
package com.elbefen.imstarrtc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.UserDBBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.greendaodemo.db.DaoMaster;
import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;
import com.elbefen.imstarrtc.greendaodemo.db.UserDBBeanDao;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.BaseDialogListener;
import com.elbefen.imstarrtc.helper.NumAddSubMulDiv;
import com.elbefen.imstarrtc.helper.SystemBarTintManager;
import com.elbefen.imstarrtc.retrofit.RetrofitHelper;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_DetailInf extends Activity {

    /**
     * Session on the per-user database opened in onCreate; the profile query runs through it.
     */
    private DaoSession daoSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailinfpage);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.app_color, false);
        // Without an "id" extra the lookup falls back to record 1.
        Integer id = getIntent().getIntExtra("id", 1);
        String myUserId = MLOC.loadSharedData(this, "userId1", "");
        String realId = MLOC.loadSharedData(this, "realId", "");
        String appName = MLOC.loadSharedData(this, "appName", "");
        // The database file is named per app, user and real id, so each account reads its own
        // contacts: appName "app", userId1 "5" and realId "9" give "app5_9.db".
        DaoMaster.DevOpenHelper devOpenHelper = new DaoMaster.DevOpenHelper(this, appName + myUserId + "_" + realId + ".db");
        daoSession = new DaoMaster(devOpenHelper.getWritableDatabase()).newSession();

        QueryBuilder<UserDBBean> query = daoSession.getUserDBBeanDao().queryBuilder();
        query.where(UserDBBeanDao.Properties.Id.eq(id));
        final List<UserDBBean> content = query.list();
        Log.e("uni交互:", "通讯录：" + content);
        if (content != null && content.size() != 0) {
            Log.e("uni交互:", "通讯录2");

            // Only the first match is used, for every field and for the call and chat actions. The
            // default head image shows while the face loads and when it fails to load.
            Glide.with(this).load(content.get(0).getFace()).centerCrop()
                    .placeholder(R.drawable.rtc_defaulthead)
                    .error(R.drawable.rtc_defaulthead)
                    .into((ImageView) this.findViewById(R.id.user_face));
            ((TextView) this.findViewById(R.id.tv_name)).setText(content.get(0).real_name);
            ((TextView) this.findViewById(R.id.tv_3)).setText(content.get(0).getPhone());
            ((TextView) this.findViewById(R.id.tv_6)).setText(content.get(0).getAddress());
            ((TextView) this.findViewById(R.id.tv_7)).setText(content.get(0).getQq());
            ((TextView) this.findViewById(R.id.tv_8)).setText(content.get(0).getEmail());
            ((TextView) this.findViewById(R.id.tv_9)).setText(content.get(0).getDescription());
            // These fields go through related records and string equals, so a null group, role,
            // sex or birthday throws. Each is set on its own: a missing one keeps its layout text
            // and the others are still shown. A birthday of "0" is shown as blank.
            try {
                ((TextView) this.findViewById(R.id.tv_1)).setText(content.get(0).getGroupDBBean().getName());
            } catch (Exception e) {
            }
            try {
                ((TextView) this.findViewById(R.id.tv_2)).setText(content.get(0).getRoleDBBean().getTitle());
            } catch (Exception e) {
            }
            try {
                ((TextView) this.findViewById(R.id.tv_4)).setText(content.get(0).getSex().equals("0") ? "男" : "女");
            } catch (Exception e) {
            }
            try {
                ((TextView) this.findViewById(R.id.tv_5)).setText(content.get(0).getBirthday().equals("0") ? "" : content.get(0).getBirthday());
            } catch (Exception e) {
            }
            try {
                // The send button shows only for someone else: when the record id, as text, equals
                // the stored own user id, the profile is the user's own and chatting is hidden.
                if (!myUserId.equals(content.get(0).getId() + "")) {
                    this.findViewById(R.id.send).setVisibility(View.VISIBLE);
                } else {
                    this.findViewById(R.id.send).setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
            this.findViewById(R.id.title_left_icon).setOnClickListener(new View.OnClickListener() {//返回
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            this.findViewById(R.id.ll_tel).setOnClickListener(new View.OnClickListener() {//拨打电话
                @Override
                public void onClick(View v) {
                    // An empty or missing phone makes the call row do nothing.
                    if (!TextUtils.isEmpty(content.get(0).getPhone())) {
                        BaseDialog baseDialog = new BaseDialog(Activity_DetailInf.this, "base", 200, new BaseDialogListener() {
                            @Override
                            public void OnClick(Dialog dialog, View clickView, String msg) {
                                // The dialog is dismissed for any button; only the confirm button
                                // goes on to the dialer.
                                dialog.dismiss();
                                if (clickView.getId() == R.id.dialogsure) {
                                    try {
                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // and does not place the call itself; a failure to start
                                        // it is only logged.
                                        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + content.get(0).getPhone()));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Activity_DetailInf.this.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        baseDialog.setContentText("是否拨打" + content.get(0).getPhone());
                        baseDialog.setTitleText("提示");
                        baseDialog.show();
                    }
                }
            });
            this.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {//聊天
                @Override
                public void onClick(View v) {
                    GroupMemberBean groupMemberBean = new GroupMemberBean();
                    UserDBBean userDBBean = content.get(0);
                    // The peer id gets the projectTag prefix here; openChatC2C keys the chat table
                    // and session on this tagged form and strips the prefix again to build the
                    // conversation id.
                    groupMemberBean.setUser_id(MLOC.projectTag + userDBBean.getId());
                    groupMemberBean.setName(userDBBean.getReal_name());
                    groupMemberBean.setAvatar(userDBBean.getFace());
                    openChatC2C(Activity_DetailInf.this, groupMemberBean);
                }
            });
        } else {
            Log.e("uni交互:", "通讯录1");
            Toast.makeText(this, "没有找到这个用户", Toast.LENGTH_LONG).show();
            // finish ends the screen, but the rest of onCreate still runs, including closing the
            // database helper.
            finish();
        }
        // Everything shown is read by now: the database is closed again.
        devOpenHelper.close();
    }

    /**
     * Opens a one-to-one chat with bean's user behind a loading dialog. Every path that ends the
     * work closes that dialog again. The tagged user id keys the local chat table and the session;
     * the untagged ids build the conversation id.
     */
    public void openChatC2C(final Context context, GroupMemberBean bean) {
        AppHelperBase.showLoadingDialog(context, "打开私聊中...");
        try {
            final String userId = bean.getUser_id();
            final String userAvatar = bean.getAvatar();
            final String userName = bean.getName();
            final String peerId;
            // replaceAll reads projectTag as a regular expression and removes every match.
            if (userId.contains(MLOC.projectTag)) {
                peerId = userId.replaceAll(MLOC.projectTag, "");
            } else {
                peerId = userId;
            }
            String myUserId;
            if (MLOC.userId.contains(MLOC.projectTag)) {
                myUserId = MLOC.userId.replaceAll(MLOC.projectTag, "");
            } else {
                myUserId = MLOC.userId;
            }
            // Order the two ids so both sides derive the same group id
            String flag = NumAddSubMulDiv.subStr(myUserId, peerId);
            // A flag that is not a whole number makes valueOf throw; the outer catch then logs it
            // and closes the loading dialog.
            int num = Integer.valueOf(flag).intValue();
            String group_id;
            // A positive result puts the peer's id first and anything else puts the own id first:
            // with flag "1", peer "7" and own "12" the id is projectTag + "712".
            if (num > 0) {
                group_id = MLOC.projectTag + peerId + myUserId;
            } else {
                group_id = MLOC.projectTag + myUserId + peerId;
            }
            final String finalGroup_id = group_id;
            // The existence check uses the tagged id, the same one used for the message table name
            // below and in createMsgTable.
            boolean c2cExists = CoreDB.isExistenceC2C(userId);
            if (c2cExists) {
                // The shared static table name is switched to this peer's table before the chat
                // screen opens.
                CoreDB.MSG_TABLE = "allMsgTable_" + userId;
                Intent intent = new Intent(context, C2CActivity.class);
                intent.putExtra("session_id", userId);
                intent.putExtra("group_info", "");
                intent.putExtra("group_id", userId);
                intent.putExtra("conversation_id", finalGroup_id);
                context.startActivity(intent);
                AppHelperBase.closeLoadingDialog(context);
            } else {
                // No chat yet: the server is asked to create a two-member group, with the
                // signed-in user first, the peer second and the peer's avatar as the group avatar.
                JSONArray users = new JSONArray();
                JSONObject p1Json = new JSONObject();
                p1Json.put("user_id", MLOC.userId);
                p1Json.put("name", MLOC.userName);
                p1Json.put("avatar", MLOC.userAvatar);
                users.put(p1Json);
                JSONObject p2Json = new JSONObject();
                p2Json.put("user_id", userId);
                p2Json.put("name", userName);
                p2Json.put("avatar", userAvatar);
                users.put(p2Json);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("group_id", group_id);
                jsonObject.put("avatar", userAvatar);
                jsonObject.put("users", users);
                RetrofitHelper.Retrofit_CreateGroup(jsonObject, new RetrofitHelper.RetrofitResultInterface() {
                    @Override
                    public void Result(boolean success, int code, String data, String msg, String json) {
                        try {
                            if (success && code == 200) {
                                HistoryBean historyBean = new HistoryBean();
                                historyBean.setType("group");
                                // History times are kept in seconds.
                                historyBean.setLastTimeLong(System.currentTimeMillis() / 1000);
                                historyBean.setLastMsg("");
                                historyBean.setSessionID(userId);
                                historyBean.setConversation_id(finalGroup_id);
                                historyBean.setGroupId(userId);
                                historyBean.setGroupName(userName);
                                historyBean.setGroup_avatar(userAvatar);
                                historyBean.setNewMsgCount(1);
                                // The entry is added, updated and its avatar written, so the chat
                                // list shows the peer's name and face with a new-message count of
                                // one.
                                MLOC.addHistory(historyBean, true);
                                MLOC.updateHistory(historyBean);
                                CoreDB.updateHistoryAvatar(historyBean);
                                //建立好友的聊天记录表
                                CoreDB.createMsgTable(userId);
                                Intent intent = new Intent(context, C2CActivity.class);
                                intent.putExtra("session_id", userId);
                                intent.putExtra("group_info", "");
                                intent.putExtra("group_id", userId);
                                intent.putExtra("conversation_id", finalGroup_id);
                                context.startActivity(intent);
                            } else {
                                // A failed or non-200 reply shows the server's message and opens
                                // nothing.
                                AppHelperBase.showToast(context, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after success, failure or a caught exception, so the dialog is
                        // closed whatever the reply was.
                        AppHelperBase.closeLoadingDialog(context);
                    }

                    @Override
                    public void Progress(long progress) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures before the request is sent land here, such as building the JSON or
            // parsing the flag. Once the request is sent, the callback closes the dialog instead.
            AppHelperBase.closeLoadingDialog(context);
        }
    }

}

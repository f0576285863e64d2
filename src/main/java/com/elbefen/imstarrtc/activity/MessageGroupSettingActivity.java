/*
 * Drives the settings screen of a chat conversation. It reads the group id, session id, group info
 * JSON and creator id from the launching intent, then fills a five-column member grid through
 * MsgGroupSettingHeaderAdapter. When the group info is empty it shows a one-to-one view with the
 * current user and the session peer, and hides the group controls. Otherwise it asks the adapter
 * to query the members and lets only the creator rename the group. Renaming and leaving write to
 * the shared C2CActivity.historyBeanC2C and send app broadcasts, while AEvent listeners feed
 * member lists and refresh messages back into dispatchEvent.
 */
package com.elbefen.imstarrtc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.MsgGroupSettingHeaderAdapter;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.BaseDialogListener;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.helper.IntentDispose;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.imstarrtc.helper.SystemBarTintManager;
import com.elbefen.imstarrtc.utils.AEvent;
import com.starrtc.starrtcsdk.api.XHClient;
import com.starrtc.starrtcsdk.api.XHGroupManager;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the member list, groupInfoJO and isGroup between init, the two dialogs, the result
 * handler and dispatchEvent, so changes made in one path are seen by the others.
 */
public class MessageGroupSettingActivity extends BaseActivity {

    private TextView group_name_tv;
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy only while it
     * still points at this instance.
     */
    public static Activity mContext;
    Context                                context        = null;
    private String                         mGroupId;
    private XHGroupManager                 groupManager;
    private String                         mGroupCreaterId;
    private String                         session_id;
    /**
     * Starts as an empty object, so the rename and leave broadcasts still have JSON to send when
     * group_info could not be parsed.
     */
    private JSONObject                     groupInfoJO    = new JSONObject();
    /**
     * Grid rows; init and the member-list event always end the list with a placeholder whose user
     * id is "btnAdd", which the leave flow filters out.
     */
    private List<GroupMemberBean>          mMembersDatas;
    private RecyclerView                   vRecyclerView;
    private MsgGroupSettingHeaderAdapter myAdapter;
    private String                         groupInfo;
    private LinearLayout                   bottom_view;
    private ImageView                      group_name_arrow_iv;
    private LinearLayout                   group_name_ll;
    /**
     * Set in init from whether group_info is empty; rename uses it to decide whether the group
     * info is written into history.
     */
    boolean isGroup = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both context fields are assigned before super.onCreate, so they already point at this
        // screen while the base class runs its own setup.
        context = this;
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_group_setting);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.white, true);
        // Views must be looked up first, because addListener attaches handlers to them and init
        // changes their visibility and text.
        getViewId();
        addListener();
        init();
    }

    private void getViewId() {
        vRecyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        bottom_view = (LinearLayout) findViewById(R.id.bottom_view);
        group_name_ll = (LinearLayout) findViewById(R.id.group_name_ll);
        group_name_tv = (TextView) findViewById(R.id.group_name_tv);
        group_name_arrow_iv = (ImageView) findViewById(R.id.group_name_arrow_iv);
    }
    /**
     * Reads the intent, wires the adapter and then picks the one-to-one or the group layout,
     * depending on whether group_info is empty.
     */
    private void init() {
        bottom_view.setVisibility(View.GONE);
        findViewById(R.id.title_left_btn).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title_text)).setText("聊天消息");
        groupManager = XHClient.getInstance().getGroupManager();
        mMembersDatas = new ArrayList();
        // For a one-to-one chat group_info is empty, which new JSONObject rejects, so groupInfoJO
        // keeps its empty initial object and the creator extra is not read; that branch never uses
        // the creator.
        try {
            mGroupId = getIntent().getStringExtra("group_id");
            session_id = getIntent().getStringExtra("session_id");
            groupInfo = getIntent().getStringExtra("group_info");
            groupInfoJO = new JSONObject(groupInfo);
            mGroupCreaterId = getIntent().getStringExtra("creator");
        } catch (Exception e) {
            e.printStackTrace();
        }
        myAdapter = new MsgGroupSettingHeaderAdapter(MessageGroupSettingActivity.this);
        // The adapter gets the creator, the group id and the raw group info before it is attached,
        // so its own queries and avatar building can use them.
        myAdapter.setId(mGroupCreaterId, mGroupId, groupInfo);
        myAdapter.setgroupManager(groupManager);
        mMembersDatas = new ArrayList();
        vRecyclerView.setAdapter(myAdapter);
        // A vertical staggered grid with five spans, so a group of seven entries (six members plus
        // the add placeholder) fills one row of five and a second row of two.
        vRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));

        // An empty group_info string marks a one-to-one chat; any other value is treated as a
        // group.
        if (groupInfo.isEmpty()) {
            try {
                isGroup = false;
                bottom_view.setVisibility(View.GONE);
                // One-to-one grid: the current user first, then the peer from session_id, then the
                // add placeholder, giving exactly three entries.
                GroupMemberBean memberBean = new GroupMemberBean();
                memberBean.setUser_id(MLOC.userId);
                memberBean.setName(MLOC.userName);
                memberBean.setAvatar(MLOC.userAvatar);
                mMembersDatas.add(memberBean);

                GroupMemberBean userBean = new GroupMemberBean();
                userBean.setUser_id(session_id);
                // The peer is labelled with the history bean's group name, falling back to the raw
                // session_id when that name is empty.
                if (!C2CActivity.historyBeanC2C.getGroupName().isEmpty()) {
                    userBean.setName(C2CActivity.historyBeanC2C.getGroupName());
                } else {
                    userBean.setName(session_id);
                }
                userBean.setAvatar(C2CActivity.historyBeanC2C.getGroup_avatar());
                mMembersDatas.add(userBean);

                GroupMemberBean addBean = new GroupMemberBean();
                addBean.setUser_id("btnAdd");
                mMembersDatas.add(addBean);

                myAdapter.setmMembersDatas(mMembersDatas);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isGroup = true;
            bottom_view.setVisibility(View.VISIBLE);
            group_name_tv.setText(C2CActivity.historyBeanC2C.getGroupName());
            // Only the creator gets the arrow and an enabled name row; a disabled row doesn't
            // respond to taps, so other members can't open the rename dialog.
            if (mGroupCreaterId.equals(MLOC.userId)) {
                group_name_arrow_iv.setVisibility(View.VISIBLE);
                group_name_ll.setEnabled(true);
            } else {
                group_name_ll.setEnabled(false);
                group_name_arrow_iv.setVisibility(View.GONE);
            }
            // The loading dialog opens before the adapter's member query, so the grid for a group
            // is filled later rather than here.
            AppHelperBase.showLoadingDialog(MessageGroupSettingActivity.this, "正在加载中...");
            myAdapter.queryGroupMemberList();
        }
    }
    /**
     * Back closes the screen; the bottom button leaves the group after confirmation; the name row
     * opens the rename dialog.
     */
    private void addListener() {
        findViewById(R.id.title_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives every dialog button; it always dismisses first, and only
                // the confirm id starts the leave flow.
                final BaseDialog baseDialog = new BaseDialog(context, "base", 200, new BaseDialogListener() {
                    public void OnClick(Dialog dialog, View view, String content) {
                        dialog.dismiss();
                        switch (view.getId()) {
                            case R.id.dialogsure:
                                // The loading dialog stays up until the avatar callback below
                                // closes it.
                                AppHelperBase.showLoadingDialog(context, "");
                                try {
                                    //-----------去除本人和添加按钮
                                    JSONArray mGrouJAs = new JSONArray();
                                    // Builds the members who remain after this user leaves:
                                    // everyone except the "btnAdd" placeholder and MLOC.userId.
                                    for (int i = 0; i < myAdapter.mMembersDatas.size(); i++) {
                                        if (!myAdapter.mMembersDatas.get(i).getUser_id().equals("btnAdd")) {
                                            if (!myAdapter.mMembersDatas.get(i).getUser_id().equals(MLOC.userId)) {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("user_id", myAdapter.mMembersDatas.get(i).getUser_id());
                                                jsonObject.put("name", myAdapter.mMembersDatas.get(i).getName());
                                                jsonObject.put("avatar", myAdapter.mMembersDatas.get(i).getAvatar());
                                                mGrouJAs.put(jsonObject);
                                            }
                                        }
                                    }
                                    // Only a successful result updates the stored avatar and
                                    // leaves the group. The loading dialog is closed on both
                                    // outcomes, so after a failure the user stays here with the
                                    // dialog gone.
                                    myAdapter.getGroupAvatar(mGrouJAs, new MsgGroupSettingHeaderAdapter.GetGroupAvatarInterface() {
                                        @Override
                                        public void result(boolean isSuc, String msg, String avatar) {
                                            if (isSuc) {
                                                try {
                                                    // The history bean is pointed at this group's id
                                                    // before its new avatar is written with
                                                    // CoreDB.updateHistoryAvatar.
                                                    C2CActivity.historyBeanC2C.setSessionID(mGroupId);
                                                    C2CActivity.historyBeanC2C.setGroup_avatar(avatar);
                                                    CoreDB.updateHistoryAvatar(C2CActivity.historyBeanC2C);
                                                    // Leaving (IM, server, exit message, closing both screens) is deleteGroupSelf's work.
                                                    deleteGroupSelf(MLOC.userId);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            AppHelperBase.closeLoadingDialog(context);
                                        }
                                    });
                                    // Breaks out of the switch once the avatar request has
                                    // started; the later break is only reached after a caught
                                    // exception.
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                });
                baseDialog.setContentText("确定删除并退出该群聊?");
                baseDialog.setTitleText("操作信息");
                baseDialog.show();

            }
        });
        // Enabled only for the creator (see init), so only the creator can reach the rename
        // dialog.
        group_name_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

    }
    /**
     * Rename dialog, built on the add-user layout and prefilled with the current name; confirming
     * updates the title and history, then broadcasts the change.
     */
    private void showAddDialog() {
        final Dialog dialog = new Dialog(context, R.style.dialog_popup);
        dialog.setContentView(R.layout.dialog_group_add_user);
        final EditText editText = ((EditText) dialog.findViewById(R.id.add_user_id));
        final TextView tv_yes = (TextView) dialog.findViewById(R.id.yes_btn);
        editText.setText(group_name_tv.getText().toString());
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // consume the Enter key so the name stays on one line
                return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        tv_yes.setText("确定");
        Window window = dialog.getWindow();
        // Full width and content height, centred; a tap outside cancels without saving anything.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) dialog.findViewById(R.id.add_user_id);
                String newGroupName = editText.getText().toString();
                // An empty name shows a message and returns, leaving the dialog open for another
                // try.
                if (TextUtils.isEmpty(newGroupName)) {
                    MLOC.showMsg(context, "群聊名不能为空");
                    return;
                } else {
                    try {
                        // A failed put is only logged; the label, broadcasts and history still use
                        // the new name.
                        groupInfoJO.put("group_name", newGroupName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    group_name_tv.setText(newGroupName);
                    try {
                        //-----------设置并推送新的群信息
                        Bundle bundle = new Bundle();
                        bundle.putString("group_id", mGroupId);
                        bundle.putString("groupInfoJO", groupInfoJO.toString());
                        bundle.putBoolean("isGroup", true);
                        bundle.putString("real_session_id", "");
                        // Sends the updated group info as an updateValue broadcast, with isGroup
                        // true and an empty real_session_id.
                        IntentDispose.sendBroadcast(context, context.getPackageName() + ".updateValue", bundle);

                        //-----------发送群名变更消息
                        JSONObject jsonMD = new JSONObject();
                        // The notice text combines the user's name with the new group name, and it
                        // also becomes the history's last message.
                        jsonMD.put("text", MLOC.userName + " 修改群名为 " + newGroupName);

                        // The history timestamp is in seconds, not milliseconds.
                        C2CActivity.historyBeanC2C.setLastTimeLong(System.currentTimeMillis() / 1000);
                        C2CActivity.historyBeanC2C.setLastMsg(jsonMD.toString());
                        C2CActivity.historyBeanC2C.setSessionID(mGroupId);
                        C2CActivity.historyBeanC2C.setGroupId(mGroupId);
                        C2CActivity.historyBeanC2C.setGroupName(newGroupName);
                        C2CActivity.historyBeanC2C.setType("group");
                        // Only a real group writes the new group info and calls updateHistory;
                        // addHistory below runs in both modes.
                        if (isGroup) {
                            C2CActivity.historyBeanC2C.setGroupInfo(groupInfoJO.toString());
                            MLOC.updateHistory(C2CActivity.historyBeanC2C);
                        }
                        // The unread count is set to 1 just before addHistory, so the saved entry
                        // carries one new message.
                        C2CActivity.historyBeanC2C.setNewMsgCount(1);
                        MLOC.addHistory(C2CActivity.historyBeanC2C, true);

                        // Delivers the name-change notice as a sendMsg broadcast with type
                        // group_nameChange and empty msgContent.
                        Bundle sendMsgBundle = new Bundle();
                        sendMsgBundle.putString("data", jsonMD.toString());
                        sendMsgBundle.putString("msgType", "group_nameChange");
                        sendMsgBundle.putString("msgContent", "");
                        IntentDispose.sendBroadcast(context, context.getPackageName() + ".sendMsg", sendMsgBundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached even after a JSON failure, so the dialog always closes once a
                    // non-empty name is confirmed.
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled; any other result is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String dataJA = data.getStringExtra("data_JA");
            try {
                JSONArray jsonArray = new JSONArray(dataJA);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each picked user id gets MLOC.projectTag prefixed in place, so an entry with
                    // user_id "42" becomes projectTag + "42" before the adapter adds it to the
                    // group.
                    jsonArray.optJSONObject(i).put("user_id", MLOC.projectTag + jsonArray.optJSONObject(i).optString("user_id"));
                }
                // A JSON parse failure above is logged and skips this call, so no one is added.
                myAdapter.addUserToGroup(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Listeners exist only while the screen is in the foreground; events fired while it is
        // paused never reach dispatchEvent.
        AEvent.addListener("AEVENT_REFRESH_SETTING_VIEW", this);
        AEvent.addListener("AEVENT_GROUP_GOT_MEMBER_LIST", this);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Removes the same two ids added in onResume, so no listener stays registered past
        // onPause.
        AEvent.removeListener("AEVENT_REFRESH_SETTING_VIEW", this);
        AEvent.removeListener("AEVENT_GROUP_GOT_MEMBER_LIST", this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is dropped with this screen.
        if (mContext == this) mContext = null;
    }
    @Override
    public void dispatchEvent(String aEventID, boolean success, Object eventObj) {
        // The base class sees every event first; this switch then handles the two ids registered
        // in onResume.
        super.dispatchEvent(aEventID, success, eventObj);
        switch (aEventID) {
            case "AEVENT_GROUP_GOT_MEMBER_LIST": {
                try {
                    // "userIdList" is comma-separated; an empty one still gives one member with an
                    // empty id. These beans carry only the user id, with no name or avatar.
                    String[] usersList = ((JSONObject) eventObj).getString("userIdList").split(",");
                    ((JSONObject) eventObj).getInt("isIgnore");
                    // The list is rebuilt from scratch: "a,b" gives two members plus the add
                    // placeholder, three entries in all.
                    mMembersDatas.clear();
                    for (int i = 0; i < usersList.length; i++) {
                        GroupMemberBean memberBean = new GroupMemberBean();
                        memberBean.setUser_id(usersList[i]);
                        mMembersDatas.add(memberBean);
                    }

                    GroupMemberBean addBean = new GroupMemberBean();
                    addBean.setUser_id("btnAdd");
                    mMembersDatas.add(addBean);
                    // The same list object is handed back to the adapter after each rebuild.
                    myAdapter.setmMembersDatas(mMembersDatas);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }break;
            case "AEVENT_REFRESH_SETTING_VIEW":
                try {
                    // The event object is an XHIMMessage whose contentData is decoded with DES3
                    // and parsed as JSON.
                    XHIMMessage xhImMessageBean = (XHIMMessage)eventObj;
                    JSONObject data = null;
                    try {
                        DES3 des3Util = new DES3();
                        String result = des3Util.decode(xhImMessageBean.contentData);
                        data = new JSONObject(result);
                    } catch (Exception e) {
                        // If decoding or parsing fails, data stays null and the outer catch
                        // absorbs the error at the type check, so nothing is refreshed.
                        e.printStackTrace();
                    }
                    // One-to-one chats ignore refresh messages; only groups react to them.
                    if (!groupInfo.isEmpty()) {
                        // A name change only updates the label from nick_name; any other message
                        // type re-runs the member query.
                        if (data.optString("type").equals("group_nameChange")) {
                            group_name_tv.setText(data.optString("nick_name"));
                        } else {
                            myAdapter.queryGroupMemberList();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Deletes the whole group through the IM SDK; on success it sends the group info and an exit
     * notice, sets MLOC.deleteGroup and closes the screen, while on failure it only shows a
     * message.
     */
    private void deleteGroup() {
        groupManager.deleteGroup(mGroupId, new IXHResultCallback() {
            @Override
            public void success(Object data) {
                try {
                    //-----------设置并推送新的群信息
                    Bundle bundle = new Bundle();
                    bundle.putString("group_id", mGroupId);
                    bundle.putString("groupInfoJO", groupInfoJO.toString());
                    bundle.putBoolean("isGroup", true);
                    bundle.putString("real_session_id", "");
                    // Uses the same updateValue bundle shape as rename and leave: group id, group
                    // info JSON, isGroup true and an empty real_session_id.
                    IntentDispose.sendBroadcast(context, context.getPackageName() + ".updateValue", bundle);

                    //-----------发送退出消息
                    JSONObject jsonMD = new JSONObject();
                    jsonMD.put("text", MLOC.userName + " 已退出群聊");
                    Bundle sendMsgBundle = new Bundle();
                    sendMsgBundle.putString("data", jsonMD.toString());
                    sendMsgBundle.putString("msgType", "group_exit");
                    sendMsgBundle.putString("msgContent", "");
                    IntentDispose.sendBroadcast(context, context.getPackageName() + ".sendMsg", sendMsgBundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MLOC.showMsg(MessageGroupSettingActivity.this, "群删除成功");
                // Stored as a static flag before finish, so whichever screen reads
                // MLOC.deleteGroup next can see that the group is gone.
                MLOC.deleteGroup = true;
                finish();
            }

            @Override
            public void failed(String errMsg) {
                MLOC.showMsg(MessageGroupSettingActivity.this, "群删除失败");
            }
        });
    }
    /**
     * Leaving takes two steps: the IM SDK first removes the user, and only then the server is told
     * through NetInterfaceLayer.http_delGroupMember. The server reply is parsed in setData, and a
     * server failure after an SDK success leaves the user on this screen.
     */
    public void deleteGroupSelf(final String delUserId) {
        // Opens its own loading dialog; each outcome below closes it, once the server reply is
        // handled or when the SDK fails.
        AppHelperBase.showLoadingDialog(context, "正在退出...");
        List<String> userIdList = new ArrayList<>();
        userIdList.add(delUserId);
        // The single-element list removes just delUserId; the other members are untouched.
        groupManager.deleteGroupMembers(mGroupId, userIdList, new IXHResultCallback() {
            @Override
            public void success(Object data) {
                // AppHelperBase.ThreadMethod passes the string that getData returns to setData,
                // here the raw server response.
                AppHelperBase.ThreadMethod(context, new AppHelperBase.ThreadInterface() {
                    @Override
                    public String getData() {
                        return NetInterfaceLayer.http_delGroupMember(mGroupId, delUserId);
                    }
                    @Override
                    public void setData(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Only code 200 sends the notices and closes both screens; any other
                            // code just shows the server message.
                            if (jsonObject.optInt("code") == 200) {
                                //-----------设置并推送新的群信息
                                Bundle bundle = new Bundle();
                                bundle.putString("group_id", mGroupId);
                                bundle.putString("groupInfoJO", groupInfoJO.toString());
                                bundle.putBoolean("isGroup", true);
                                bundle.putString("real_session_id", "");
                                IntentDispose.sendBroadcast(context, context.getPackageName() + ".updateValue", bundle);

                                //-----------发送退出消息
                                JSONObject jsonMD = new JSONObject();
                                jsonMD.put("text", MLOC.userName + " 已退出群聊");
                                Bundle sendMsgBundle = new Bundle();
                                sendMsgBundle.putString("data", jsonMD.toString());
                                sendMsgBundle.putString("msgType", "group_exit");
                                sendMsgBundle.putString("msgContent", "");
                                IntentDispose.sendBroadcast(context, context.getPackageName() + ".sendMsg", sendMsgBundle);

                                MLOC.showMsg(MessageGroupSettingActivity.this, "退出群聊成功");
                                // After finish, a finishC2CActivity broadcast also asks the chat
                                // screen to close, so the user doesn't come back to a group they
                                // left.
                                finish();
                                IntentDispose.sendBroadcast(context, getPackageName() + ".finishC2CActivity");
                            }
                            // Shown for every parsed reply, success or not, so a successful leave
                            // shows the server message after the success text.
                            AppHelperBase.showToast(context, jsonObject.optString("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when the reply can't be parsed, so the loading dialog never
                        // stays open after the server call.
                        AppHelperBase.closeLoadingDialog(context);
                    }
                });
            }
            @Override
            public void failed(String errMsg) {
                // An SDK failure stops here, so the server is never asked to remove the member.
                MLOC.showMsg(context, "退出群聊失败");
                AppHelperBase.closeLoadingDialog(context);
            }
        });
    }


}

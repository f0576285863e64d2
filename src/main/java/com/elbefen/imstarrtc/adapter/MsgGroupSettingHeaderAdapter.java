/*
 * Backs the member grid of a group chat settings screen and runs the flows that change a group's
 * membership. queryGroupMemberList fetches the group from the server, decodes the DES3 payload and
 * fills the shared static member list. When the current user is the creator, it also appends a
 * "btnAdd" sentinel tile. Adding or removing members calls the starrtc XHGroupManager first, then
 * the HTTP layer, then rebuilds a composite group avatar through getGroupAvatar, updates the
 * stored history and broadcasts the changes. setId and setgroupManager must be called before those
 * flows, because an empty or non-empty groupInfo decides between turning a one-to-one chat into a
 * new group and adding to an existing group.
 */
package com.elbefen.imstarrtc.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.activity.Activity_Choose_Contact1;
import com.elbefen.imstarrtc.activity.C2CActivity;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.AppHelperBase.ThreadInterface;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.BaseDialogChooseListener;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.helper.IntentDispose;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.imstarrtc.photochoose.ImageLoader;
import com.elbefen.imstarrtc.photochoose.view.ImageDialogShow;
import com.elbefen.imstarrtc.retrofit.RetrofitHelper;
import com.elbefen.imstarrtc.ui.CustomRoundAngleImageView;
import com.othershe.combinebitmap.CombineBitmap;
import com.othershe.combinebitmap.layout.WechatLayoutManager;
import com.othershe.combinebitmap.listener.OnProgressListener;
import com.starrtc.starrtcsdk.api.XHClient;
import com.starrtc.starrtcsdk.api.XHGroupManager;
import com.starrtc.starrtcsdk.apiInterface.IXHResultCallback;
import com.starrtc.starrtcsdk.core.im.message.XHIMMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.elbefen.imstarrtc.MLOC.addHistory;
import static com.elbefen.imstarrtc.MLOC.ipAdd;
import static com.elbefen.imstarrtc.MLOC.projectTag;
import static com.elbefen.imstarrtc.MLOC.showMsg;
import static com.elbefen.imstarrtc.MLOC.updateHistory;
import static com.elbefen.imstarrtc.activity.C2CActivity.historyBeanC2C;
import static com.elbefen.imstarrtc.helper.AppHelperBase.ThreadMethod;
import static com.elbefen.imstarrtc.helper.AppHelperBase.closeLoadingDialog;
import static com.elbefen.imstarrtc.helper.AppHelperBase.showLoadingDialog;
import static com.elbefen.imstarrtc.helper.AppHelperBase.showToast;
import static com.elbefen.imstarrtc.helper.BitmapDispose.saveBitmap_JPEG;
import static com.elbefen.imstarrtc.helper.IntentDispose.sendBroadcast;
import static com.elbefen.imstarrtc.helper.NetInterfaceLayer.des3;
import static com.elbefen.imstarrtc.helper.NetInterfaceLayer.http_addGroupMember;
import static com.elbefen.imstarrtc.helper.NetInterfaceLayer.http_createGroup;
import static com.elbefen.imstarrtc.helper.NetInterfaceLayer.http_delGroupMember;
import static com.elbefen.imstarrtc.helper.NetInterfaceLayer.http_getGroupInfo;
import static com.elbefen.imstarrtc.helper.NumAddSubMulDiv.subStr;

/**
 * RecyclerView adapter whose rows are GroupMemberBean entries; the element whose user_id is
 * "btnAdd" is drawn as an add-member button instead of a person.
 */
public class MsgGroupSettingHeaderAdapter extends RecyclerView.Adapter<MsgGroupSettingHeaderAdapter.MyViewHolder>{
    /**
     * Must be an Activity, because click handlers, creteGroupMethod and openChatC2C cast it to
     * Activity to start or finish screens.
     */
    Context context;
    /**
     * Static, so every adapter instance and any caller of getmMembersDatas share one list; the
     * flows here mutate it in place and then call setmMembersDatas with the same object to refresh
     * the grid.
     */
    public static List<GroupMemberBean> mMembersDatas = new ArrayList<>();
    private XHGroupManager groupManager;
    /**
     * Compared with MLOC.userId to decide whether the current user gets the add tile and the
     * remove option in the member dialog.
     */
    String mGroupCreaterId = "";
    private String mGroupId = "";
    /**
     * Raw group info JSON; empty means the screen belongs to a one-to-one chat, so adding a user
     * creates a new group instead of extending this one.
     */
    private String groupInfo = "";
    /**
     * Parsed form of groupInfo; setAdapterUi, creteGroupMethod and sendMsg write into it, and its
     * string form is forwarded in broadcasts and message payloads.
     */
    private JSONObject groupInfoJO = new JSONObject();

    /**
     * Assigns the static field through this, then notifyDataSetChanged redraws every row; internal
     * callers pass the list they already hold, so only the refresh matters to them.
     */
    public void setmMembersDatas(List<GroupMemberBean> mMembersDatas){
        this.mMembersDatas = mMembersDatas;
        notifyDataSetChanged();
    }

    public static List<GroupMemberBean> getmMembersDatas(){
        return mMembersDatas;
    }
    /**
     * Stores the ids and raw info, then parses it; if parsing fails (an empty string is not valid
     * JSON), groupInfoJO keeps its previous object and only a stack trace is printed.
     */
    public void setId(String mGroupCreaterId,String mGroupId,String groupInfo){
        this.mGroupCreaterId = mGroupCreaterId;
        this.mGroupId = mGroupId;
        this.groupInfo = groupInfo;
        try {
            groupInfoJO = new JSONObject(groupInfo);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Required before addUserToGroup, addGroupMemberMethod or delGroupMemberMethod, which all call
     * it without a null check.
     */
    public void setgroupManager(XHGroupManager groupManager){
        this.groupManager = groupManager;
    }


    /**
     * Caches the name label and rounded avatar view of one item_group_member row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView vUserId;
        public CustomRoundAngleImageView vHeadImage;
        public MyViewHolder(View view)
        {
            super(view);
            vUserId = (TextView) view.findViewById(R.id.item_id);
            vHeadImage = (CustomRoundAngleImageView) view.findViewById(R.id.head_img);
        }
    }

    public MsgGroupSettingHeaderAdapter(Context ct)
    {
        context=ct;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's params resolve.
        return new MyViewHolder(LayoutInflater.from(
                context).inflate(R.layout.item_group_member, parent,
                false));
    }

    @Override
    public int getItemCount()
    {
        // A null list is treated as zero rows instead of failing.
        if(mMembersDatas==null){
            return 0;
        }else {
            return mMembersDatas.size();
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position)
    {
        // Name and avatar are read before the sentinel check, so the sentinel row's empty fields
        // are simply ignored.
        GroupMemberBean groupMemberBean = mMembersDatas.get(position);
        String user_id = groupMemberBean.getUser_id();
        String name = groupMemberBean.getName();
        String avatar = groupMemberBean.getAvatar();
        // Sentinel row: the label is hidden and cleared so a recycled holder shows no stale name,
        // and the image becomes the add icon.
        if(user_id.equals("btnAdd")){
            holder.vUserId.setVisibility(View.GONE);
            holder.vUserId.setText("");
            holder.vHeadImage.setImageResource(R.drawable.add_member);
            holder.vHeadImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0)
                {
                    // Writes the current user's identity into shared preferences so the contact
                    // chooser can read it, and sets isSelectChoose to put the chooser into
                    // selection mode.
                    MLOC.saveSharedData(context,"userId",MLOC.userId);
                    MLOC.saveSharedData(context,"user_name",MLOC.userName);
                    MLOC.saveSharedData(context,"userAvatar",MLOC.userAvatar);
                    MLOC.saveSharedData(context,"userId1",MLOC.userId);
                    // The token is read and written back unchanged, keeping the same key set as
                    // the other fields.
                    String userToken = MLOC.loadSharedData(context, "userToken", "");
                    MLOC.saveSharedData(context,"userToken",userToken);
                    MLOC.saveSharedData(context,"isSelectChoose","true");
                    // Request code 1 lets the hosting Activity recognise the chosen contacts in
                    // its result callback.
                    IntentDispose.startActivityForResult((Activity) context, Activity_Choose_Contact1.class,1);
                }
            });
        }else {
            holder.vUserId.setVisibility(View.VISIBLE);
            // Label falls back to the user id when the member has no display name.
            if (!name.isEmpty()){
                holder.vUserId.setText(name);
            }else {
                holder.vUserId.setText(user_id);
            }
            // The default head is set first so a recycled holder does not keep showing the
            // previous member's picture while ImageLoader fetches the new one.
            AppHelperBase.setRadiusImageByDrawable(context,holder.vHeadImage,R.drawable.rtc_defaulthead,12);
            if(avatar.isEmpty()){
                AppHelperBase.setRadiusImageByDrawable(context,holder.vHeadImage,R.drawable.rtc_defaulthead,12);
            }else {
                // ImageLoader is given AppFileSystem.savePath as the directory it uses for cached
                // images.
                ImageLoader.setImageView(avatar,holder.vHeadImage,AppFileSystem.savePath);
            }

            holder.vHeadImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Inside a real group the tap opens the member action dialog; on a one-to-one
                    // settings screen it only previews the avatar.
                    if (!groupInfo.isEmpty()){
                        showManagerDialog(position,groupMemberBean);
                    }else {
                        ImageDialogShow.startShow((Activity) context,avatar,R.drawable.rtc_defaulthead);
                    }
                }
            });
        }
    }

    /**
     * Builds a centred dialog with an id field; confirming wraps the id in a one-element array
     * with name set to the id and an empty avatar, then hands it to addUserToGroup.
     */
    private void showAddDialog() {
        final Dialog dialog = new Dialog(context, R.style.dialog_popup);
        dialog.setContentView(R.layout.dialog_group_add_user);
        final Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String userId = ((EditText)(dialog.findViewById(R.id.add_user_id))).getText().toString();
                // An empty id shows a message and leaves the dialog open so the user can correct
                // it.
                if(TextUtils.isEmpty(userId)){
                    MLOC.showMsg(context,"用户ID不能为空");
                    return;
                }

                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id",userId);
                    jsonObject.put("name",userId);
                    jsonObject.put("avatar","");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
                addUserToGroup(jsonArray);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Chooses what a tap on a member does: the current user's own tile only previews the avatar,
     * the creator gets view/chat/remove/cancel, and other members get view/chat/cancel.
     */
    private void showManagerDialog(final int position, final GroupMemberBean groupMemberBean) {
        String user_id = groupMemberBean.getUser_id();
        String userAvatar = groupMemberBean.getAvatar();
        String name = groupMemberBean.getName();
        if (user_id.equals(MLOC.userId)){
            ImageDialogShow.startShow((Activity) context,userAvatar,R.drawable.rtc_defaulthead);
        }else {
            try {
                if (mGroupCreaterId.equals(MLOC.userId)){
                    String[] item = {"查看头像","打开私聊","移出群聊","取消"};

                    BaseDialog dialog1 = new BaseDialog(context, "list_choose", 200, null);
                    dialog1.setCancelable(true);
                    dialog1.setCanceledOnTouchOutside(true);
                    dialog1.setTitleText("操作提示");
                    dialog1.setChooseItem(item, 16, new BaseDialogChooseListener() {
                        @Override
                        public void OnItemClick(Dialog dialog, View view, int position1) {
                            dialog.dismiss();
                            // position1 is the index into the item array, so 0 previews, 1 opens
                            // private chat, 2 removes (creator only) and the last entry, cancel,
                            // just dismisses.
                            if (position1 == 0){
                                ImageDialogShow.startShow((Activity) context,userAvatar,R.drawable.rtc_defaulthead);
                            }else if (position1 == 1){openChatC2C(groupMemberBean);}
                            else if (position1 == 2){

                                // For the creator the list built by queryGroupMemberList ends with
                                // the btnAdd sentinel, so size 4 means three real members; e.g. A,
                                // B, C plus sentinel is refused, while four members plus sentinel
                                // (size 5) may drop to three.
                                if (mMembersDatas.size()<=4){
                                    showToast(context,"群聊最少三人");
                                }else {
                                    delGroupMemberMethod(position,groupMemberBean);

                                }
                            }
                        }
                    });
                    dialog1.show();
                }else {
                    String[] item = {"查看头像","打开私聊","取消"};

                    BaseDialog dialog1 = new BaseDialog(context, "list_choose", 200, null);
                    dialog1.setCancelable(true);
                    dialog1.setCanceledOnTouchOutside(true);
                    dialog1.setTitleText("操作提示");
                    dialog1.setChooseItem(item, 16, new BaseDialogChooseListener() {
                        @Override
                        public void OnItemClick(Dialog dialog, View view, int position1) {
                            dialog.dismiss();
                            if (position1 == 0){
                                ImageDialogShow.startShow((Activity) context,userAvatar,R.drawable.rtc_defaulthead);
                            }else if (position1 == 1){openChatC2C(groupMemberBean);}
                        }
                    });
                    dialog1.show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }


        }

    }



    /**
     * getData supplies the raw group-info HTTP response for mGroupId and setData parses it; on
     * code 200 the des3-encoded data field is decoded into an array whose first object carries the
     * "users" list.
     */
    public void queryGroupMemberList(){
        ThreadMethod(context, new ThreadInterface() {
            @Override
            public String getData() {
                return http_getGroupInfo(mGroupId);
            }

            @Override
            public void setData(String result1) {
                try {
                    JSONObject jsonObject = new JSONObject(result1);
                    if (jsonObject.optInt("code") == 200) {
                        String des3Str = jsonObject.optString("data");

                        String s = des3.decode(des3Str);

                        JSONArray array = new JSONArray(s);
                        JSONArray users = array.optJSONObject(0).optJSONArray("users");

                        // Cleared in place so the static list object stays the same and
                        // setmMembersDatas only needs to notify.
                        mMembersDatas.clear();

                        for (int i = 0; i < users.length(); i++) {
                            JSONObject memberInfo = users.optJSONObject(i);
                            GroupMemberBean bean = new GroupMemberBean();
                            bean.setUser_id(memberInfo.optString("user_id"));
                            bean.setAvatar(memberInfo.optString("avatar"));
                            bean.setName(memberInfo.optString("name"));
                            mMembersDatas.add(bean);
                        }
                        // The sentinel is appended after all real members; addGroupMemberMethod
                        // relies on it being last when it inserts new members.
                        if (mGroupCreaterId.equals(MLOC.userId)) {
                            GroupMemberBean bean = new GroupMemberBean();
                            bean.setUser_id("btnAdd");
                            mMembersDatas.add(bean);
                        }
                        setmMembersDatas(mMembersDatas);
                        // Passes the server array, which has no sentinel, so group info and
                        // history hold only real members.
                        setAdapterUi(users);
                    }else {
                        showToast(context,jsonObject.optString("message"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Runs after both success and error paths inside setData to dismiss the loading
                // dialog.
                closeLoadingDialog(context);
            }
        });
    }

    /**
     * Shows a loading dialog, then either adds users to the existing group or, for a one-to-one
     * chat, creates a new group containing the current members plus the chosen users.
     */
    public void addUserToGroup(final JSONArray addUserJA) {
        showLoadingDialog(context,"正在加载中...");
        // Non-empty groupInfo means an existing group, so members are added without a duplicate
        // check here.
        if (!groupInfo.isEmpty()){
            addGroupMemberMethod(addUserJA);
        }else {
            // Aborts the whole request if any chosen user is already a member; the sentinel is
            // skipped because it is not a person.
            for (int i = 0; i < mMembersDatas.size(); i++) {
                if (mMembersDatas.get(i).getUser_id().equals("btnAdd")){
                    continue;
                }
                for (int j = 0; j < addUserJA.length(); j++) {
                    if (addUserJA.optJSONObject(j).optString("user_id").equals(mMembersDatas.get(i).getUser_id())) {
                        showToast(context, "该用户已存在");
                        closeLoadingDialog(context);
                        return;
                    }
                }
            }
            //先创建群
            groupManager.createGroup(addUserJA.optJSONObject(0).optString("name"), new IXHResultCallback() {
                @Override
                public void success(final Object data) {
                    try {
                        String newGroupId = (String) data;
                        final JSONArray userJA = new JSONArray();

                        // Builds the full member list: current real members first, then the added
                        // users appended in their given order.
                        for (int j = 0; j < mMembersDatas.size(); j++) {
                            if (!mMembersDatas.get(j).getUser_id().equals("btnAdd")) {
                                JSONObject user = new JSONObject();

                                String userId = mMembersDatas.get(j).getUser_id();
                                String userAvatar = mMembersDatas.get(j).getAvatar();
                                String userName = mMembersDatas.get(j).getName();
                                user.put("user_id", userId);
                                user.put("name", userName);
                                user.put("avatar", userAvatar);
                                userJA.put(user);
                            }
                        }
                        for (int i = 0; i < addUserJA.length(); i++) {
                            userJA.put(addUserJA.optJSONObject(i));
                        }
                        ArrayList<String> list = new ArrayList<>();
                        String groupName = "";
                        // Collects ids for starrtc and joins display names with "、", using the id
                        // when a name is empty; e.g. Ann, an unnamed u2 and Cal give "Ann、u2、Cal、"
                        // before the trailing separator is cut.
                        for (int i = 0; i < userJA.length(); i++) {
                            list.add(userJA.optJSONObject(i).optString("user_id"));
                            if (!userJA.optJSONObject(i).optString("name").isEmpty()){
                                groupName = groupName + userJA.optJSONObject(i).optString("name") + "、";
                            }else {
                                groupName = groupName + userJA.optJSONObject(i).optString("user_id") + "、";
                            }
                        }
                        // Drops the final "、" that the loop always appends after the last name.
                        groupName = groupName.substring(0, groupName.length() - 1);
                        final String finalGroupName = groupName;
                        // Members are registered with starrtc before the server record is created,
                        // so creteGroupMethod only runs once both starrtc steps succeeded.
                        groupManager.addGroupMembers(newGroupId, list, new IXHResultCallback() {
                            @Override
                            public void success(Object data) {
                                creteGroupMethod(newGroupId,"",finalGroupName,userJA);
                            }
                            @Override
                            public void failed(String errMsg) {
                                showMsg(context,"成员添加失败");
                                closeLoadingDialog(context);
                            }
                        });
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void failed(String errMsg) {
                    showMsg(context,errMsg);
                    closeLoadingDialog(context);
                }
            });
        }
    }

    /**
     * Registers the new group on the HTTP server, builds and uploads its composite avatar, then
     * repoints the shared chat history bean at the group, replaces the current chat screen with
     * one for the new group and broadcasts an invitation message.
     */
    public void creteGroupMethod(final String newGroupId,final String groupAvatar1,final String groupName,final JSONArray userJA){
        ThreadMethod(context, new ThreadInterface() {
            @Override
            public String getData() {
                // The server call always sends an empty avatar; the real avatar is uploaded
                // afterwards by getGroupAvatar.
                return http_createGroup(newGroupId,"",userJA);
            }

            @Override
            public void setData(String result1) {
                try {
                    JSONObject jsonObject = new JSONObject(result1);
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        getGroupAvatar(userJA, new GetGroupAvatarInterface() {
                            @Override
                            public void result(boolean isSuccess, String message, String avatar) {
                                if (isSuccess){
                                    try {

                                        // Fills the shared group info with the new id, name,
                                        // member count and member array before it is serialised
                                        // into history, intent and broadcasts.
                                        groupInfoJO.put("number",userJA.length());
                                        groupInfoJO.put("group_id",newGroupId);
                                        groupInfoJO.put("group_name",groupName);
                                        groupInfoJO.put("now_group_members",userJA);
                                        // historyBeanC2C is the static bean from C2CActivity; it
                                        // is overwritten field by field so the stored history row
                                        // now describes the new group, with one unread message.
                                        historyBeanC2C.setType("group");
                                        historyBeanC2C.setLastTimeLong(System.currentTimeMillis() / 1000);
                                        historyBeanC2C.setLastMsg("");
                                        historyBeanC2C.setSessionID(newGroupId);
                                        historyBeanC2C.setConversation_id(newGroupId);
                                        historyBeanC2C.setGroupName(groupName);
                                        historyBeanC2C.setGroup_avatar(avatar);
                                        historyBeanC2C.setGroupInfo(groupInfoJO.toString());
                                        historyBeanC2C.setGroupId(newGroupId);
                                        historyBeanC2C.setNewMsgCount(1);
                                        addHistory(historyBeanC2C,true);
                                        CoreDB.updateHistoryAvatar(historyBeanC2C);
                                        ((Activity)context).finish();
                                        sendBroadcast(context,context.getPackageName() + ".finishC2CActivity");
                                        // The group's message table is created before C2CActivity
                                        // opens with this id.
                                        CoreDB.createMsgTable(newGroupId);
                                        Intent intent = new Intent(context, C2CActivity.class);
                                        intent.putExtra("session_id", newGroupId);
                                        intent.putExtra("group_id", newGroupId);
                                        intent.putExtra("conversation_id", newGroupId);
                                        intent.putExtra("group_info", groupInfoJO.toString());
                                        context.startActivity(intent);

                                        // Tells listeners to switch to the new group's id and
                                        // info; real_session_id is blank because the group id is
                                        // the session.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("group_id", newGroupId);
                                        bundle.putString("groupInfoJO", groupInfoJO.toString());
                                        bundle.putBoolean("isGroup",true);
                                        bundle.putString("real_session_id","");
                                        sendBroadcast(context,context.getPackageName() + ".updateValue",bundle);

                                        //为添加成员的修改提示(发送消息)
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("inviter_id",MLOC.userId);
                                        jsonObject.put("inviter_name",MLOC.userName);
                                        String uids = "";
                                        for (int j = 0; j < userJA.length(); j++) {
                                            uids = uids + userJA.optJSONObject(j).optString("user_id")+"、";
                                        }
                                        String groupNames = "";
                                        for (int j = 0; j < userJA.length(); j++) {
                                            groupNames = groupNames + userJA.optJSONObject(j).optString("name")+"、";
                                        }
                                        if (!groupNames.isEmpty()){
                                            groupNames = groupNames.substring(0, groupNames.length() - 1);
                                        }
                                        jsonObject.put("ids",uids);
                                        jsonObject.put("names",groupNames);


                                        Bundle bundle1 = new Bundle();
                                        bundle1.putString("data",jsonObject.toString());
                                        bundle1.putString("msgType","group_invitation");
                                        bundle1.putString("msgContent","");
                                        // Hands the payload to a broadcast receiver under the
                                        // ".sendMsg" action with type group_invitation, instead of
                                        // calling sendMsg directly.
                                        sendBroadcast(context,context.getPackageName() + ".sendMsg",bundle1);

                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                                // Runs whether or not the avatar upload succeeded; the non-200
                                // server branch closes the dialog on its own.
                                closeLoadingDialog(context);
                            }
                        });
                    }else {
                        showToast(context,jsonObject.optString("message"));
                        closeLoadingDialog(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds users to the existing group: starrtc first, then the HTTP server, then the local list,
     * group info, composite avatar and an invitation broadcast.
     */
    public void addGroupMemberMethod(final JSONArray addUserJA) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < addUserJA.length(); i++) {
            JSONObject addUser = addUserJA.optJSONObject(i);
            list.add(addUser.optString("user_id"));
        }
        groupManager.addGroupMembers(mGroupId, list, new IXHResultCallback() {
            @Override
            public void success(Object data) {
                ThreadMethod(context, new ThreadInterface() {
                    @Override
                    public String getData() {
                        // Runs only after starrtc accepted the new members, so the server is not
                        // updated if starrtc fails.
                        return http_addGroupMember(mGroupId,addUserJA);
                    }

                    @Override
                    public void setData(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.optInt("code") == 200) {
                                for (int i = 0; i < addUserJA.length(); i++) {
                                    GroupMemberBean mBean = new GroupMemberBean();
                                    mBean.setUser_id(addUserJA.optJSONObject(i).optString("user_id"));
                                    mBean.setName(addUserJA.optJSONObject(i).optString("name"));
                                    mBean.setAvatar(addUserJA.optJSONObject(i).optString("avatar"));
                                    // Inserting at size-1 keeps the btnAdd sentinel last; e.g. [A,
                                    // B, btnAdd] gains C at index 2 to give [A, B, C, btnAdd],
                                    // then D at index 3. The list must not be empty here.
                                    mMembersDatas.add(mMembersDatas.size()-1, mBean);
                                }
                                setmMembersDatas(mMembersDatas);
                                // Rebuilds the member array without the sentinel; a JSONObject is
                                // made for every row but only real members are added.
                                JSONArray memberJA = new JSONArray();
                                for (int i = 0; i < mMembersDatas.size(); i++) {
                                    GroupMemberBean bean = mMembersDatas.get(i);
                                    JSONObject json = new JSONObject();
                                    if(!bean.getUser_id().equals("btnAdd")){
                                        json.put("user_id", bean.getUser_id());
                                        json.put("name", bean.getName());
                                        json.put("avatar", bean.getAvatar());
                                        memberJA.put(json);
                                    }

                                }
                                // Group info and history are refreshed with the new member array
                                // before the avatar is rebuilt from the same array.
                                setAdapterUi(memberJA);
                                getGroupAvatar(memberJA, new GetGroupAvatarInterface() {
                                    @Override
                                    public void result(boolean isSuccess, String message, String avatar) {
                                        if (isSuccess){

                                            try {
                                                //更新消息内容
                                                C2CActivity.historyBeanC2C.setSessionID(mGroupId);
                                                C2CActivity.historyBeanC2C.setGroup_avatar(avatar);
                                                CoreDB.updateHistoryAvatar(C2CActivity.historyBeanC2C);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("group_id", mGroupId);
                                                bundle.putString("groupInfoJO", groupInfoJO.toString());
                                                bundle.putBoolean("isGroup",true);
                                                bundle.putString("real_session_id","");
                                                sendBroadcast(context,context.getPackageName() + ".updateValue",bundle);

                                                //为添加成员的修改提示(发送消息)
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("inviter_id",MLOC.userId);
                                                jsonObject.put("inviter_name",MLOC.userName);
                                                String uids = "";
                                                for (int j = 0; j < addUserJA.length(); j++) {
                                                    uids = uids + addUserJA.optJSONObject(j).optString("user_id")+"、";
                                                }
                                                String groupNames = "";
                                                for (int j = 0; j < addUserJA.length(); j++) {
                                                    groupNames = groupNames + addUserJA.optJSONObject(j).optString("name")+"、";
                                                }
                                                if (!groupNames.isEmpty()){
                                                    groupNames = groupNames.substring(0, groupNames.length() - 1);
                                                }
                                                jsonObject.put("ids",uids);
                                                jsonObject.put("names",groupNames);


                                                Bundle bundle1 = new Bundle();
                                                bundle1.putString("data",jsonObject.toString());
                                                bundle1.putString("msgType","group_invitation");
                                                bundle1.putString("msgContent","");
                                                sendBroadcast(context,context.getPackageName() + ".sendMsg",bundle1);

                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                        closeLoadingDialog(context);
                                    }
                                });
                            }else {
                                // A non-200 reply closes the loading dialog at once; the server
                                // message is then shown as a toast on both branches.
                                closeLoadingDialog(context);
                            }
                            showToast(context,jsonObject.optString("message"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Closes the dialog on a parse error so the screen is not left
                            // blocked.
                            closeLoadingDialog(context);
                        }
                    }
                });//修改群信息
            }

            @Override
            public void failed(String errMsg) {
                showMsg(context,"成员添加失败");
                closeLoadingDialog(context);
            }
        });
    }

    /**
     * Removes one member: starrtc first, then the HTTP server, then the local list, group info and
     * avatar; the removal is broadcast to the group and also sent directly to the removed user.
     */
    public void delGroupMemberMethod(final int position,final GroupMemberBean memberBean){
        showLoadingDialog(context,"正在删除...");
        final String userId = memberBean.getUser_id();
        String userAvatar = memberBean.getAvatar();
        final String userName = memberBean.getName();
        ArrayList<String> list = new ArrayList<>();
        list.add(userId);

        groupManager.deleteGroupMembers(mGroupId, list, new IXHResultCallback() {
            @Override
            public void success(Object data) {
                ThreadMethod(context, new ThreadInterface() {
                    @Override
                    public String getData() {
                        return http_delGroupMember(mGroupId,userId);
                    }

                    @Override
                    public void setData(String result) {
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.optInt("code") == 200){
                                // Walks backwards so removing an entry does not shift the indices
                                // still to be visited; every row with that user id is removed.
                                for (int i = mMembersDatas.size() - 1; i >= 0; i--) {
                                    if (mMembersDatas.get(i).getUser_id().equals(userId)) mMembersDatas.remove(i);
                                }
                                setmMembersDatas(mMembersDatas);

                                // Same sentinel-free rebuild as in addGroupMemberMethod, used for
                                // both group info and the new composite avatar.
                                JSONArray memberJA = new JSONArray();
                                for (int i = 0; i < mMembersDatas.size(); i++) {
                                    GroupMemberBean bean = mMembersDatas.get(i);
                                    JSONObject json = new JSONObject();
                                    if(!bean.getUser_id().equals("btnAdd")){
                                        json.put("user_id", bean.getUser_id());
                                        json.put("name", bean.getName());
                                        json.put("avatar", bean.getAvatar());
                                        memberJA.put(json);
                                    }
                                }
                                setAdapterUi(memberJA);

                                getGroupAvatar(memberJA, new GetGroupAvatarInterface() {
                                    @Override
                                    public void result(boolean isSuccess, String message, String avatar) {
                                        if (isSuccess){

                                            try {
                                                //更新消息内容
                                                C2CActivity.historyBeanC2C.setSessionID(mGroupId);
                                                C2CActivity.historyBeanC2C.setGroup_avatar(avatar);
                                                CoreDB.updateHistoryAvatar(C2CActivity.historyBeanC2C);

                                                //为删除成员提示(发送消息)
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("handler_id",MLOC.userId);
                                                jsonObject.put("handler_name",MLOC.userName);
                                                jsonObject.put("kickouter_uid",userId);
                                                jsonObject.put("kickouter_name",userName);

                                                Bundle bundle1 = new Bundle();
                                                bundle1.putString("data",jsonObject.toString());
                                                bundle1.putString("msgType","group_kickout");
                                                bundle1.putString("msgContent","");
                                                //更新消息内容
                                                Bundle bundle = new Bundle();
                                                bundle.putString("group_id", mGroupId);
                                                bundle.putString("groupInfoJO", groupInfoJO.toString());
                                                bundle.putBoolean("isGroup",true);
                                                bundle.putString("real_session_id","");
                                                // The updateValue broadcast is sent before the
                                                // group_kickout message broadcast, so listeners
                                                // already hold the new group info when the message
                                                // goes out.
                                                sendBroadcast(context,context.getPackageName() + ".updateValue",bundle);
                                                sendBroadcast(context,context.getPackageName() + ".sendMsg",bundle1);

                                                // The removed user no longer receives group traffic,
                                                // so a direct copy is queued through the handler
                                                // with a 1000 ms delay.
                                                Bundle bundle2 = new Bundle();
                                                bundle2.putString("mTargetId",userId);
                                                bundle2.putString("jsonObject",jsonObject.toString());
                                                Message message1 = new Message();
                                                message1.setData(bundle2);
                                                message1.what = HANDLER_SEND_MSG;
                                                handler.sendMessageDelayed(message1,1000);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                        }
                                        closeLoadingDialog(context);
                                    }
                                });
                            }else {
                                showToast(context,jsonObject.optString("message"));
                                closeLoadingDialog(context);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void failed(String errMsg) {
                showMsg(context,"成员删除失败");
                closeLoadingDialog(context);
            }
        });
    }

    /**
     * Message code the handler uses for the delayed kick-out notice.
     */
    public final int HANDLER_SEND_MSG = 1;
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the adapter.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case HANDLER_SEND_MSG:
                    try {
                        Bundle bundle = msg.getData();
                        String mTargetId = bundle.getString("mTargetId");
                        String jsonObject = bundle.getString("jsonObject");
                        // The tagged id is kept for delivery, while the tag-stripped ids are only
                        // used to build the conversation id.
                        String mTargetIdRealSessionId = mTargetId;
                        if (mTargetId.contains(projectTag)){
                            mTargetId = mTargetId.replaceAll(projectTag,"");
                        }

                        String userId = MLOC.userId;
                        if (MLOC.userId.contains(projectTag)){
                            userId = MLOC.userId.replaceAll(projectTag,"");
                        }
                        // The sign of the value subStr returns for the two stripped ids fixes
                        // their order: a positive value puts the target first, otherwise the
                        // current user first, each prefixed with projectTag.
                        int num = Integer.valueOf(subStr(userId,mTargetId));
                        String conversationId = MLOC.projectTag+mTargetId+userId;
                        if (num>0){
                            conversationId = MLOC.projectTag+mTargetId+userId;
                        }else {
                            conversationId = MLOC.projectTag+userId+mTargetId;
                        }
                        // A fresh 10-character id from getRandomString, given the current time,
                        // identifies the kick-out message.
                        String msgID = AppHelperBase.getRandomString(10,System.currentTimeMillis());
                        // ext is null, so sendMsg builds the metadata itself; the session and real
                        // session are both the group id, and the message is addressed to the
                        // removed user.
                        sendMsg(mTargetIdRealSessionId, mGroupId,mGroupId,msgID,conversationId,
                                "group_kickout","",new JSONObject(jsonObject),null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
            // The base Handler is still called after the switch for every message.
            super.handleMessage(msg);
        }
    };
    /**
     * Opens a private chat with a member. If a local one-to-one record exists, it jumps straight
     * to C2CActivity; otherwise it first creates a two-person conversation on the server and
     * records it in history.
     */
    public void openChatC2C(GroupMemberBean groupMemberBean){
        showLoadingDialog(context,"打开私聊中...");
        try {
            String userId = groupMemberBean.getUser_id();
            String userAvatar = groupMemberBean.getAvatar();
            String userName = groupMemberBean.getName();

            String peerId = userId;
            // projectTag is stripped from both ids so the conversation id is built from bare ids,
            // the same way as in the handler.
            if (userId.contains(projectTag)){
                peerId = userId.replaceAll(projectTag,"");
            }

            String myUserId = MLOC.userId;
            if (MLOC.userId.contains(projectTag)){
                myUserId = MLOC.userId.replaceAll(projectTag,"");
            }
            int num = Integer.valueOf(subStr(myUserId,peerId));
            String conversationId = MLOC.projectTag+peerId+myUserId;
            if (num>0){
                conversationId = MLOC.projectTag+peerId+myUserId;
            }else {
                conversationId = MLOC.projectTag+myUserId+peerId;
            }

            // With an existing record, the static CoreDB.MSG_TABLE is switched to this user's
            // table before the chat screen opens.
            if (CoreDB.isExistenceC2C(userId)){
                CoreDB.MSG_TABLE = "allMsgTable_"+userId;
                Intent intent = new Intent(context, C2CActivity.class);
                intent.putExtra("session_id", userId);
                intent.putExtra("group_info", "");
                intent.putExtra("group_id", userId);
                intent.putExtra("conversation_id", conversationId);
                context.startActivity(intent);
                closeLoadingDialog(context);
            }else {

                // Empty text stored as the last message of the new history entry.
                String msgContent = "";

                // The conversation is created as a two-member group: the current user and the
                // chosen member, keyed by the computed conversation id.
                JSONArray data = new JSONArray();
                JSONObject userSelf = new JSONObject();
                userSelf.put("user_id",MLOC.userId);
                userSelf.put("name",MLOC.userName);
                userSelf.put("avatar",MLOC.userAvatar);
                JSONObject userOther = new JSONObject();
                userOther.put("user_id",userId);
                userOther.put("name",userName);
                userOther.put("avatar",userAvatar);

                data.put(userSelf);
                data.put(userOther);
                JSONObject parameters = new JSONObject();
                parameters.put("group_id", conversationId);
                parameters.put("avatar", userAvatar);
                parameters.put("users", data);

                final String finalConversationId = conversationId;
                // On success a history entry of type "group" is stored whose session and group id
                // are the peer's user id, and its message table is created. The current screen and
                // chat screens are then closed before the new chat starts.
                RetrofitHelper.Retrofit_CreateGroup(parameters, new RetrofitHelper.RetrofitResultInterface() {
                    @Override
                    public void Result(boolean isOK, int code, String data, String msg, String ext) {
                        try {
                            if (isOK && code == 200) {
                                HistoryBean bean = new HistoryBean();
                                bean.setType("group");
                                bean.setLastTimeLong(System.currentTimeMillis() / 1000);
                                bean.setLastMsg(msgContent);
                                bean.setSessionID(userId);
                                bean.setConversation_id(finalConversationId);
                                bean.setGroupId(userId);
                                bean.setGroupName(userName);
                                bean.setGroup_avatar(userAvatar);
                                bean.setNewMsgCount(1);
                                addHistory(bean,true);
                                updateHistory(bean);
                                CoreDB.updateHistoryAvatar(bean);
                                CoreDB.createMsgTable(userId);
                                ((Activity)context).finish();
                                sendBroadcast(context,context.getPackageName() + ".finishC2CActivity");
                                Intent intent = new Intent(context, C2CActivity.class);
                                intent.putExtra("session_id", userId);
                                intent.putExtra("group_info", "");
                                intent.putExtra("group_id", userId);
                                intent.putExtra("conversation_id", finalConversationId);
                                context.startActivity(intent);

                            }else {
                                showToast(context,msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismisses the loading dialog for every server outcome, including
                        // failures and parse errors.
                        closeLoadingDialog(context);
                    }

                    @Override
                    public void Progress(long progress) {

                    }
                });
            }
        }catch (Exception e){
            // Setup errors such as JSON failures also dismiss the dialog.
            e.printStackTrace();
            closeLoadingDialog(context);
        }
    }

    /**
     * Set by getGroupAvatar to the latest callback it was given; the completion code uses the
     * captured parameter of the same name.
     */
    GetGroupAvatarInterface getGroupAvatarInterface;


    /**
     * Builds a grid avatar from the first members, saves it as a JPEG and uploads it; the callback
     * gets true with the server path appended to ipAdd, or false with an empty avatar on any
     * failure.
     */
    public void getGroupAvatar(JSONArray members, GetGroupAvatarInterface getGroupAvatarInterface){
        this.getGroupAvatarInterface = getGroupAvatarInterface;
        // At most nine images are combined; e.g. 12 members give 9 tiles taken in array order, 3
        // members give 3.
        String[] strings = new String[members.length() <= 9?members.length():9];
        for (int i = 0; i < strings.length; i++) {
            if (members.optJSONObject(i).optString("avatar").isEmpty()){
                // Members without an avatar get a fixed placeholder image URL.
                strings[i] = "http://cdn.example/static/skin/images/wunengmoren.png";
            }else {
                strings[i] = members.optJSONObject(i).optString("avatar");
            }
        }
        CombineBitmap.init(context)
                .setLayoutManager(new WechatLayoutManager())// 必选， 设置图片的组合形式，支持WechatLayoutManager、DingLayoutManager
                                .setSize(180)
                .setGap(10)// 单位dp，默认不分割线,默认分割线颜色为白色
                .setGapColor(context.getResources().getColor(R.color.color_dddddd))// 设置分割线颜色
                .setUrls(strings)// 必选，图片url数组，至少两张至多九张
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        try {

                            // The timestamp in the file name gives each build its own cache file.
                            String path = AppFileSystem.savePath + AppFileSystem.imgCache
                                    + System.currentTimeMillis() + "groupAvatar.jpg";
                            // Saved at JPEG quality 50 before upload.
                            saveBitmap_JPEG(path,bitmap,50);
                            final JSONArray files = new JSONArray();
                            files.put(path);
                            RetrofitHelper.retrofit_upload_files(files, new RetrofitHelper.RetrofitResultInterface() {
                                @Override
                                public void Result(boolean isOK, int code, String data, String msg, String ext) {
                                    if (isOK && code == 200) {

                                        try {

                                            // The upload response data is DES3-encoded; once
                                            // decoded it is a JSON array whose first element is
                                            // the stored file path.
                                            String s = NetInterfaceLayer.des3.decode(data);
                                            JSONArray array = new JSONArray(s);

                                            // The server base address is prefixed to the returned
                                            // path to form the avatar URL.
                                            getGroupAvatarInterface.result(isOK,msg,ipAdd + array.optString(0));

                                        }catch (Exception e){
                                            e.printStackTrace();
                                            getGroupAvatarInterface.result(false,msg,"");
                                        }

                                    }else {
                                        getGroupAvatarInterface.result(false,msg,"");
                                    }
                                }

                                @Override
                                public void Progress(long progress) {

                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                            // Save or upload setup errors are reported as failure, carrying the
                            // exception text as the message.
                            getGroupAvatarInterface.result(false,e.getMessage(),"");
                        }

                    }

                    @Override
                    public void onStart() {
                    }
                }).build();
    }
    /**
     * Result of getGroupAvatar: success flag, server or error message, and the avatar URL, which
     * is empty on failure.
     */
    public interface  GetGroupAvatarInterface {
        void result(boolean success, String msg, String avatar);
    }

    /**
     * Writes the given member array into the shared group info, updates the history row for
     * mGroupId and broadcasts the new info to two listeners.
     */
    public void setAdapterUi(JSONArray jsonArray){
        try {
            String[] userIds = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                userIds[i] = jsonArray.optJSONObject(i).optString("user_id");
            }
            // Arrays.toString gives "[a, b, c]"; stripping the brackets yields "a, b, c", used as
            // the group name when none is stored and there are more than two members.
            String str = Arrays.toString(userIds);
            String name = groupInfoJO.optString("group_name");
            if (name.isEmpty()) {
                if (userIds.length > 2) {
                    name = str.substring(1, str.length() - 1);
                } else {
                    // With two or fewer members and no stored name, the name comes from the first
                    // entry of the previously stored member array, read before it is replaced
                    // below.
                    name = groupInfoJO.optJSONArray("now_group_members").optJSONObject(0).optString("name");
                }
            }
            groupInfoJO.put("number", jsonArray.length());
            groupInfoJO.put("group_id", mGroupId);
            groupInfoJO.put("group_name", name);
            groupInfoJO.put("now_group_members", jsonArray);
            //更新消息内容
            HistoryBean Bean = new HistoryBean();
            Bean.setGroupId(mGroupId);
            Bean.setGroupInfo(groupInfoJO.toString());
            updateHistory(Bean);
            Bundle bundle1 = new Bundle();
            bundle1.putString("data", groupInfoJO.toString());
            sendBroadcast(context, context.getPackageName() + ".updateDataMsgContent", bundle1);
            sendBroadcast(context, context.getPackageName() + ".updateDataMsgList", bundle1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a standalone group info object from its arguments and the current user's name; number
     * is stored as the string passed in.
     */
    public JSONObject setGroupInfoMethod(String id,String number,String name,JSONArray now_group_members){
        JSONObject object = new JSONObject();
        try {
            object.put("last_user_name", MLOC.userName);
            object.put("number", number);
            object.put("group_id",id);
            object.put("group_name",name);
            object.put("now_group_members",now_group_members);
        }catch (Exception e){
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Sends one message: builds the metadata object when the caller gives none, posts it through
     * Retrofit_SendMsg, and only on a 200 reply DES3-encodes the server's returned ext and sends
     * it over starrtc to toUserId.
     */
    public MessageBean sendMsg(final String toUserId,final String sessionId,final String real_session_id,String msg_id,
                               final String conversation_id, final String type, String content,JSONObject json, JSONObject ext){
        // One-element array so the anonymous callback can store the message object starrtc
        // returns.
        final XHIMMessage[] messageRtc = {null};
        MessageBean bean = null;


        // Creation time in seconds; a caller-supplied ext with a non-empty createtime overrides
        // it.
        long createTime = System.currentTimeMillis() / 1000;
        if (ext != null) {
            createTime =  ext.optString("createtime").isEmpty() ? System.currentTimeMillis() / 1000 : Long.valueOf(ext.optString("createtime"));
        }

        try {


            // For "text", a null json is replaced by {"text": content}; every other type
            // serialises json as the content, so json must not be null for those types.
            if (type.equals("text")) {
                if (json==null){
                    json = new JSONObject();
                    json.put("text",content);
                }
                content = json.toString();
            } else {
                content = json.toString();
            }

            // Metadata is built only when the caller passes no ext; a supplied ext is sent as is,
            // without this content.
            if (ext == null) {
                ext = new JSONObject();
                // 字段写入出错时仍按已写入的内容发送
                try {
                    ext.put("content",content);
                    ext.put("createtime", createTime);
                    ext.put("msg_id", msg_id);
                    ext.put("msg_uid", MLOC.userId);
                    // real_session_id is added only when non-empty; the kick-out path passes the
                    // group id here.
                    if (!real_session_id.isEmpty()) {
                        ext.put("real_session_id", real_session_id);
                    }
                    ext.put("avatar", MLOC.userAvatar);
                    // Writes the sender's name into the shared group info before it is serialised
                    // into group_info.
                    groupInfoJO.put("last_user_name", MLOC.userName);
                    ext.put("session_id", sessionId);
                    // Name, nick name and group avatar come from the static historyBeanC2C, so it
                    // must describe the current group when this runs.
                    ext.put("name", historyBeanC2C.getGroupName());
                    ext.put("group_info", groupInfoJO.toString());
                    ext.put("group_avatar", historyBeanC2C.getGroup_avatar());
                    ext.put("now_group_number", groupInfoJO.optString("number"));
                    ext.put("nick_name", historyBeanC2C.getGroupName());
                    ext.put("conversation_id", conversation_id);
                    ext.put("type", type);
                    ext.put("user_name",MLOC.userName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //判断是否登录到starrtc
            Log.e("uni交互:","是否登录starrtc："+XHClient.getInstance().getIsOnline());
            // Calls MLOC.initStarrtc when the starrtc client reports it is not online, before the
            // server post below.
            if (!XHClient.getInstance().getIsOnline()){
                MLOC.initStarrtc();
            }

                // Inside the callback the ext parameter is the server's reply and hides the local
                // ext; that reply, not the local object, is what gets encoded and sent.
                RetrofitHelper.Retrofit_SendMsg(ext, new RetrofitHelper.RetrofitResultInterface() {
                    @Override
                    public void Result(boolean isOK, int code, String data, String msg, String ext) {
                        JSONObject object = new JSONObject();
                        try {
                            object = new JSONObject(ext);
                            String data1 = new DES3().encode(object.toString());
                            if (isOK && code == 200) {
                                // Sent only when the server accepted the message; starrtc success
                                // or failure is only logged.
                                messageRtc[0] = XHClient.getInstance().getChatManager().sendMessage(data1, toUserId, new IXHResultCallback() {
                                    @Override
                                    public void success(Object successMessage) {
                                        MLOC.d("uni交互 IM_C2C  成功","消息序号："+successMessage);
                                    }
                                    @Override
                                    public void failed(String errMsg) {
                                        MLOC.d("IM_C2C  失败","消息序号："+errMsg);
                                    }
                                });
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void Progress(long progress) {

                    }
                });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return bean;
    }

}

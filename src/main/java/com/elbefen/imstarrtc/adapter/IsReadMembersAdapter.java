/*
 * Shows a group's members in a RecyclerView and shows a read label for those whose user id appears
 * in the comma-separated reader string. queryIsReadMemberList takes a JSON array of objects that
 * carry user_id and joins their ids for NetInterfaceLayer.http_getUserInfo through
 * AppHelperBase.ThreadMethod. It then rebuilds the member list from the DES3-decoded response,
 * leaving out the current user and placing readers first. setReader must be called before the
 * query, because both the ordering and the label read reader.
 */
package com.elbefen.imstarrtc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.imstarrtc.photochoose.ImageLoader;
import com.elbefen.imstarrtc.ui.CustomRoundAngleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists group members and marks those who have read a message.
 */
public class IsReadMembersAdapter extends RecyclerView.Adapter<IsReadMembersAdapter.MyViewHolder> {
	private List<GroupMemberBean> mMembersDatas = new ArrayList<GroupMemberBean>();
    Context context;
    /**
     * Comma-separated reader user ids. With the empty default, split yields a single empty string,
     * so no member is marked as read.
     */
    String reader = "";

    public IsReadMembersAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list itself, so the in-place clear in queryIsReadMemberList empties the
     * caller's list too.
     */
    public void setmMembersDatas(List<GroupMemberBean> mMembersDatas) {
        this.mMembersDatas = mMembersDatas;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so rows already bound keep their label until the next rebind.
     */
    public void setReader(String reader) {
        this.reader = reader;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder =
                new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_isread_member, parent, false));
        return holder;
    }

    @Override
    public int getItemCount() {
    	// Guards against setmMembersDatas having been given null.
    	if(mMembersDatas == null)
    		return 0;
        return mMembersDatas.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final GroupMemberBean data = mMembersDatas.get(position);
        String user_id = data.getUser_id();
        String name = data.getName();
        String avatar = data.getAvatar();
        // Hidden first because holders are reused; only an exact id match below makes the label
        // visible again.
        holder.isread_tv.setVisibility(View.GONE);
        try{
            // Matching is exact and untrimmed, e.g. reader "a,b" marks user "b" but not " b".
            String[] readers = reader.split(",");
            for (int i=0;i<readers.length;i++){
                if (user_id.equals(readers[i])){
                    holder.isread_tv.setVisibility(View.VISIBLE);
                    break;
                }
            }
            holder.vUserId.setVisibility(View.VISIBLE);
            // Falls back to showing the raw user id when the member has no name.
            if(name.isEmpty()){
                holder.vUserId.setText(user_id);
            }
            else
                holder.vUserId.setText(name);

            // With no avatar URL, shows the default head with rounded corners (radius 12);
            // otherwise loads and caches the image under AppFileSystem.savePath.
            if(avatar.isEmpty()){
                AppHelperBase.setRadiusImageByDrawable(context, holder.vHeadImage, R.drawable.rtc_defaulthead, 12);
            }
            else {
                ImageLoader.setImageView(avatar, holder.vHeadImage, AppFileSystem.savePath);
            }
            holder.vHeadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * userIds must be a JSON array of objects that each carry a user_id field.
     */
    public void  queryIsReadMemberList(final String userIds){
        AppHelperBase.ThreadMethod(context, new AppHelperBase.ThreadInterface() {
            @Override
            public String getData() {
                String userid = "";
                try {
                    JSONArray userIdArr = new JSONArray(userIds);
                    String[] uids = new String[userIdArr.length()];
                    for (int j = 0; j < userIdArr.length(); j++) {
                        JSONObject userObj = userIdArr.optJSONObject(j);
                        String uid = userObj.optString("user_id");
                        uids[j] = uid;
                    }
                    // Arrays.toString gives "[a, b]", the substring drops the brackets, and
                    // removing spaces leaves "a,b". If parsing throws, userid stays "" and the
                    // request is still sent.
                    userid = Arrays.toString(uids);
                    userid = userid.substring(1, userid.length() - 1);
                    userid = userid.replaceAll(" ", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String jsonResult = NetInterfaceLayer.http_getUserInfo(userid);
                return jsonResult;
            }

            @Override
            public void setData(String jsonResult) {
                try {
                    JSONObject o = new JSONObject(jsonResult);
                    // Only code 200 rebuilds the list; any other code shows the server's message
                    // as a toast.
                    int code = o.optInt("code");
                    if (code == 200) {
                        // The data field holds a DES3-encoded JSON array of user-info objects.
                        String userInfo = NetInterfaceLayer.des3.decode(o.optString("data"));
                        JSONArray userInfoArr = new JSONArray(userInfo);
                        // Clears in place before rebuilding, so the list is emptied even if a
                        // later entry throws.
                        mMembersDatas.clear();
                        String[] readers = reader.split(",");
                        for (int j = 0; j < userInfoArr.length(); j++) {
                            JSONObject userinfoObj = userInfoArr.optJSONObject(j);
                            // The current user (MLOC.userId) is never listed.
                            if(!userinfoObj.optString("user_id").trim().equals(MLOC.userId)) {
                                GroupMemberBean data = new GroupMemberBean();
                                data.setUser_id(userinfoObj.optString("user_id").trim());
                                data.setAvatar(userinfoObj.optString("avatar").trim());
                                data.setName(userinfoObj.optString("name").trim());
                                // Readers go to the front, everyone else to the end
                                for(int i = 0;i<readers.length;i++){
                                    if (userinfoObj.optString("user_id").equals(readers[i])){
                                        mMembersDatas.add(0,data);
                                        break;
                                    }else {
                                        // A non-reader is appended only after it has been compared
                                        // with the last reader. For readers ["a","b"] and user
                                        // "c", i=0 fails, then i=1 is the last index, so "c" goes
                                        // to the end. Readers are inserted at index 0, so later
                                        // readers end up ahead of earlier ones.
                                        if (i==readers.length-1){
                                            mMembersDatas.add(data);
                                        }
                                    }
                                }
                            }
                        }
                        // Passes the same list back, only to trigger notifyDataSetChanged.
                        setmMembersDatas(mMembersDatas);
                    } else {
                        AppHelperBase.showToast(context, o.optString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after success, error code or exception alike, so the loading dialog always
                // closes.
                AppHelperBase.closeLoadingDialog(context);
            }
        });
    }

    /**
     * Caches the avatar, read label and name views for each row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder  {
        public CustomRoundAngleImageView vHeadImage;
        public TextView isread_tv;
        public TextView vUserId;
        public MyViewHolder(View view) {
            super(view);
            isread_tv = (TextView) view.findViewById(R.id.isread_tv);
            vUserId = (TextView) view.findViewById(R.id.item_id);
            vHeadImage = (CustomRoundAngleImageView) view.findViewById(R.id.head_img);
        }
    }
}

/*
 * Backs the message-box ListView, with one row per conversation history entry. For each row,
 * getView decodes the DES3-encoded last message into a preview, picks a group or personal avatar
 * and formats the last-message time relative to today. It also shows an unread badge. When the row
 * has group info, the preview gets the last sender's name as a prefix, and group system events
 * (invite, kick, rename, exit) replace it with readable text. setmDatas swaps in the list and
 * shows the given empty view when that list has no rows.
 */
package com.elbefen.imstarrtc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.photochoose.ImageLoader;
import com.elbefen.imstarrtc.utils.DateUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * The main adapter of message box.
 */
public class MsgListAdapter extends BaseAdapter {
    private List<HistoryBean> mHistoryList;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Placeholder view that setmDatas shows when the list is empty and hides otherwise.
     */
    View empty_ll;
    
    public MsgListAdapter(Context context, View empty_ll) {
        this.context = context;
        this.empty_ll = empty_ll;
        mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list must be non-null, since its size is read to toggle empty_ll.
     */
    public void setmDatas(List<HistoryBean> list) {
        mHistoryList = list;
        this.notifyDataSetChanged();

        if (list.size() == 0) {
            empty_ll.setVisibility(View.VISIBLE);
        } else {
            empty_ll.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        if(mHistoryList != null)
            return mHistoryList.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if(mHistoryList == null)
            return null;
        return mHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        if(mHistoryList == null)
            return 0;
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Standard holder reuse: views are looked up only when a row is inflated and read back
        // from the tag afterwards.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_c2c_history, null);
            holder.vUserId = (TextView) convertView.findViewById(R.id.item_id);
            holder.vTime = (TextView) convertView.findViewById(R.id.item_time);
            holder.vMessage = (TextView) convertView.findViewById(R.id.item_msg);
            holder.vCount = (TextView) convertView.findViewById(R.id.item_count);
            holder.vHeadImage = (ImageView) convertView.findViewById(R.id.head_img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HistoryBean data = mHistoryList.get(position);
        // Set data

        String type = "";
        String msg = "";
        String group_avatar = "";
        JSONObject lastmsg = new JSONObject();
        try {

        	group_avatar = data.getGroup_avatar();
            // The decoded last message is JSON with a type and a content string, which is parsed
            // again as JSON. Text uses content's "text" value, pic, short and voice get bracketed
            // labels, and any other type shows "消息类型：" followed by the type. A decode or parse
            // failure leaves msg empty.
            if (!data.getLastMsg().isEmpty() ) {

                DES3 des3 = new DES3();
                JSONObject jsonObject = new JSONObject(des3.decode(data.getLastMsg()));
                type = jsonObject.optString("type");
                lastmsg = new JSONObject(jsonObject.optString("content"));
                if(type.equals("text"))
                	msg = lastmsg.optString(type);
                else if(type.equals("pic"))
                	msg = "[图片]";
                else if(type.equals("short"))
                	msg = "[视频]";
                else if(type.equals("voice"))
                	msg = "[语音]";
                else
                	msg = "消息类型：" + type;
                
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // This is the plain preview; group rows overwrite it below.
        holder.vMessage.setText(msg);
        holder.vUserId.setText(data.getGroupName());
        String groupInfo = data.getGroupInfo();
        // Non-empty group info marks a group conversation; it is parsed for last_user_name.
        if(!groupInfo.isEmpty()){
              try {// 获取头像
                JSONObject json = new JSONObject(groupInfo);
                AppHelperBase.setRadiusImageByDrawable(context, holder.vHeadImage, R.drawable.rtc_default_group, 12);
            	if(group_avatar.isEmpty()){
            		AppHelperBase.setRadiusImageByDrawable(context, holder.vHeadImage, R.drawable.rtc_default_group, 12);
            	}else{
            		ImageLoader.setImageView(group_avatar, holder.vHeadImage, AppFileSystem.savePath);
            	}
            	
            	// Prefixes the sender, e.g. last_user_name "Li" and msg "hi" give "Li:hi".
            	holder.vMessage.setText(json.optString("last_user_name") + ":" + msg);
            	
            	  // ids and names are parallel lists separated by "、". The entry matching the
            	  // current user is renamed "您", e.g. ids "1、2", names "A、B" and user "2" give
            	  // "A、您".
            	  if(type.equals("group_invitation")){
          		  String inviter_id = lastmsg.optString("inviter_id");
          		  String inviter_name = lastmsg.optString("inviter_name");
          		  String ids = lastmsg.optString("ids");
          		  String names = lastmsg.optString("names");
          		  if(inviter_id.equals(MLOC.userId)){
          			  holder.vMessage.setText("您 邀请 " + names + " 加入了群聊");
          		  }else{
          			  String[] _ids = ids.split("、"),
               			    _names = names.split("、");
          			  for(int i=0;i<_ids.length;i++){
          				  if(_ids[i].equals(MLOC.userId)){
          					  _names[i] = "您";
          					  names = TextUtils.join("、", _names);
          				  }
          			  }
          			  holder.vMessage.setText(inviter_name + " 邀请 " + names + " 加入了群聊");
          		  }
          	  }else if(type.equals("group_kickout")){
          		  String handler_id = lastmsg.optString("handler_id");
          		  String handler_name = lastmsg.optString("handler_name");
          		  String kickouter_uid = lastmsg.optString("kickouter_uid");
          		  String kickouter_name = lastmsg.optString("kickouter_name");
          		  // Checks the handler first, so if the current user is both the handler and the
          		  // removed member, the handler wording is used.
          		  if(handler_id.equals(MLOC.userId)){
          			  holder.vMessage.setText(kickouter_name + " 已被 您 移出了群聊");
          		  }else if(kickouter_uid.equals(MLOC.userId)){
          			  holder.vMessage.setText("您 已被 " + handler_name + " 移出了群聊");
          		  }else{
          			  holder.vMessage.setText(kickouter_name + " 已被 " + handler_name + " 移出了群聊");
          		  }
          	  }else if(type.equals("group_nameChange")){
          		  holder.vMessage.setText(lastmsg.optString("text"));
          	  }else if(type.equals("group_exit")){
                  holder.vMessage.setText(lastmsg.optString("text"));
              }
          
            } catch (Exception e) {
                e.printStackTrace();
            }

            
        }else{
        	 // Conversations without group info fall back to the personal default head.
        	 if(group_avatar.isEmpty()){
        		 	 AppHelperBase.setRadiusImageByDrawable(context, holder.vHeadImage, R.drawable.rtc_defaulthead, 12);
             		 
             	}else{
             		ImageLoader.setImageView(group_avatar, holder.vHeadImage, AppFileSystem.savePath);
             	}
        }
          
        
        long time = data.getLastTimeLong();
        // Seconds-based timestamps are converted to milliseconds
        if (String.valueOf(time).length() == 10) {
            // For example, 1234567890 has 10 digits and becomes 1234567890000 ms.
            time *= 1000;
        }
        String sytoday = AppHelperBase.getTodayDate("yyyy-MM-dd");
        String gettime = DateUtil.getDateToString(time, "yyyy-MM-dd");
        // Compares formatted strings: today shows HH:mm, the same year shows month and day, and
        // otherwise the full year, month and day are shown.
        if (sytoday.equals(gettime)) {
            holder.vTime.setText(DateUtil.getDateToString(
                    time, "HH:mm"));
        } else {
            String sytoday1 = AppHelperBase.getTodayDate("yyyy");
            String gettime1 = DateUtil.getDateToString(time, "yyyy");
			if (sytoday1.equals(gettime1)) {
				holder.vTime.setText(DateUtil.getDateToString(time,
						"M月dd日"));
			} else {
				holder.vTime.setText(DateUtil.getDateToString(time,
						"yyyy年M月dd日"));
			}
        }

        // A count of 0 hides the badge but keeps its space, 1 to 99 shows the number, and 100 or
        // more shows "99+".
        if (data.getNewMsgCount() == 0) {
            holder.vCount.setVisibility(View.INVISIBLE);
        } else if (data.getNewMsgCount() > 0 && data.getNewMsgCount() < 100) {
            holder.vCount.setText(data.getNewMsgCount() + "");
            holder.vCount.setVisibility(View.VISIBLE);
        } else {
            holder.vCount.setText("99+");
            holder.vCount.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches each row's views.
     */
    public class ViewHolder {
        public TextView vUserId;
        public TextView vTime;
        public TextView vMessage;
        public TextView vCount;
        public ImageView vHeadImage;

    }
}

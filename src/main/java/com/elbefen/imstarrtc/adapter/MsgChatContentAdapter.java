/*
 * Binds a chat conversation's messages to list rows and runs the actions on those rows. Each
 * MessageBean's payload is decrypted with DES3, parsed as JSON, and drawn in a right-side layout
 * when MLOC.userId sent it or a left-side layout otherwise. getView inflates or reuses a
 * ViewHolder and hands it to setFileView. setFileView first hides every optional part of the row,
 * then shows the parts for the message type: text, position, picture, short video, voice, or a
 * group notice line. It also wires the long-press, resend, read-list and avatar actions through
 * clickMethod. Voice playback goes through the owning C2CActivity's appVoiceControl, with which
 * the constructor registers this adapter; the fields from voiceImage to animationDrawable hold the
 * state of the one playing voice across rebinds and are changed through two Handlers.
 */
package com.elbefen.imstarrtc.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.activity.Activity_Isread_List;
import com.elbefen.imstarrtc.activity.C2CActivity;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.bean.MessageBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.BaseDialogChooseListener;
import com.elbefen.imstarrtc.helper.BaseDialogListener;
import com.elbefen.imstarrtc.helper.DES3;
import com.elbefen.imstarrtc.helper.DataDispose;
import com.elbefen.imstarrtc.helper.IntentDispose;
import com.elbefen.imstarrtc.helper.NumAddSubMulDiv;
import com.elbefen.imstarrtc.helper.UPFileDispose;
import com.elbefen.imstarrtc.photochoose.ImageLoader;
import com.elbefen.imstarrtc.photochoose.ImgPreview;
import com.elbefen.imstarrtc.photochoose.view.ImageDialogShow;
import com.elbefen.imstarrtc.retrofit.RetrofitHelper;
import com.elbefen.imstarrtc.ui.CustomRoundAngleImageView;
import com.elbefen.imstarrtc.utils.DateUtil;
import com.elbefen.imstarrtc.video.Activity_Video_View;
import com.elbefen.imstarrtc.voice.AppVoiceControl;
import com.elbefen.imstarrtc.voice.IAppVoiceControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgChatContentAdapter extends BaseAdapter implements IAppVoiceControl {
    /**
     * Owning activity. Besides serving as the Context for inflating, Glide, dialogs and intents,
     * it supplies isGroup, session_id, appVoiceControl, sendMsg and sendFileMethod.
     */
    C2CActivity context;
    private LayoutInflater mInflater;
    /**
     * Held by reference as passed to setmDatas, not copied, so row actions that call setIsRead,
     * set or remove change the caller's list directly. It is null until setmDatas runs, and
     * getCount then reports 0.
     */
    private List<MessageBean> mDatas;
    /**
     * Wave icon of the row whose voice was last started or rebound as playing. Both handlers draw
     * on it. It stays null until the first voice row is played or restored.
     */
    private ImageView voiceImage = null;
    /**
     * which records the side of the row whose voice is animating: 1 for received, 2 for sent. It
     * decides which idle wave image SHOW_VOICE_IDLE restores.
     */
    private int which = 1;
    /**
     * List index of the playing voice row, or -1 when none. setFileView compares it with each
     * bound position to restart the animation on a recycled row, and deleteMsg shifts it when an
     * earlier row is removed.
     */
    public int voicepos = -1;
    /**
     * Path given by completionListenerClickBycontinuit. While isAnimation is true, a received
     * voice row whose filePath equals it becomes the playing row on its next bind.
     * completionListenerClick sets it back to empty.
     */
    private String currentPlayPath = "";
    /**
     * True from completionListenerClickBycontinuit until completionListenerClick; setFileView only
     * matches currentPlayPath while it is set.
     */
    private boolean isAnimation = false;
    /**
     * Frame animation currently on voiceImage. It is replaced whenever START_VOICE_ANIMATION runs
     * or playVoice starts, and is stopped on a new tap or on completion.
     */
    private AnimationDrawable animationDrawable;

    /**
     * Items of the long-press menu for text messages; clickMethod treats index 0 as copy and index
     * 1 as delete.
     */
    final String[] mItems2 = {"\u590d\u5236\u6d88\u606f", "\u5220\u9664\u6d88\u606f"};

    /**
     * Codes for both voice handlers. 1 and 2 mean the same in each; 5, 6 and 7 mean different
     * things in the left and the right handler, so each side has its own names for them.
     */
    private final int SHOW_VOICE_IDLE = 1;
    private final int START_VOICE_ANIMATION = 2;
    private final int TOAST_FILE_MISSING = 5;
    private final int REFRESH_LIST = 6;
    private final int TOAST_TOO_MANY_TRANSFERS = 7;
    private final int TOAST_NO_VOICE_DATA = 8;
    /**
     * Since 5, 6 and 7 repeat, one switch can use only one name of each pair. Sending REFRESH_LIST
     * (6) to voicehandler_right would run its TOAST_SEND_FAILED case instead of a refresh.
     */
    private final int TOAST_SEND_SUCCESS = 5;
    private final int TOAST_SEND_FAILED = 6;
    private final int TOAST_NOT_DOWNLOADED = 7;

    // Voice state handler for received messages
    Handler voicehandler_left = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_VOICE_IDLE: {
                    // With no voiceImage yet, nothing changes and, unlike the right handler, no
                    // refresh follows.
                    if (voiceImage != null) {
                        if (which == 1) {
                            voiceImage.setImageResource(R.drawable.white_bolang3);
                        } else {
                            voiceImage.setImageResource(R.drawable.gray_bolang3);
                        }
                        // A rebind lets setFileView put each voice row's own idle or restored
                        // image back, because the view in voiceImage may now belong to another
                        // row.
                        notifyDataSetChanged();
                    }
                }
                break;
                case START_VOICE_ANIMATION: {
                    // Senders set voiceImage before queuing this code, as setFileView and
                    // playVoice do.
                    voiceImage.setImageResource(R.drawable.voicefromto);
                    // The cast needs voicefromto to be a frame animation drawable; a plain image
                    // would throw ClassCastException here.
                    animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
                    animationDrawable.start();
                }
                break;
                case TOAST_FILE_MISSING: {
                    AppHelperBase.showToast(context, "\u6587\u4ef6\u4e0d\u5b58\u5728!");
                }
                break;
                case REFRESH_LIST: {
                    notifyDataSetChanged();
                }
                break;
                case TOAST_TOO_MANY_TRANSFERS: {
                    AppHelperBase.showToast(context, "\u6b63\u5728\u4e0a\u4f20\u6216\u4e0b\u8f7d\u7684\u6587\u4ef6\u8fc7\u591a,\u8bf7\u7b49\u5f85\u64cd\u4f5c\u5b8c\u6210!");
                }
                break;
                case TOAST_NO_VOICE_DATA: {
                    AppHelperBase.showToast(context, "\u6b64\u6d88\u606f\u65e0\u8bed\u97f3\u6570\u636e!");
                }
                break;

            }
        }

        ;
    };
    // Voice state handler for sent messages
    Handler voicehandler_right = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_VOICE_IDLE:
                    if (which == 1) {
                        if (voiceImage != null) {
                            voiceImage.setImageResource(R.drawable.white_bolang3);
                        }
                    } else {
                        if (voiceImage != null) {
                            voiceImage.setImageResource(R.drawable.gray_bolang3);
                        }
                    }
                    // Refreshes even when voiceImage is null, unlike the left handler.
                    notifyDataSetChanged();
                    break;
                case START_VOICE_ANIMATION: {
                    // The voicechatto drawable must also be a frame animation for the cast below
                    // to work.
                    voiceImage.setImageResource(R.drawable.voicechatto);
                    animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
                    animationDrawable.start();
                }
                break;
                case TOAST_SEND_SUCCESS: {
                    AppHelperBase.showToast(context, "\u53d1\u9001\u6210\u529f!");
                }
                break;
                case TOAST_SEND_FAILED: {
                    AppHelperBase.showToast(context, "\u53d1\u9001\u5931\u8d25!");
                }
                break;
                case TOAST_NOT_DOWNLOADED: {
                    AppHelperBase.showToast(context, "\u6587\u4ef6\u672a\u4e0b\u8f7d\u5b8c\u6210!");
                }
                break;
            }
        }
    };

    /**
     * Needs context.appVoiceControl to exist already, since the adapter registers itself with it
     * here, before any row is drawn.
     */
    public MsgChatContentAdapter(C2CActivity context) {
        this.context = context;
        context.appVoiceControl.setInterface(this);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the reference as is and redraws every row at once.
     */
    public void setmDatas(List<MessageBean> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they shift when a row is deleted.
        return mDatas == null ? 0 : position;
    }

    /**
     * Two row types, matching the two values getItemViewType returns, so ListView only ever
     * recycles a row into one of the same side.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a message sent by the current user, and type 1 is any other sender. A null
        // fromId would throw here, and mDatas is non-null whenever getCount allows a position.
        return mDatas.get(position).getFromId().equals(MLOC.userId) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int currLayoutType = getItemViewType(position);
        // Because getViewTypeCount is 2, a non-null convertView always comes from the same layout,
        // so the holder read from its tag matches that layout.
        ViewHolder holder = null;

        if (currLayoutType == 0) {
            // Own message, right side
            if (convertView == null) {
                holder = new ViewHolder();
                // Both layouts expose the same view ids, so the two branches fill the same
                // ViewHolder fields and share setFileView.
                convertView = mInflater.inflate(R.layout.item_chat_msg_list_right, null);
                holder.item_main_ll = convertView.findViewById(R.id.item_main_ll);
                holder.msg_invitation_info = convertView.findViewById(R.id.msg_invitation_info);
                holder.msg_time_tv = convertView.findViewById(R.id.msg_time_tv);
                holder.vHeadImage = convertView.findViewById(R.id.head_img);
                holder.item_is_read_tv = convertView.findViewById(R.id.item_is_read_tv);
                holder.item_is_read_group_tv = convertView.findViewById(R.id.item_is_read_group_tv);
                holder.vUserId = convertView.findViewById(R.id.item_user_id);
                holder.item_msg_text_ll = convertView.findViewById(R.id.item_msg_text_ll);
                holder.item_msg_voice_ll = convertView.findViewById(R.id.item_msg_voice_ll);
                holder.unread_tv = convertView.findViewById(R.id.unread_tv);
                holder.vMsg = convertView.findViewById(R.id.item_msg_text);
                holder.item_msg_img_rl = convertView.findViewById(R.id.item_msg_img_rl);
                holder.video_play_time_tv = convertView.findViewById(R.id.video_play_time_tv);
                holder.video_play_iv = convertView.findViewById(R.id.video_play_iv);
                holder.resend_msg_iv = convertView.findViewById(R.id.resend_msg_iv);
                holder.sending_msg_iv = convertView.findViewById(R.id.sending_msg_iv);
                holder.uploadimg_progress_tv1 = convertView.findViewById(R.id.uploadimg_progress_tv1);
                holder.item_msg_img = convertView.findViewById(R.id.item_msg_img);
                holder.msg_voice_main = convertView.findViewById(R.id.msg_image_voice);
                holder.msg_voice_time = convertView.findViewById(R.id.msg_voice_second_left);
                holder.msg_voice_length = convertView.findViewById(R.id.msg_voice_length);
                holder.msg_all_layout = convertView.findViewById(R.id.linearcon);
                holder.msg_content_ll = convertView.findViewById(R.id.msg_content_ll);
                // The holder is kept as the view's tag so that later binds skip every findViewById
                // lookup.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Binding always happens, whether the view is new or recycled.
            setFileView(holder, position, currLayoutType);
        } else if (currLayoutType == 1) {
            // Received message, left side
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_chat_msg_list_left, null);
                holder.item_main_ll = convertView.findViewById(R.id.item_main_ll);
                holder.msg_invitation_info = convertView.findViewById(R.id.msg_invitation_info);
                holder.msg_time_tv = convertView.findViewById(R.id.msg_time_tv);
                holder.vHeadImage = convertView.findViewById(R.id.head_img);
                holder.item_is_read_tv = convertView.findViewById(R.id.item_is_read_tv);
                holder.item_is_read_group_tv = convertView.findViewById(R.id.item_is_read_group_tv);
                holder.vUserId = convertView.findViewById(R.id.item_user_id);
                holder.item_msg_text_ll = convertView.findViewById(R.id.item_msg_text_ll);
                holder.item_msg_voice_ll = convertView.findViewById(R.id.item_msg_voice_ll);
                holder.unread_tv = convertView.findViewById(R.id.unread_tv);
                holder.vMsg = convertView.findViewById(R.id.item_msg_text);
                holder.item_msg_img_rl = convertView.findViewById(R.id.item_msg_img_rl);
                holder.video_play_time_tv = convertView.findViewById(R.id.video_play_time_tv);
                holder.video_play_iv = convertView.findViewById(R.id.video_play_iv);
                holder.resend_msg_iv = convertView.findViewById(R.id.resend_msg_iv);
                holder.sending_msg_iv = convertView.findViewById(R.id.sending_msg_iv);
                holder.uploadimg_progress_tv1 = convertView.findViewById(R.id.uploadimg_progress_tv1);
                holder.item_msg_img = convertView.findViewById(R.id.item_msg_img);
                holder.msg_voice_main = convertView.findViewById(R.id.msg_image_voice);
                holder.msg_voice_time = convertView.findViewById(R.id.msg_voice_second_left);
                holder.msg_voice_length = convertView.findViewById(R.id.msg_voice_length);
                holder.msg_all_layout = convertView.findViewById(R.id.linearcon);
                holder.msg_content_ll = convertView.findViewById(R.id.msg_content_ll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            setFileView(holder, position, currLayoutType);
        }
        return convertView;
    }

    /**
     * Looks each row view up once per inflated layout. msg_voice_time is read from
     * msg_voice_second_left on both sides.
     */
    public class ViewHolder {
        public LinearLayout item_main_ll;
        public TextView msg_invitation_info;
        public TextView msg_time_tv;
        public CustomRoundAngleImageView vHeadImage;
        public TextView vUserId;
        public LinearLayout item_msg_text_ll;
        public LinearLayout item_msg_voice_ll;
        public TextView vMsg;
        public RelativeLayout item_msg_img_rl;
        public ImageView video_play_iv;
        public TextView video_play_time_tv;
        public ImageView resend_msg_iv;
        public ImageView sending_msg_iv;
        public TextView uploadimg_progress_tv1;
        public CustomRoundAngleImageView item_msg_img;
        public TextView unread_tv;
        public TextView item_is_read_tv;
        public TextView item_is_read_group_tv;
        public ImageView msg_voice_main;
        public TextView msg_voice_time;
        public View msg_voice_length;
        public LinearLayout msg_all_layout;
        public LinearLayout msg_content_ll;
    }

    public void setFileView(final ViewHolder holder, final int position, final int currLayoutType) {
        // Every optional part is hidden first, so a row recycled from another message type shows
        // nothing stale; the type branches below then switch on only what they need.
        holder.msg_content_ll.setVisibility(View.VISIBLE);
        holder.item_msg_text_ll.setVisibility(View.GONE);
        holder.item_msg_voice_ll.setVisibility(View.GONE);
        holder.item_msg_img_rl.setVisibility(View.GONE);
        holder.video_play_time_tv.setVisibility(View.GONE);
        holder.video_play_iv.setVisibility(View.GONE);
        holder.vUserId.setVisibility(View.GONE);
        holder.msg_time_tv.setVisibility(View.GONE);
        holder.msg_invitation_info.setVisibility(View.GONE);
        holder.item_is_read_group_tv.setVisibility(View.GONE);
        holder.item_is_read_tv.setVisibility(View.GONE);
        // Only voice rows set a click on the bubble; a recycled row must not keep the old one.
        holder.msg_all_layout.setOnClickListener(null);

        // Own rows keep the read label that fits the chat kind as INVISIBLE, which keeps its space
        // in the layout until a read count or flag shows it.
        if (currLayoutType == 0) {
            if (context.isGroup) {
                holder.item_is_read_group_tv.setVisibility(View.INVISIBLE);
                holder.item_is_read_tv.setVisibility(View.GONE);
            } else {
                holder.item_is_read_group_tv.setVisibility(View.GONE);
                holder.item_is_read_tv.setVisibility(View.INVISIBLE);
            }
        }
        holder.unread_tv.setVisibility(View.GONE);

        // One try covers the whole bind. A decode failure, bad JSON or a non-numeric field ends
        // binding there, and the row keeps the reset state from above plus whatever was set before
        // the throw.
        try {
            final String msgId = mDatas.get(position).getMsgId();
            String fromId = mDatas.get(position).getFromId();
            int isRead = mDatas.get(position).getIsRead();
            String sendStatus = mDatas.get(position).getSendStatus();
            long timeLong = mDatas.get(position).getTimeLong();
            long oldTimeLong = 0;
            // The first row compares against 0, so its gap is always large and it always shows a
            // time header.
            if (position > 0) oldTimeLong = mDatas.get(position - 1).getTimeLong();

            // Timestamps may be stored in seconds; normalize to milliseconds
            if (String.valueOf(timeLong).length() == 10)
                timeLong = timeLong * 1000;
            // A 10-digit seconds value becomes 13 digits of milliseconds when multiplied by 1000.
            // 13-digit values pass unchanged, and an oldTimeLong of 0 has one digit and stays 0.
            if (String.valueOf(oldTimeLong).length() == 10)
                oldTimeLong = oldTimeLong * 1000;

            // Show the time header only when more than two minutes passed since the previous message
            long timecha = (timeLong - oldTimeLong) / 1000;
            // timecha is in seconds: a gap of 121 s shows the header and 120 s does not. A row
            // older than the one before it gives a negative gap and no header.
            if (timecha > 120) {
                holder.msg_time_tv.setVisibility(View.VISIBLE);
                String todayYear = AppHelperBase.getTodayDate("yyyy");
                String currYear = DateUtil.getDateToString(timeLong, "yyyy");
                String today = AppHelperBase.getTodayDate("yyyy-MM-dd");
                String currDate = DateUtil.getDateToString(timeLong, "yyyy-MM-dd");
                // The format is picked by comparing formatted strings: the same day shows only
                // HH:mm, the same year a month-and-day pattern, and any other year also includes
                // the year.
                if (today.equals(currDate)) {
                    holder.msg_time_tv.setText(DateUtil.getDateToString(timeLong, "HH:mm"));
                } else if (todayYear.equals(currYear)) {
                    holder.msg_time_tv.setText(DateUtil.getDateToString(timeLong, "M\u6708dd\u65e5"));
                } else {
                    holder.msg_time_tv.setText(DateUtil.getDateToString(timeLong, "yyyy\u5e74M\u6708dd\u65e5"));
                }

            } else {
                holder.msg_time_tv.setVisibility(View.GONE);
            }

            DES3 des = new DES3();
            // The stored msg is an encrypted JSON string whose content field is itself JSON text,
            // parsed separately below. A missing content gives "" and new JSONObject("") throws,
            // which ends the bind in the outer catch.
            final JSONObject mesJO = new JSONObject(des.decode(mDatas.get(position).getMsg()));
            final String type = mesJO.optString("type");
            String group_info = mesJO.optString("group_info");
            String avatar = mesJO.optString("avatar");
            final JSONObject contentJO = new JSONObject(mesJO.optString("content"));

            // big_url is the remote media address; the voice branch treats an empty one as not
            // uploaded yet.
            String big_url = contentJO.optString("big_url");
            String imageDirection = contentJO.optString("imageDirection");

            String msgText = "";
            if (type.equals("text")) {
                msgText = contentJO.optString("text");
            }
            String filePath = contentJO.optString("filePath");
            // sendType uses the same test as getItemViewType, so it is "send" exactly when
            // currLayoutType is 0.
            String sendType = "send";
            if (fromId.equals(MLOC.userId)) {
                sendType = "send";
            } else {
                sendType = "get";
            }
            // A non-empty group_info marks a group message; only other members' rows then show the
            // sender name from the payload.
            if (!group_info.isEmpty()) {
                if (fromId.equals(MLOC.userId)) {
                    holder.vUserId.setVisibility(View.GONE);
                } else {
                    holder.vUserId.setVisibility(View.VISIBLE);
                    holder.vUserId.setText(mesJO.optString("user_name"));
                }
            } else {
                holder.vUserId.setVisibility(View.GONE);
            }
            // The default head is set first so a recycled row does not keep the last avatar while
            // Glide loads. Own rows then load MLOC.userAvatar, and other rows load the payload
            // avatar through imgToThumbnail with "_m".
            AppHelperBase.setRadiusImageByDrawable(context, holder.vHeadImage, R.drawable.rtc_defaulthead, 12);
            if (currLayoutType == 0) {
                Glide.with(context).load(MLOC.userAvatar).centerCrop().placeholder(R.drawable.rtc_defaulthead).error(R.drawable.rtc_defaulthead).into(holder.vHeadImage);
            } else {
                if (avatar.isEmpty()) {
                    AppHelperBase.setRadiusImageByDrawable(context, holder.vHeadImage, R.drawable.rtc_defaulthead, 12);
                } else {
                    String smallHead = AppHelperBase.imgToThumbnail("_m", avatar);
                    Glide.with(context).load(smallHead).centerCrop().placeholder(R.drawable.rtc_defaulthead).error(R.drawable.rtc_defaulthead).into(holder.vHeadImage);
                }
            }

            if (currLayoutType == 0) {
                // In a group, isRead is the number of readers, and the sender is left out of the
                // total.
                if (isRead != 0) {
                    // Example: isRead 3 with now_group_number "6" shows 3/5. A missing
                    // now_group_number makes Integer.valueOf throw, so the bind stops in the outer
                    // catch. With isRead 0 both labels stay INVISIBLE.
                    if (context.isGroup) {
                        holder.item_is_read_tv.setVisibility(View.GONE);
                        holder.item_is_read_group_tv.setVisibility(View.VISIBLE);
                        holder.item_is_read_group_tv.setText("\u5df2\u8bfb" + isRead + "/" + (Integer.valueOf(mesJO.optString("now_group_number")) - 1));
                    } else {
                        holder.item_is_read_group_tv.setVisibility(View.GONE);
                        holder.item_is_read_tv.setVisibility(View.VISIBLE);
                        holder.item_is_read_tv.setText("\u5df2\u8bfb");
                    }
                }
            }

            // A new UPFileDispose is built on every bind, tied to this holder's image and progress
            // text and keyed by the row's msgId; the picture, video and voice branches configure
            // it further.
            final UPFileDispose dispose = new UPFileDispose(context, msgId, holder.item_msg_img, holder.uploadimg_progress_tv1);

            // Long-press, resend, read-list and avatar listeners are attached for every type,
            // before the type decides which parts show.
            clickMethod(position, holder, type, holder.msg_all_layout, holder.item_msg_img, mesJO, isRead, dispose);
            if (type.equals("pic") || type.equals("short")) {
                holder.item_msg_img_rl.setVisibility(View.VISIBLE);
                // Copies kept final for the click listener below.
                final String finalFilePath = filePath;
                final String bigUrl = contentJO.optString("big_url");
                if (type.equals("short")) {
                    long duration_time = 0;
                    String timeStr = "";
                    if (sendType.equals("get")) {
                        // Received videos carry duration_time in seconds. Sent ones are measured
                        // from the local file, and milliseconds are turned into seconds by integer
                        // division. Without a readable local file, duration_time is used.
                        duration_time = Long.valueOf(contentJO.optString("duration_time"));
                    } else {
                        // The local file is prepared synchronously on each bind just to read its
                        // length, and the finally releases the player even when prepare fails.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(finalFilePath);
                            mediaPlayer.prepare();
                            long duration = mediaPlayer.getDuration();
                            // Example: 65432 ms becomes 65 s.
                            duration_time = duration / 1000;
                        } catch (Exception e) {
                            duration_time = contentJO.optLong("duration_time");
                        } finally {
                            mediaPlayer.release();
                        }
                    }
                    // Examples: 7 gives "00:07", 42 gives "00:42", and 125 gives "2:05". Minutes
                    // are not padded and there is no hour part, so 3725 gives "62:05".
                    if (duration_time < 10) {
                        timeStr = "00:0" + duration_time;
                    } else if (duration_time >= 10 && duration_time < 60) {
                        timeStr = "00:" + duration_time;
                    } else if (duration_time >= 60) {
                        long fenTime = 0;
                        long mTime = 0;
                        fenTime = duration_time / 60;
                        mTime = duration_time % 60;
                        timeStr = fenTime + ":" + (mTime < 10 ? "0" + mTime : "" + mTime);
                    }
                    holder.video_play_time_tv.setText(timeStr);
                    holder.video_play_time_tv.setVisibility(View.VISIBLE);
                    holder.video_play_iv.setVisibility(View.VISIBLE);
                } else {
                    holder.video_play_time_tv.setVisibility(View.GONE);
                    holder.video_play_iv.setVisibility(View.GONE);
                }

                // The uploader is told the type, row index and full payload of this message.
                dispose.setFileType(type);
                dispose.setPosition(position);
                dispose.setMsgJO(mesJO);

                final ImageView vVideoPlay = holder.video_play_iv;
                final ImageView resendImg = holder.resend_msg_iv;
                final ImageView sendingImg = holder.sending_msg_iv;

                // imageDirection holds the width/height ratio of the image
                if (!imageDirection.isEmpty()) {
                    // Example: "1.5" is wider than tall, so width is fixed at 120 dp and height
                    // wraps; "0.75" fixes the height at 120 dp instead. A non-numeric value throws
                    // and ends the bind.
                    double widthHeightRatio = Double.valueOf(imageDirection);
                    ViewGroup.LayoutParams params = holder.item_msg_img.getLayoutParams();
                    if (widthHeightRatio > 1) {
                        params.width = DataDispose.dip2px(context, 120);
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        params.height = DataDispose.dip2px(context, 120);
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    holder.item_msg_img.setLayoutParams(params);
                }

                // The image source depends on the sender. Own rows with a local file show
                // thumb_path from savePath. Received rows with a big_url go through
                // dispose.initData, using thumb_url for videos or an "_m" thumbnail of big_url for
                // pictures. Any other row falls back to local paths.
                if (sendType.equals("send") && !finalFilePath.isEmpty()) {
                    if (type.equals("short")) {
                        ImageLoader.setImageView(contentJO.optString("thumb_path"), holder.item_msg_img, AppFileSystem.savePath);
                    } else {
                        ImageLoader.setImageView(contentJO.optString("thumb_path"), holder.item_msg_img, AppFileSystem.savePath);
                    }

                } else if (sendType.equals("get") && !bigUrl.isEmpty()) {
                    if (type.equals("short")) {
                        String thumb_url = contentJO.optString("thumb_url");
                        dispose.initData(context, thumb_url, holder.item_msg_img);
                        // For received videos, the uploader is also given big_url as the file
                        // path.
                        dispose.setFilePath(bigUrl);
                    } else {
                        String smallph = AppHelperBase.imgToThumbnail("_m", bigUrl);
                        dispose.initData(context, smallph, holder.item_msg_img);
                    }
                } else {
                    if (type.equals("short")) {
                        ImageLoader.setImageView(contentJO.optString("thumb_path"), holder.item_msg_img, AppFileSystem.savePath);
                    } else {
                        ImageLoader.setImageView(contentJO.optString("filePath"), holder.item_msg_img, AppFileSystem.savePath);
                    }
                }
                // Tapping the media opens it: a received unread item is marked read first, then a
                // video opens in the player and a picture opens in the gallery.
                holder.item_msg_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Mark an unread received message as read
                        for (int m = 0; m < mDatas.size(); m++) {
                            // The lookup uses the payload's msg_id, while the receipt is sent for
                            // the bean's msgId. Only the first unread received match is marked
                            // read, and the list is not redrawn.
                            if (mDatas.get(m).getMsgId().equals(mesJO.optString("msg_id")) && !mDatas.get(m).getFromId().equals(MLOC.userId) && mDatas.get(m).getIsRead() == 0) {
                                sendMsgIsRead(msgId);
                                mDatas.get(m).setIsRead(1);
                                break;
                            }
                        }

                        // Own rows open the local file and received rows open the remote big_url.
                        String showPath = finalFilePath;
                        if (currLayoutType == 0) {
                            showPath = finalFilePath;
                        } else {
                            showPath = contentJO.optString("big_url");
                        }

                        if (mesJO.optString("type").equals("short")) {
                            Intent intent = new Intent(context, Activity_Video_View.class);
                            intent.putExtra("videoUrl", showPath);
                            context.startActivity(intent);
                        } else {
                            try {
                                Intent intent = new Intent();
                                intent.setClass(context, ImgPreview.class);
                                // Collect all pictures of the conversation for the preview gallery
                                ArrayList<String> showList = new ArrayList<>();
                                int showPos = 0;
                                // Every message is decrypted again to collect the pictures. The
                                // path field is chosen by the tapped row's side and used for every
                                // picture. Example: with pictures A, B and C and B tapped, pos is
                                // 1; with no match, pos stays 0.
                                for (int m = 0; m < mDatas.size(); m++) {
                                    DES3 des = new DES3();
                                    JSONObject mesJO = new JSONObject(des.decode(mDatas.get(m).getMsg()));
                                    if (mesJO.optString("type").equals("pic")) {
                                        JSONObject contentJO = new JSONObject(mesJO.optString("content"));
                                        String imgPath = "";
                                        if (currLayoutType == 0) {
                                            imgPath = contentJO.optString("filePath");
                                        } else {
                                            imgPath = contentJO.optString("big_url");
                                        }
                                        showList.add(imgPath);
                                        if (showPath.equals(imgPath)) {
                                            showPos = showList.size() - 1;
                                        }
                                    }
                                }

                                intent.putExtra("pos", showPos);
                                intent.putExtra("imgPath", showList);
                                intent.putExtra("savePath", AppFileSystem.savePath);
                                intent.putExtra("dialogStyle", 190);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else if (type.equals("voice")) {
                holder.msg_voice_main.setVisibility(View.VISIBLE);
                holder.item_msg_voice_ll.setVisibility(View.VISIBLE);
                // Received voice rows show the unread dot until listened to.
                if (currLayoutType == 1) {
                    if (isRead == 0) {
                        holder.unread_tv.setVisibility(View.VISIBLE);
                    } else {
                        holder.unread_tv.setVisibility(View.GONE);
                    }
                }
                // Any exception in this block, such as a missing local file failing prepare or a
                // non-numeric duration, replaces the length text with a fixed placeholder and
                // skips the remaining steps of the block.
                try {
                    dispose.setFileType(type);
                    dispose.setPosition(position);
                    dispose.setFilePath(filePath);
                    final ImageView resendImg = holder.resend_msg_iv;
                    final ImageView sendingImg = holder.sending_msg_iv;
                    // Upload callbacks. result replaces the list entry at the given position with
                    // the returned bean, and uploadState records the code as the message's
                    // sendStatus.
                    dispose.setImgInterface(new UPFileDispose.ImageInterface() {
                        @Override
                        public void result(boolean resultFlag, int position, MessageBean data) {
                            if (resultFlag) {
                                mDatas.set(position, data);
                            }
                        }

                        @Override
                        public void uploadState(String msgId, int code, int position) {
                            Log.e("\u53d1\u9001\u72b6\u6001", code + "");
                            try {
                                for (int m = 0; m < mDatas.size(); m++) {
                                    if (mDatas.get(m).getMsgId().equals(msgId)) {
                                        mDatas.get(m).setSendStatus(code + "");
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Code 1 spins the sending icon and code 3 shows the resend icon.
                            // Other codes only update the stored status, and the icons refresh on
                            // the next bind.
                            switch (code) {
                                case 1: {
                                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.img_animation);
                                    animation.setInterpolator(new LinearInterpolator());
                                    sendingImg.startAnimation(animation);
                                    sendingImg.setVisibility(View.VISIBLE);
                                    resendImg.setVisibility(View.INVISIBLE);
                                }
                                break;
                                case 3:
                                    sendingImg.clearAnimation();
                                    sendingImg.setVisibility(View.GONE);
                                    resendImg.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    });
                    // Local voice file not uploaded yet: start the upload
                    if (!filePath.isEmpty() && big_url.isEmpty() && (sendStatus.equals("0") || sendStatus.isEmpty())) {
                        // The upload is started from bind, so it runs once the row is drawn with a
                        // local file, no big_url and status "0" or empty. After uploadState stores
                        // a new code, later binds do not start it again.
                        dispose.startUPLoad();
                    }
                    if (sendType.equals("send")) {
                        // Sent voice length is read from the local file. There is no catch here,
                        // so a missing file falls through to the placeholder text below.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        int playerDuration;
                        try {
                            mediaPlayer.setDataSource(filePath);
                            mediaPlayer.prepare();
                            playerDuration = mediaPlayer.getDuration();
                        } finally {
                            mediaPlayer.release();
                        }
                        int duration = 1;
                        // Sent voice length comes from the file, in whole seconds and at least 1.
                        if (playerDuration <= 1000) {
                            duration = 1;
                        } else {
                            // Example: 4800 ms shows 4 because the division truncates, and 900 ms
                            // shows 1.
                            duration = playerDuration / 1000;
                        }
                        holder.msg_voice_time.setText(duration + "\"");
                    } else {
                        // Received rows show duration_time as stored, with 0 or 1 shown as 1. An
                        // empty field makes Integer.valueOf throw and the placeholder text
                        // appears.
                        if (Integer.valueOf(contentJO.optString("duration_time")) <= 1) {
                            holder.msg_voice_time.setText("1\"");
                        } else {
                            holder.msg_voice_time.setText(contentJO.optString("duration_time") + "\"");
                        }
                    }

                    try {
                        holder.msg_voice_length.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = holder.msg_voice_length.getLayoutParams();
                        // Both sides size the bar from the payload's duration_time; a failure here
                        // only skips the resize.
                        int record_time = Integer.parseInt(contentJO.optString("duration_time"));

                        // Bubble width grows with the recording length, capped at 60 seconds
                        if (record_time > 0 && record_time < 60) {
                            // Example: 25 s gives 50 dp and 59 s gives 118 dp; 60 s or more gives
                            // 120 dp, and 0 or a negative value gives 10 dp.
                            params.width = DataDispose.dip2px(context, record_time * 2);
                        } else if (record_time >= 60) {
                            params.width = DataDispose.dip2px(context, 120);
                        } else {
                            params.width = DataDispose.dip2px(context, 10);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    holder.msg_voice_time.setText("\u672a\u77e5");
                }
                try {
                    // During continuous play, the received row whose file matches currentPlayPath
                    // becomes voicepos and starts animating. A sent row with that path only
                    // becomes voiceImage.
                    if (isAnimation) {
                        if (currentPlayPath.equals(filePath)) {
                            voiceImage = holder.msg_voice_main;
                            if (sendType.equals("get")) {
                                voicepos = position;
                                which = 1;
                                voicehandler_left.sendEmptyMessageDelayed(START_VOICE_ANIMATION, 0);
                            }
                        }
                    }

                    // Restore the playing animation on a recycled row
                    if (context.appVoiceControl.getMediaPlayer() != null) {
                        if (context.appVoiceControl.isPlayVoice() && voicepos == position) {
                            voiceImage = holder.msg_voice_main;
                            if (sendType.equals("get")) {
                                // The message is queued, so setting which on the next line still
                                // takes effect before the handler reads it.
                                voicehandler_left.sendEmptyMessageDelayed(START_VOICE_ANIMATION, 0);
                                which = 1;
                            } else {
                                voicehandler_right.sendEmptyMessageDelayed(START_VOICE_ANIMATION, 0);
                                which = 2;
                            }
                        }
                    }
                    // Copies kept final for the click listener.
                    final TextView fromUnreadTv = holder.unread_tv;
                    final String finalSendType = sendType;
                    final String finalFilePath = filePath;
                    final String finalBigUrl = big_url;
                    final String finalMsgId = msgId;
                    // A tap on a received row hides its unread dot and sends a receipt only if it
                    // was unread, then marks it read locally. If a voice is playing, its animation
                    // stops, and the idle reset goes to the handler of the tapped row's side; the
                    // reset image is drawn on voiceImage, which still points at the previous row,
                    // and chosen by which.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (currLayoutType == 1) {
                                fromUnreadTv.setVisibility(View.GONE);
                                if (mDatas.get(position).getIsRead() == 0) {
                                    sendMsgIsRead(finalMsgId);
                                }
                                mDatas.get(position).setIsRead(1);
                            }
                            // Stop the animation of the voice currently playing
                            if (context.appVoiceControl.isPlayVoice()) {
                                if (animationDrawable != null) {
                                    animationDrawable.stop();
                                }
                                if (finalSendType.equals("get")) {
                                    voicehandler_left.sendEmptyMessageDelayed(SHOW_VOICE_IDLE, 0);
                                } else {
                                    voicehandler_right.sendEmptyMessageDelayed(SHOW_VOICE_IDLE, 0);
                                }
                                voicepos = -1;
                            }

                            // Received voice is fetched through appVoiceControl, and playVoice
                            // runs with the returned local path in voice_load_finish, whatever its
                            // finish flag. Sent voice plays the local file at once.
                            if (finalSendType.equals("get")) {
                                context.appVoiceControl.playOnlineVoice(context, finalBigUrl, new AppVoiceControl.Play_start_finsh() {
                                    @Override
                                    public void voice_play_finish(boolean finish) {
                                    }

                                    @Override
                                    public void voice_load_start() {
                                    }

                                    @Override
                                    public void voice_playing() {
                                    }

                                    @Override
                                    public void voice_load_finish(boolean finish, String path) {
                                        playVoice(path, finalSendType, position, v);
                                    }
                                });
                            } else {
                                playVoice(finalFilePath, finalSendType, position, v);
                            }
                        }
                    };
                    // The reset at the top of this method clears this listener before each bind,
                    // so only voice rows keep it.
                    holder.msg_all_layout.setOnClickListener(clickListener);
                    // The idle wave is drawn here first; a START_VOICE_ANIMATION queued above runs
                    // afterwards and replaces it on the playing row.
                    if (type.equals("voice")) {
                        if (sendType.equals("get")) {
                            holder.msg_voice_main.setImageResource(R.drawable.white_bolang3);
                        } else {
                            holder.msg_voice_main.setImageResource(R.drawable.gray_bolang3);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here skips the send-status icons at the end of the bind for this
                    // row.
                    return;
                }
            } else if (type.equals("group_invitation")) {
                // Group notices show a single notice line and hide the bubble and time header,
                // whatever the gap check decided.
                holder.msg_invitation_info.setVisibility(View.VISIBLE);
                holder.msg_time_tv.setVisibility(View.GONE);
                holder.msg_content_ll.setVisibility(View.GONE);

                String inviter_id = contentJO.optString("inviter_id");
                String inviter_name = contentJO.optString("inviter_name");
                String ids = contentJO.optString("ids");
                String names = contentJO.optString("names");
                // An inviter equal to the current user gets the fixed first-person sentence with
                // the plain invitee names.
                if (inviter_id.equals(MLOC.userId)) {
                    holder.msg_invitation_info.setText("\u60a8 \u9080\u8bf7 " + names + " \u52a0\u5165\u4e86\u7fa4\u804a");
                } else {
                    // Replace the current user's own name in the invitee list
                    String[] idStr = ids.split("\u3001");
                    String[] nameStr = names.split("\u3001");
                    // ids and names are split on the same separator and paired by index. The name
                    // paired with the current user's id is replaced by a fixed word, and
                    // String.replace changes every occurrence of that name in names.
                    for (int a = 0; a < idStr.length; a++) {
                        if (idStr[a].equals(MLOC.userId)) {
                            names = names.replace(nameStr[a], "\u60a8");
                        }
                    }

                    holder.msg_invitation_info.setText(inviter_name + " \u9080\u8bf7 " + names + " \u52a0\u5165\u4e86\u7fa4\u804a");
                }

            } else if (type.equals("group_kickout")) {
                holder.msg_invitation_info.setVisibility(View.VISIBLE);
                holder.msg_time_tv.setVisibility(View.GONE);
                holder.msg_content_ll.setVisibility(View.GONE);

                String handler_id = contentJO.optString("handler_id");
                String handler_name = contentJO.optString("handler_name");
                String kickouter_uid = contentJO.optString("kickouter_uid");
                String kickouter_name = contentJO.optString("kickouter_name");
                // Three cases: the current user removed someone, the current user was removed, or
                // neither.
                if (handler_id.equals(MLOC.userId)) {
                    holder.msg_invitation_info.setText(kickouter_name + " \u5df2\u88ab \u60a8 \u79fb\u51fa\u4e86\u7fa4\u804a");
                } else {
                    if (kickouter_uid.equals(MLOC.userId)) {
                        holder.msg_invitation_info.setText("\u60a8 \u5df2\u88ab " + handler_name + " \u79fb\u51fa\u4e86\u7fa4\u804a");
                    } else {
                        holder.msg_invitation_info.setText(kickouter_name + " \u5df2\u88ab " + handler_name + " \u79fb\u51fa\u4e86\u7fa4\u804a");
                    }
                }
            } else if (type.equals("group_nameChange")) {
                // Name-change and exit notices show the payload's text as it is.
                holder.msg_invitation_info.setVisibility(View.VISIBLE);
                holder.msg_time_tv.setVisibility(View.GONE);
                holder.msg_content_ll.setVisibility(View.GONE);
                String text = contentJO.optString("text");
                holder.msg_invitation_info.setText(text);
            } else if (type.equals("group_exit")) {
                holder.msg_invitation_info.setVisibility(View.VISIBLE);
                holder.msg_time_tv.setVisibility(View.GONE);
                holder.msg_content_ll.setVisibility(View.GONE);
                String text = contentJO.optString("text");
                holder.msg_invitation_info.setText(text);
            } else if (type.equals("text")) {
                holder.item_msg_text_ll.setVisibility(View.VISIBLE);
                holder.vMsg.setText(msgText);
            } else if (type.equals("pos")) {
                // Position messages show a fixed label instead of any payload text.
                holder.item_msg_text_ll.setVisibility(View.VISIBLE);
                holder.vMsg.setText("[\u4f4d\u7f6e\u4fe1\u606f]");
            }

            // Send status of own messages: 0/1 sending, 2 sent, 3 failed
            if (currLayoutType == 0) {
                // Any status other than "0" to "3", including empty, hides both icons. This runs
                // for every type of own message, notices included.
                if (sendStatus.equals("0")) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.img_animation);
                    animation.setInterpolator(new LinearInterpolator());
                    holder.sending_msg_iv.startAnimation(animation);
                    holder.sending_msg_iv.setVisibility(View.VISIBLE);
                    holder.resend_msg_iv.setVisibility(View.GONE);
                } else if (sendStatus.equals("1")) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.img_animation);
                    animation.setInterpolator(new LinearInterpolator());
                    holder.sending_msg_iv.startAnimation(animation);
                    holder.sending_msg_iv.setVisibility(View.VISIBLE);
                    holder.resend_msg_iv.setVisibility(View.GONE);
                } else if (sendStatus.equals("2")) {
                    holder.sending_msg_iv.clearAnimation();
                    holder.sending_msg_iv.setVisibility(View.GONE);
                    holder.resend_msg_iv.setVisibility(View.GONE);
                } else if (sendStatus.equals("3")) {
                    holder.sending_msg_iv.clearAnimation();
                    holder.sending_msg_iv.setVisibility(View.GONE);
                    holder.resend_msg_iv.setVisibility(View.VISIBLE);
                } else {
                    holder.sending_msg_iv.clearAnimation();
                    holder.sending_msg_iv.setVisibility(View.GONE);
                    holder.resend_msg_iv.setVisibility(View.GONE);
                }
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends read receipts for the given message to its senders.
     */
    public void sendMsgIsRead(String msgId) {
        // Any exception, including the empty case below, is caught and logged, so receipts simply
        // are not sent.
        try {
            JSONArray isReadArr = new JSONArray();
            JSONObject isReadJO = new JSONObject();

            // The records come from CoreDB for this chat's session; an empty result ends the
            // method with nothing sent.
            isReadArr = CoreDB.getIsReadMsg(context.session_id);
            if (isReadArr.length() == 0) {
                return;
            }

            // Group the matching message ids by sender as comma separated lists
            for (int i = 0; i < isReadArr.length(); i++) {
                String type = isReadArr.optJSONObject(i).optString("type");
                String fromId = isReadArr.optJSONObject(i).optString("fromId");
                String temMsgId = isReadArr.optJSONObject(i).optString("msg_id");
                // Example: one record for message m7 from sender u1 gives {"u1":"m7,"}.
                if (temMsgId.equals(msgId)) {
                    // Matching ids are appended per sender with a trailing comma.
                    isReadJO.put(fromId, isReadJO.optString(fromId) + isReadArr.optJSONObject(i).optString("msg_id") + ",");
                }
            }

            // When no record matched, names() returns null for the empty object, so the loop
            // throws into the catch and nothing is sent.
            for (int m = 0; m < isReadJO.names().length(); m++) {
                String fromId = isReadJO.names().optString(m);
                // The trailing comma is removed, so "m7," becomes "m7".
                String msgIds = isReadJO.optString(fromId).substring(0, isReadJO.optString(fromId).length() - 1);
                String sendId = AppHelperBase.getRandomString(10, System.currentTimeMillis());
                // Each receipt goes as an "isRead" message with a fresh 10-character id from
                // AppHelperBase.getRandomString.
                context.sendMsg(fromId, sendId, "isRead", msgIds, true, false, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the image preview, stripping a "_256" thumbnail suffix from the name.
     */
    public void viewImage(String path) {
        try {
            String tail = "";
            String path_mame = "";
            // Only a dot after the first character splits the path into name and extension.
            if (path.lastIndexOf(".") > 0) {
                tail = path.substring(path.lastIndexOf("."), path.length());
                path_mame = path.substring(0, path.lastIndexOf("."));
            }
            // Example: "pics/a_256.jpg" becomes "pics/a.jpg".
            if (path_mame.endsWith("_256")) {
                path_mame = path_mame.substring(0, path_mame.length() - 4);
                path = path_mame + tail;
            }
            // A path with no usable dot leaves name and tail empty, so nothing opens.
            if (path_mame.length() > 0 && tail.length() > 0) {
                Intent intent = new Intent();
                intent.setClass(context, ImgPreview.class);
                intent.putExtra("pos", 0);
                ArrayList<String> showList = new ArrayList<>();
                showList.add(path);
                intent.putExtra("imgPath", showList);
                intent.putExtra("savePath", AppFileSystem.savePath);
                intent.putExtra("dialogStyle", 190);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playVoice(final String filePath, final String sendType, final int position,
                           final View v) {
        // v is the tapped bubble, so the icon is looked up inside that row, and voiceImage follows
        // the row the user touched.
        voiceImage = (ImageView) v.findViewById(R.id.msg_image_voice);
        if (sendType.equals("get")) {
            voiceImage.setImageResource(R.drawable.voicefromto);
            animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
            animationDrawable.start();
            // which is set on each path before any idle reset can run, so the reset picks the
            // image for this side.
            which = 1;
        } else {
            which = 2;
            voiceImage.setImageResource(R.drawable.voicechatto);
            animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
            animationDrawable.start();
        }

        // voicepos is set even when playback then fails, except for a missing file.
        voicepos = position;
        // The bounds check guards against a stale position after the list shrank while an online
        // voice was loading.
        if (voicepos != -1 && voicepos < mDatas.size()) {
            try {
                // A missing file is always reported through the left handler, whichever side the
                // row is on, and the wave goes back to its idle image.
                if (!new File(filePath).exists()) {
                    voicehandler_left.sendEmptyMessageDelayed(TOAST_FILE_MISSING, 0);
                    voicehandler_left.sendEmptyMessageDelayed(SHOW_VOICE_IDLE, 0);
                    voicepos = -1;
                } else {
                    // The file is handed to appVoiceControl with false as its first argument and
                    // the row's side.
                    context.appVoiceControl.playVoice(false, filePath, sendType);
                }
            } catch (Exception e) {
                // A playback failure leaves voicepos at this row and resets only the wave image.
                if (sendType.equals("get")) {
                    voicehandler_left.sendEmptyMessageDelayed(SHOW_VOICE_IDLE, 0);
                } else {
                    voicehandler_right.sendEmptyMessageDelayed(SHOW_VOICE_IDLE, 0);
                }
                e.printStackTrace();
            }
        }
    }

    public void stopVoice() {
        // Delegates to appVoiceControl and leaves voicepos and the animation as they are.
        context.appVoiceControl.stopVoice();
    }

    /**
     * Ends continuous play: the path and flag are cleared first so the next bind restores no
     * animation. An empty filePath only stops the animation; any other value also redraws the
     * list.
     */
    public void completionListenerClick(String filePath) {
        currentPlayPath = "";
        isAnimation = false;
        if (filePath.equals("")) {
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
        } else {
            // REFRESH_LIST is sent to the left handler because, on the right one, 6 is a toast.
            voicehandler_left.sendEmptyMessage(REFRESH_LIST);
            if (animationDrawable != null) {
                animationDrawable.stop();
            }

        }

    }

    /**
     * Stores the path and redraws, so the next bind of the matching row restarts its animation.
     */
    public void completionListenerClickBycontinuit(String currentPlayPath) {
        this.currentPlayPath = currentPlayPath;
        isAnimation = true;
        voicehandler_left.sendEmptyMessage(REFRESH_LIST);
    }

    public void clickMethod(final int position, final ViewHolder viewHolder,
                            final String messageType, final LinearLayout v,
                            final ImageView mViewImage, final JSONObject mesJO,
                            final int isRead, final UPFileDispose dispose) {
        // Long-pressing a text message offers copy or delete. Every other type only asks to
        // confirm the delete. position is the row's index at bind time.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (messageType.equals("text")) {
                    BaseDialog baseDialog = new BaseDialog(context, "list_choose", 200, null);
                    baseDialog.setCancelable(true);
                    baseDialog.setCanceledOnTouchOutside(true);
                    baseDialog.setTitleText("\u64cd\u4f5c\u4fe1\u606f");
                    baseDialog.setChooseItem(mItems2, 16, new BaseDialogChooseListener() {
                        @Override
                        public void OnItemClick(Dialog dialog, View view, int itemPosition) {
                            dialog.dismiss();
                            if (itemPosition == 0) {
                                copyMsg(position);
                            } else if (itemPosition == 1) {
                                deleteMsg(position);
                            }
                        }
                    });
                    baseDialog.show();
                } else {
                    BaseDialog baseDialog = new BaseDialog(context, "base", 200, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View view, String text) {
                            dialog.dismiss();
                            if (view.getId() == R.id.dialogsure) {
                                deleteMsg(position);
                            }
                        }
                    });
                    baseDialog.setContentText("\u786e\u5b9a\u5220\u9664\u8be5\u6761\u6d88\u606f\uff1f");
                    baseDialog.setTitleText("\u64cd\u4f5c\u4fe1\u606f");
                    baseDialog.show();
                }
                return true;
            }
        };

        // The same listener covers the bubble and the media image, so either one opens the menu.
        v.setOnLongClickListener(longClickListener);
        mViewImage.setOnLongClickListener(longClickListener);

        // Opens the list of group members who read the message
        viewHolder.item_is_read_group_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The reader string comes from CoreDB by the payload's session and message ids. If
                // group_info fails to parse, the empty object yields "" for the member list.
                String readerStr = CoreDB.getReader(mesJO.optString("session_id"), mesJO.optString("msg_id"));
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(mesJO.optString("group_info"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                bundle.putString("userIds", jsonObject.optString("now_group_members"));
                bundle.putString("reader", readerStr);
                bundle.putInt("isRead", isRead);
                bundle.putInt("now_group_number", Integer.valueOf(mesJO.optString("now_group_number")));
                IntentDispose.startActivity(context, Activity_Isread_List.class, bundle);
            }
        });

        // After confirmation, the spinner starts before sending. Text is resent through sendMsg
        // with the original msg_id, type, content and payload, and every other type through
        // sendFileMethod with the whole payload. contentJO stays null if the content is not JSON.
        viewHolder.resend_msg_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseDialog baseDialog = new BaseDialog(context, "base", 200, new BaseDialogListener() {
                    @Override
                    public void OnClick(Dialog dialog, View view, String text) {
                        dialog.dismiss();
                        if (view.getId() == R.id.dialogsure) {
                            JSONObject contentJO = null;
                            try {
                                contentJO = new JSONObject(mesJO.optString("content"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            viewHolder.resend_msg_iv.setVisibility(View.GONE);
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.img_animation);
                            animation.setInterpolator(new LinearInterpolator());
                            viewHolder.sending_msg_iv.startAnimation(animation);
                            viewHolder.sending_msg_iv.setVisibility(View.VISIBLE);
                            if (messageType.equals("text")) {
                                context.sendMsg("", mesJO.optString("msg_id"), mesJO.optString("type"), "", true, true, contentJO, mesJO);
                            } else {
                                context.sendFileMethod(mesJO);
                            }
                        }
                    }
                });
                baseDialog.setContentText("\u662f\u5426\u91cd\u53d1\u6b64\u6d88\u606f\uff1f");
                baseDialog.setTitleText("\u64cd\u4f5c\u4fe1\u606f");
                baseDialog.show();
            }
        });

        // Own rows show the payload's avatar. Rows from other users in a group offer a three-item
        // menu where index 0 shows the avatar, 1 opens a private chat and 2 only dismisses.
        viewHolder.vHeadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The side is recomputed from the position captured at bind time.
                int currLayoutType = getItemViewType(position);
                String avatar = mesJO.optString("avatar");
                if (currLayoutType == 0) {
                    ImageDialogShow.startShow(context, avatar, R.drawable.rtc_defaulthead);
                } else {
                    if (mesJO.optString("group_info").isEmpty()) {
                        ImageDialogShow.startShow(context, avatar, R.drawable.rtc_defaulthead);
                    } else {
                        // In a group: choose between viewing the avatar and opening a private chat
                        String[] listStr = {"\u67e5\u770b\u5934\u50cf", "\u6253\u5f00\u79c1\u804a", "\u53d6\u6d88"};
                        BaseDialog baseDialog = new BaseDialog(context, "list_choose", 200, null);
                        baseDialog.setCancelable(true);
                        baseDialog.setCanceledOnTouchOutside(true);
                        baseDialog.setTitleText("\u64cd\u4f5c\u63d0\u793a");
                        baseDialog.setChooseItem(listStr, 16, new BaseDialogChooseListener() {
                            @Override
                            public void OnItemClick(Dialog dialog, View view, int itemPosition) {
                                dialog.dismiss();
                                if (itemPosition == 0) {
                                    ImageDialogShow.startShow(context, avatar, R.drawable.rtc_defaulthead);
                                } else if (itemPosition == 1) {
                                    GroupMemberBean bean = new GroupMemberBean();
                                    bean.setUser_id(mDatas.get(position).getFromId());
                                    bean.setName(mesJO.optString("user_name"));
                                    bean.setAvatar(avatar);
                                    openChatC2C(context, bean);
                                }
                            }
                        });
                        baseDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Opens a private chat with the given member, creating the conversation if needed.
     */
    public void openChatC2C(Context context, GroupMemberBean groupMemberBean) {
        // The loading dialog is closed on the existing-chat path, inside the create callback and
        // on any exception.
        AppHelperBase.showLoadingDialog(context, "\u6253\u5f00\u79c1\u804a\u4e2d...");
        try {
            final String sessionId = groupMemberBean.getUser_id();
            final String sessionImgUrl = groupMemberBean.getAvatar();
            final String sessionName = groupMemberBean.getName();

            String temSessionId = "";
            String temUserId = "";
            // replaceAll reads MLOC.projectTag as a regular expression when stripping it from both
            // ids.
            if (sessionId.contains(MLOC.projectTag)) {
                temSessionId = sessionId.replaceAll(MLOC.projectTag, "");
            } else {
                temSessionId = sessionId;
            }
            if (MLOC.userId.contains(MLOC.projectTag)) {
                temUserId = MLOC.userId.replaceAll(MLOC.projectTag, "");
            } else {
                temUserId = MLOC.userId;
            }

            // Conversation id is built from both ids in a fixed order
            String subStr = NumAddSubMulDiv.subStr(temUserId, temSessionId);
            // If subStr's result parses to a positive integer, the other user's id comes first;
            // otherwise the own id does, so both users derive the same id. A non-integer result
            // throws into the catch.
            final String finalGroupId = Integer.valueOf(subStr) > 0 ? MLOC.projectTag + temSessionId + temUserId : MLOC.projectTag + temUserId + temSessionId;
            boolean querySome = CoreDB.isExistenceC2C(sessionId);
            if (querySome) {
                // CoreDB.MSG_TABLE is switched to that user's table before the chat screen opens.
                CoreDB.MSG_TABLE = "allMsgTable_" + sessionId;
                Intent intent2 = new Intent(context, C2CActivity.class);
                intent2.putExtra("session_id", sessionId);
                intent2.putExtra("group_info", "");
                intent2.putExtra("group_id", sessionId);
                intent2.putExtra("conversation_id", finalGroupId);
                context.startActivity(intent2);
                AppHelperBase.closeLoadingDialog(context);
                return;
            }

            // With no stored chat, a two-member group is created on the server, holding the
            // current user and the tapped member, under finalGroupId.
            JSONArray users = new JSONArray();
            JSONObject userSelf = new JSONObject();
            userSelf.put("user_id", MLOC.userId);
            userSelf.put("name", MLOC.userName);
            userSelf.put("avatar", MLOC.userAvatar);
            JSONObject userOther = new JSONObject();
            userOther.put("user_id", sessionId);
            userOther.put("name", sessionName);
            userOther.put("avatar", sessionImgUrl);
            users.put(userSelf);
            users.put(userOther);
            JSONObject infoJO = new JSONObject();
            infoJO.put("group_id", finalGroupId);
            infoJO.put("avatar", sessionImgUrl);
            infoJO.put("users", users);
            RetrofitHelper.Retrofit_CreateGroup(infoJO, new RetrofitHelper.RetrofitResultInterface() {
                @Override
                public void Result(boolean resultFlag, int code, String data, String msg, String tag) {
                    try {
                        if (resultFlag && code == 200) {
                            // The history entry stores time in seconds, the 10-digit form that
                            // setFileView scales up.
                            String time = (System.currentTimeMillis() / 1000) + "";
                            HistoryBean historyBean = new HistoryBean();
                            historyBean.setType("group");
                            historyBean.setLastTimeLong(Long.valueOf(time));
                            historyBean.setLastMsg("");
                            historyBean.setSessionID(sessionId);
                            historyBean.setConversation_id(finalGroupId);
                            historyBean.setGroupId(sessionId);
                            historyBean.setGroupName(sessionName);
                            historyBean.setGroup_avatar(sessionImgUrl);
                            historyBean.setNewMsgCount(1);
                            MLOC.addHistory(historyBean, true);
                            MLOC.updateHistory(historyBean);
                            CoreDB.updateHistoryAvatar(historyBean);
                            // The new chat's message table is created before the screen opens.
                            CoreDB.createMsgTable(sessionId);

                            ((Activity) context).finish();
                            Intent intent2 = new Intent(context, C2CActivity.class);
                            intent2.putExtra("session_id", sessionId);
                            intent2.putExtra("group_info", "");
                            intent2.putExtra("group_id", sessionId);
                            intent2.putExtra("conversation_id", finalGroupId);
                            context.startActivity(intent2);

                        } else {
                            AppHelperBase.showToast(context, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppHelperBase.closeLoadingDialog(context);
                }

                @Override
                public void Progress(long progress) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppHelperBase.closeLoadingDialog(context);
        }
    }

    public void copyMsg(int position) {
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            DES3 des = new DES3();
            // Only text messages yield text; any other type copies an empty string, and the toast
            // still shows.
            JSONObject msgJO = new JSONObject(des.decode(mDatas.get(position).getMsg()));
            JSONObject contentJO = new JSONObject(msgJO.optString("content"));
            String type = msgJO.optString("type");
            String copeTex = "";
            if (type.equals("text")) {
                copeTex = contentJO.optString("text");
            }
            cmb.setText(copeTex);
            Toast.makeText(context, "\u6d88\u606f\u5df2\u590d\u5236", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteMsg(int position) {
        try {
            // Keep the playing voice index in sync with the removed row
            if (voicepos == position) {
                // Deleting the playing row stops playback. Deleting an earlier row shifts the
                // index down.
                stopVoice();
            } else {
                if (voicepos > position) {
                    voicepos--;
                }
            }
            // For voice, picture and video messages, the local file named in filePath is removed
            // from disk when it exists.
            DES3 des = new DES3();
            JSONObject mesJO = new JSONObject(des.decode(mDatas.get(position).getMsg()));
            if (mesJO.optString("type").equals("voice") || mesJO.optString("type").equals("pic") || mesJO.optString("type").equals("short")) {
                JSONObject contentJO = new JSONObject(mesJO.optString("content"));
                String filePath = contentJO.optString("filePath");
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            // The id is read before the row is removed, since the stored record is deleted by it
            // afterwards.
            String MsgId = mDatas.get(position).getMsgId();
            mDatas.remove(position);
            notifyDataSetChanged();
            // MLOC.deleteMsg works on the table selected last: select this chat's own first
            CoreDB.createMsgTable(context.session_id);
            // Deletes the stored record by its message id.
            MLOC.deleteMsg(MsgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Shows a full-width popup anchored at the top of the screen that lists group conversations, with
 * search, mark-read and delete-by-long-press. The constructor sizes the window from the real
 * screen height, inflates the layout, looks up views, wires view listeners, registers four AEvent
 * events, then calls init, which registers a package-scoped broadcast receiver and loads the first
 * data. show, the receiver and AEvent events all lead to onResumeDialog. AEvent events reach it
 * through the handler. onResumeDialog reloads mHistoryList from MLOC unless KeepLiveService
 * reports a sync, and it resets the search UI. mHistoryList holds every row and searchList a
 * filtered subset, and the adapter is pointed at one or the other.
 */
package com.elbefen.imstarrtc.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.activity.C2CActivity;
import com.elbefen.imstarrtc.adapter.MsgListAdapter;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.BaseDialogChooseListener;
import com.elbefen.imstarrtc.helper.DataDispose;
import com.elbefen.imstarrtc.helper.KeyBoardOper;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.imstarrtc.helper.ToFistLetter;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.utils.IEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements IEventListener so that AEvent can deliver the events registered in addListener_core
 * to dispatchEvent.
 */
public class Popup_MsgList extends PopupWindow implements IEventListener {
    private ListView vHistoryList;
    /**
     * Created once in init, then cleared and refilled in place by onResumeDialog and
     * clearListData, so the adapter and the search filter keep reading the same list object.
     */
    private List<HistoryBean> mHistoryList;

    private MsgListAdapter listAdapter;
    private Context context;
    /**
     * Filled from the tapped row on item click. group_id is also taken from getSessionID, so it
     * holds the same value as session_id.
     */
    private String session_id;
    private String groupInfo;
    private String group_id;
    /**
     * Long-press menu entries. Index 0 marks the row read and index 1 deletes it, matching the
     * which values checked in OnItemClick.
     */
    final String[] mItems2 = {"标记已读", "删除该聊天"};

    private MyReceiver receiver;
    private View contentView;
    /**
     * Read in init to show or hide title_left_btn.
     */
    boolean isShowBackIcon = false;
    private LinearLayout empty_ll;

    private RelativeLayout search_view;
    private EditText search_view_edit;
    private ImageView search_view_btn;
    private TextView search_view_cancel;
    private ImageView search_view_del;

    /**
     * Cleared and refilled from mHistoryList each time the IME search action fires. Its entries
     * are the same bean objects as in mHistoryList.
     */
    private List<HistoryBean> searchList;//搜索列表

    /**
     * The height passed here is not used as the window height, because the four-argument
     * constructor computes its own.
     */
    public Popup_MsgList(Activity activity, boolean isShowBackIcon) {
        this(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, isShowBackIcon);
    }

    /**
     * 带返回的构造函数
     */
    public Popup_MsgList(Activity context, int width, int height, boolean isBack) {
        this.context = context;
        isShowBackIcon = isBack;
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(false);

        //获取屏幕高度，适配全面屏
        Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            // 可能有虚拟按键的情况
            defaultDisplay.getRealSize(outPoint);
        } else {
            // 不可能有虚拟按键
            defaultDisplay.getSize(outPoint);
        }
        int maxApplicationHeight = outPoint.y;

        // 导航栏高度
        int navigationBarHeight = AppHelperBase.getNavigationBarHeight(context);
        int statusBarHeight = AppHelperBase.getStatusBarHeight(context);
        // Example: real height 2340px, status bar 80px, 51dp at density 3 is 153px, navigation bar
        // 130px, giving 2340 - 80 - 153 - 130 = 1977px.
        int finalPopupWindowHeight;
        // Height is the real screen height minus the status bar, 51dp and any navigation bar.
        if (navigationBarHeight > 0) {
            // 如果有导航栏，无法根据statusBarHeight和navigationBarHeight区分当前是底部导航还是隐藏导航。
            // 隐藏导航，就是全面屏，底部有一个“不”那么明显的手势区域。
            finalPopupWindowHeight = maxApplicationHeight - statusBarHeight - DataDispose.dip2px(context, 51) - navigationBarHeight;
        } else {
            finalPopupWindowHeight = maxApplicationHeight - statusBarHeight - DataDispose.dip2px(context, 51);
        }
        setWidth(width);
        setHeight(finalPopupWindowHeight);

        // 点击弹窗下方区域时关闭弹窗
        final float[] x = new float[1];
        final float[] y = new float[1];

        setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event Y is relative to the popup, so a value above finalPopupWindowHeight
                // means the touch landed below the window.
                int Y = (int) event.getY();
                // 弹窗内的触摸交给弹窗自身处理
                if (Y <= finalPopupWindowHeight) {

                    return false;
                }
                // Only touches below the window get here. DOWN records the point, and UP dismisses
                // only if the finger moved under 30dp on both axes, so a drag does not close the
                // popup. Returning true consumes every such event.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x[0] = event.getX();
                        y[0] = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float mx = event.getX();
                        float my = event.getY();
                        if (Math.abs(mx - x[0]) < DataDispose.dip2px(context, 30) &&
                                Math.abs(my - y[0]) < DataDispose.dip2px(context, 30))
                            dismiss(); // 响应点击
                        break;
                }

                return true;
            }
        });

        setBackgroundDrawable(new BitmapDrawable());

        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.popup_msglist, null);
        setContentView(contentView);

        // getViewId must run first, because addListener and init use the view fields, and init
        // creates the adapter that onResumeDialog needs.
        getViewId();
        addListener();
        addListener_core();
        init();
        setOnDismissListener(null);
    }

    /**
     * show显示出来时要保证里面的数据是最新的
     */

    public void show() {

        showAtLocation(contentView, Gravity.TOP, 0, 0);
        // Refreshes after the window is shown, which also clears any leftover search text.
        onResumeDialog();
    }

    /**
     * The receiver and the event listeners are removed when the popup is dismissed, then the
     * given listener (if any) is told. The constructor sets none, so a popup is cleaned up on
     * dismiss even if no caller ever sets one.
     */
    @Override
    public void setOnDismissListener(final OnDismissListener onDismissListener) {
        // Each call replaces the previous wrapper, and every wrapper does the same cleanup, so at
        // most one caller listener is notified.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // 处理销毁事件
                context.unregisterReceiver(receiver);
                AEvent.removeListener("AEVENT_UPDATE_MSG_LIST", Popup_MsgList.this);
                AEvent.removeListener("AEVENT_GROUP_GOT_MEMBER_LIST", Popup_MsgList.this);
                AEvent.removeListener("AEVENT_GROUP_REV_MSG", Popup_MsgList.this);
                AEvent.removeListener("AEVENT_C2C_REV_MSG", Popup_MsgList.this);
                // The caller's listener runs after the receiver and the AEvent listeners are
                // removed.
                if (onDismissListener != null) onDismissListener.onDismiss();
            }
        });
    }

    /**
     * Called from the constructor. Beyond wiring the receiver and adapter, it clears the global
     * MLOC.hasNewC2CMsg flag when the list is created.
     */
    public void init() {
        receiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The action is the package name plus a suffix. MyReceiver checks the same string, so the
        // two must stay equal.
        intentFilter.addAction(context.getPackageName() + ".updateDataMsgList");
        context.registerReceiver(receiver, intentFilter);

        if (isShowBackIcon) {
            contentView.findViewById(R.id.title_left_btn).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.title_left_btn).setVisibility(View.GONE);
        }
        mHistoryList = new ArrayList<>();
        searchList = new ArrayList<HistoryBean>();
        // empty_ll must already be looked up by getViewId when the adapter is created here.
        listAdapter = new MsgListAdapter(context, empty_ll);
        vHistoryList.setAdapter(listAdapter);
        MLOC.hasNewC2CMsg = false;
        onResumeDialog();
    }

    public void getViewId() {
        vHistoryList = (ListView) contentView.findViewById(R.id.history_list);
        empty_ll = (LinearLayout) contentView.findViewById(R.id.empty_ll);

        search_view = (RelativeLayout) contentView.findViewById(R.id.search_view);
        search_view_edit = (EditText) contentView.findViewById(R.id.search_view_edit);
        search_view_btn = (ImageView) contentView.findViewById(R.id.search_view_btn);
        search_view_cancel = (TextView) contentView.findViewById(R.id.search_view_cancel);
        search_view_del = (ImageView) contentView.findViewById(R.id.search_view_del);
    }

    public void addListener() {
        contentView.findViewById(R.id.title_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        vHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the adapter's current data, which is searchList while filtering,
                // so position matches the row the user sees.
                HistoryBean bean = (HistoryBean) listAdapter.getItem(position);
                // Makes the same MLOC.addHistory(bean, true) call that the "mark read" menu entry
                // uses.
                MLOC.addHistory(bean, true);
                session_id = bean.getSessionID();
                groupInfo = bean.getGroupInfo();
                group_id = bean.getSessionID();
                String conversation_id = bean.getConversation_id();
                // CoreDB.MSG_TABLE is global and set before the chat starts, so the next reader
                // uses this conversation's table.
                CoreDB.MSG_TABLE = "allMsgTable_" + group_id;
                Intent intent = new Intent(context, C2CActivity.class);
                intent.putExtra("session_id", session_id);
                intent.putExtra("group_info", groupInfo);
                intent.putExtra("group_id", group_id);
                intent.putExtra("conversation_id", conversation_id);
                context.startActivity(intent);
            }
        });

        vHistoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {

                BaseDialog deleteDialog = new BaseDialog(context, "list_choose", 200, null);
                deleteDialog.setCancelable(true);
                deleteDialog.setCanceledOnTouchOutside(true);
                deleteDialog.setTitleText("操作信息");
                deleteDialog.setChooseItem(mItems2, 16, new BaseDialogChooseListener() {

                    @Override
                    public void OnItemClick(Dialog dialog, View view, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            MLOC.addHistory((HistoryBean) listAdapter.getItem(position), true);
                            // Redraws only that row's badge instead of reloading the whole list.
                            updateItem(position);
                        } else if (which == 1) {
                            deleteMsg(position);
                        }
                    }
                });
                deleteDialog.show();
                return true;
            }
        });

        search_view_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 防止快速点击
                if (!AppHelperBase.clickCanContinue(500))
                    return;
                // 出现事件
                Animation animation = AnimationUtils.loadAnimation(context,
                        R.anim.searchshow_anim);
                search_view.startAnimation(animation);
                search_view.setVisibility(View.VISIBLE);
                search_view_btn.setVisibility(View.GONE);
                search_view_cancel.setVisibility(View.VISIBLE);
                KeyBoardOper.editTextShowKeyBoard(search_view_edit);
            }
        });
        search_view_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 防止快速点击
                if (!AppHelperBase.clickCanContinue(500))
                    return;
                // 消失事件
                Animation animation = AnimationUtils.loadAnimation(context,
                        R.anim.searchhidden_anim);
                search_view.startAnimation(animation);
                search_view.setVisibility(View.GONE);
                search_view_btn.setVisibility(View.VISIBLE);
                search_view_cancel.setVisibility(View.GONE);

                // The box is cleared before searchCancel restores the full list, so the next open
                // starts empty.
                if (!search_view_edit.getText().toString().isEmpty()) {
                    search_view_edit.setText("");
                }

                KeyBoardOper.hideKeyBoard(context, search_view_btn);
                searchCancel();
            }
        });

        search_view_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text does not change the list. The rows only change on the IME
                // search action or on cancel.
                search_view_edit.setText("");
            }
        });

        search_view_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Filtering runs only when the IME search key is pressed, not on each keystroke.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        String keyword = search_view_edit.getText().toString();
                        searchList.clear();
                        // An empty keyword shows the full list again.
                        if (keyword.isEmpty()) {
                            listAdapter.setmDatas(mHistoryList);
                        } else {
                            int size = mHistoryList.size();
                            for (int index = 0; index < size; index++) {
                                String groupName = mHistoryList.get(index).getGroupName();
                                // 按名称、拼音及拼音首字母匹配
                                if (groupName.indexOf(keyword) >= 0 ||
                                        ToFistLetter.getPinYin(groupName).toUpperCase().indexOf(keyword) >= 0 ||
                                        ToFistLetter.getPinYin(groupName).indexOf(keyword) >= 0 ||
                                        ToFistLetter.getAllFirstLetter(groupName).toUpperCase().indexOf(keyword) >= 0 ||
                                        ToFistLetter.getAllFirstLetter(groupName).indexOf(keyword) >= 0
                                ) {
                                    searchList.add(mHistoryList.get(index));
                                }
                                listAdapter.setmDatas(searchList);
                            }
                        }
                        // title_text only serves as the view whose window the keyboard is hidden
                        // from.
                        KeyBoardOper.hideKeyBoard(context, (TextView) contentView.findViewById(R.id.title_text));
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Points the adapter back at the full list, dropping the filtered view.
     */
    public void searchCancel() {
        listAdapter.setmDatas(mHistoryList);
    }

    /**
     * Repaints one row's unread badge in place. Off-screen rows are skipped and get drawn by the
     * adapter when they scroll in.
     */
    public void updateItem(int index){
        // offset is the child index among the on-screen rows. For example, index 7 with the first
        // visible position 5 gives child 2.
        int visiblePos = vHistoryList.getFirstVisiblePosition();
        int offset = index-visiblePos;
        // Rows outside the visible range have no child view, so they are left for the adapter to
        // draw when scrolled in.
        if(index < visiblePos || index > vHistoryList.getLastVisiblePosition()) return;
        MsgListAdapter.ViewHolder holder = (MsgListAdapter.ViewHolder) vHistoryList.getChildAt(offset).getTag();
        HistoryBean bean = (HistoryBean) listAdapter.getItem(index);
        // INVISIBLE hides the badge but keeps its space, so the row layout does not shift.
        if(bean.getNewMsgCount() == 0){
            holder.vCount.setVisibility(View.INVISIBLE);
        }
        else{
            holder.vCount.setText(""+bean.getNewMsgCount());
            holder.vCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 删除操作
     *
     * @param position
     */
    private void deleteMsg(int position) {
        // The bean is taken before the request, so later changes to the list cannot change which
        // conversation is removed.
        final HistoryBean bean = (HistoryBean) listAdapter.getItem(position);
        AppHelperBase.showLoadingDialog(context, "");
        AppHelperBase.ThreadMethod(context, new AppHelperBase.ThreadInterface() {

            @Override
            public String getData() {
                // Asks the server, through http_updateGroupMember with the conversation ID and the
                // current user ID, to take this user out of the conversation.
                String conversation_id = bean.getConversation_id();
                String msg = NetInterfaceLayer.http_updateGroupMember(conversation_id, MLOC.userId);
                return msg;
            }

            @Override
            public void setData(String resultString) {
                try {
                    JSONObject jsonObjectRoot = new JSONObject(resultString);
                    // Only code 200 counts as success. The local cleanup then switches MSG_TABLE,
                    // drops the row, deletes MLOC history and app files for the session, and fires
                    // AEVENT_UPDATE_MSG_LIST. This popup also receives that event, so it then
                    // reloads.
                    if (jsonObjectRoot.optInt("code") == 200) {
                        session_id = bean.getSessionID();
                        CoreDB.MSG_TABLE = "allMsgTable_" + session_id;
                        // This works even while filtering, because the adapter's bean is the same
                        // object held in mHistoryList. The adapter then shows the full list.
                        mHistoryList.remove(bean);
                        listAdapter.setmDatas(mHistoryList);
                        MLOC.deleteMsgList(session_id);
                        AppFileSystem.clearAppDataById(session_id);
                        AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST", true, null);
                    } else {
                        AppHelperBase.showToast(context, jsonObjectRoot.optString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelperBase.showToast(context, "删除失败");
                }

                // Placed after the try/catch, so the loading dialog closes on success, server
                // error and exception alike.
                AppHelperBase.closeLoadingDialog(context);
            }
        });
    }


    /**
     * Returns silently if either the list or the adapter has not been created.
     */
    public void clearListData() {
        if (mHistoryList == null || listAdapter == null)
            return;
        mHistoryList.clear();
        listAdapter.setmDatas(mHistoryList);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The title first shows the fetching text. If KeepLiveService is still syncing, the rows and
     * that title stay as they are, and only the search UI is reset. Otherwise the title is
     * restored and the rows are reloaded from MLOC's "group" history.
     */
    private void onResumeDialog() {
        ((TextView) contentView.findViewById(R.id.title_text)).setText("会话列表(消息获取中...)");
        Log.e("uni交互:", "onResumeDialog中isSyncDate：" + KeepLiveService.isSyncDate);
        if (!KeepLiveService.isSyncDate) {
            ((TextView) contentView.findViewById(R.id.title_text)).setText("会话列表");
            mHistoryList.clear();
            List<HistoryBean> historyList = MLOC.getHistoryList("group");
            // A null or empty result leaves the list empty.
            if (historyList != null && historyList.size() > 0) {
                mHistoryList.addAll(historyList);
            }
            listAdapter.setmDatas(mHistoryList);
            listAdapter.notifyDataSetChanged();
        }

        // Runs on every refresh, so any search in progress is reset: the search view and cancel
        // are hidden and the search button shown.
        search_view_edit.setText("");
        search_view.setVisibility(View.GONE);
        search_view_btn.setVisibility(View.VISIBLE);
        search_view_cancel.setVisibility(View.GONE);
    }

    /**
     * These four events must match the four removed in the dismiss wrapper, or a listener would
     * outlive the popup.
     */
    private void addListener_core() {
        AEvent.addListener("AEVENT_UPDATE_MSG_LIST", this);
        AEvent.addListener("AEVENT_GROUP_GOT_MEMBER_LIST", this);
        AEvent.addListener("AEVENT_GROUP_REV_MSG", this);
        AEvent.addListener("AEVENT_C2C_REV_MSG", this);
    }

    /**
     * Every handled event ends by posting UPLOAD_DATA1, so the reload runs on the handler's thread
     * rather than the caller's.
     */
    @Override
    public void dispatchEvent(String aEventID, boolean success, Object eventObj) {
        switch (aEventID) {
            case "AEVENT_GROUP_GOT_MEMBER_LIST": {
                try{
                    // eventObj must be JSON text with a group_id. A null or malformed object is
                    // caught and only logged.
                    JSONObject root = new JSONObject(eventObj.toString());
                    String group_id = root.optString("group_id");
                    for(int i = 0 ;i < mHistoryList.size();i++){
                        if(mHistoryList.get(i).getGroupId().equals(group_id)){
                            // Only the first row with that group ID gets its badge redrawn.
                            updateItem(i);
                            break;
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                // A full reload follows whether or not the badge update succeeded.
                handler.sendEmptyMessage(UPLOAD_DATA1);
                break;
            }
            case "AEVENT_UPDATE_MSG_LIST":
            case "AEVENT_GROUP_REV_MSG":
            case "AEVENT_C2C_REV_MSG":{
                handler.sendEmptyMessage(UPLOAD_DATA1);
                break;
            }
        }
    }

    private final int UPLOAD_DATA1 = 1;
    /**
     * Created without a Looper, so it is bound to the looper of the thread that builds the popup.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1: {
                    onResumeDialog();//刷新数据源
                    break;
                }
            }
        }
    };

    /**
     * Every matching broadcast triggers a refresh.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Popup_MsgList.this.context is used because the onReceive parameter named context
                // hides the field.
                if (action.equals(Popup_MsgList.this.context.getPackageName() + ".updateDataMsgList")) {
                    // A missing or non-JSON "data" extra is only logged, and the refresh below
                    // runs either way.
                    try {
                        Bundle bundle = intent.getExtras();
                        String msg = bundle.getString("data");
                        new JSONObject(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onResumeDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

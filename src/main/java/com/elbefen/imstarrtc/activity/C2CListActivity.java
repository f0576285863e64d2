/*
 * Shows the conversation list loaded by MLOC.getHistoryList("group") and lets the user open, mark
 * read, delete or search conversations. onCreate finds the views, then init builds the lists, the
 * adapter and a broadcast receiver, then AEvent and view listeners are attached. Every refresh
 * path ends in onResume: AEvent events through the handler, the updateDataMsgList broadcast and
 * the normal lifecycle. onResume reloads mHistoryList unless KeepLiveService.isSyncDate is set,
 * and it always resets the search bar. AEvent listeners are added in onCreate and onRestart and
 * removed in onStop, while the receiver is held from init until onDestroy.
 */
package com.elbefen.imstarrtc.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.MsgListAdapter;
import com.elbefen.imstarrtc.bean.HistoryBean;
import com.elbefen.imstarrtc.database.CoreDB;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.BaseDialogChooseListener;
import com.elbefen.imstarrtc.helper.KeyBoardOper;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.imstarrtc.helper.SystemBarTintManager;
import com.elbefen.imstarrtc.helper.ToFistLetter;
import com.elbefen.imstarrtc.listener.ScreenShotListenManager;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.utils.AEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 一对一会话列表
 */

public class C2CListActivity extends BaseActivity {
    /**
     * Set to this activity and used for the adapter, dialogs, toasts and the receiver's
     * package-name check.
     */
    Context context;
    public LinearLayout empty_ll;
    /**
     * mHistoryList is the full list and searchList is the filtered subset. The adapter is switched
     * between the two with setmDatas.
     */
    private List<HistoryBean> mHistoryList;//会话列表
    private List<HistoryBean> searchList;//搜索结果列表
    private ListView vHistoryList;//会话列表对象
    private MsgListAdapter listAdapter;//会话列表Adapter对象
    public RelativeLayout search_view;//搜索页面
    public EditText search_view_edit;//搜索页面Edit
    private ImageView search_view_btn;//搜索按钮
    private TextView search_view_cancel;//搜索取消按钮
    public ImageView search_view_del;//搜索清空按钮
    private String session_id;
    private String groupInfo;
    private String group_id;
    /**
     * Long-press menu labels. Index 0 marks read and index 1 deletes, matching the branches in the
     * dialog listener.
     */
    final String[] mItems2 = {"标记已读", "删除该聊天"};
    private String Newfileolder;
    private ScreenShotListenManager screenShotListenManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c2c_list);
        SystemBarTintManager.setSystemTitleColorResource(C2CListActivity.this, R.color.white, true);
        // Order matters. init and addListener use the view fields, so getViewId must run before
        // them.
        getViewId();
        init();
        addListener_core();
        addListener();
    }

    //初始化必要的默认参数和状态
    public void init() {
        // Registered here and unregistered in onDestroy. The action is prefixed with the package
        // name, and MyReceiver compares against the same string.
        receiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".updateDataMsgList");
        registerReceiver(receiver, intentFilter);

        mHistoryList = new ArrayList<>();
        searchList = new ArrayList<>();
        // The adapter receives empty_ll, which is only non-null after getViewId.
        listAdapter = new MsgListAdapter(context, empty_ll);
        vHistoryList.setAdapter(listAdapter);

        MLOC.hasNewC2CMsg = false;
        search_view_edit.setHint("搜索会话名...");
        search_view_btn.setVisibility(View.VISIBLE);
    }

    //添加页面控件监听器
    public void addListener() {
        findViewById(R.id.title_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the adapter's current data. During a search, position therefore
                // refers to searchList, not mHistoryList.
                HistoryBean bean = (HistoryBean) listAdapter.getItem(position);
                MLOC.addHistory(bean, true);
                session_id = bean.getSessionID();
                groupInfo = bean.getGroupInfo();
                group_id = bean.getSessionID();
                String conversation_id = bean.getConversation_id();
                // The message table is a shared static that C2CActivity relies on. It must be set
                // before the activity starts. group_id is taken from the session id, not from
                // getGroupId.
                CoreDB.MSG_TABLE = "allMsgTable_" + group_id;
                // The extras and the static table name above are how C2CActivity learns which
                // conversation to show.
                Intent intent = new Intent(C2CListActivity.this, C2CActivity.class);
                intent.putExtra("session_id", session_id);
                intent.putExtra("group_info", groupInfo);
                intent.putExtra("group_id", group_id);
                intent.putExtra("conversation_id", conversation_id);
                startActivity(intent);
            }

        });

        vHistoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                BaseDialog myDialog = new BaseDialog(context, "list_choose", 200, null);
                myDialog.setCancelable(true);
                myDialog.setCanceledOnTouchOutside(true);
                myDialog.setTitleText("操作信息");
                myDialog.setChooseItem(mItems2, 16, new BaseDialogChooseListener() {

                    @Override
                    public void OnItemClick(Dialog dialog, View v, int index2) {
                        dialog.dismiss();
                        // After the addHistory call, updateItem redraws only this row's badge if
                        // it is on screen, without reloading the list.
                        if (index2 == 0) {//标记已读
                            MLOC.addHistory((HistoryBean) listAdapter.getItem(position), true);
                            updateItem(position);
                        } else if (index2 == 1) {//删除该会话
                            deleteMsg(position);
                        }
                    }
                });
                myDialog.show();
                return true;
            }

        });

        //搜索开始
        search_view_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns early when AppHelperBase.clickCanContinue(500) refuses, so rapid
                // repeated taps do not replay the animation.
                if (!AppHelperBase.clickCanContinue(500)) return;
                Animation searchshow_anim = AnimationUtils.loadAnimation(context, R.anim.searchshow_anim);
                search_view.startAnimation(searchshow_anim);
                search_view.setVisibility(View.VISIBLE);
                search_view_btn.setVisibility(View.GONE);
                search_view_cancel.setVisibility(View.VISIBLE);
                KeyBoardOper.editTextShowKeyBoard(search_view_edit);
            }

        });

        //搜索取消
        search_view_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppHelperBase.clickCanContinue(500)) return;
                Animation searchhidden_anim = AnimationUtils.loadAnimation(context, R.anim.searchhidden_anim);
                search_view.startAnimation(searchhidden_anim);
                search_view.setVisibility(View.GONE);
                search_view_btn.setVisibility(View.VISIBLE);
                search_view_cancel.setVisibility(View.GONE);
                // The text is cleared before searchCancel restores the full list, so reopening
                // search starts empty.
                if (!search_view_edit.getText().toString().isEmpty())
                    search_view_edit.setText("");

                KeyBoardOper.hideKeyBoard(context, search_view_btn);
                searchCancel();
            }

        });

        search_view_del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text does not restore the full list by itself. That happens on the
                // next search action with an empty key, on cancel, or on the next refresh.
                search_view_edit.setText("");
            }

        });

        search_view_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // An empty key restores the full list. Otherwise a conversation matches if
                        // the key is a substring of its name, its pinyin, or its first letters,
                        // each checked as returned and upper-cased. The key itself is not
                        // case-converted, so a lower-case key only matches the strings as
                        // ToFistLetter returns them.
                        String key = search_view_edit.getText().toString();
                        searchList.clear();
                        if (key.isEmpty()) {
                            listAdapter.setmDatas(mHistoryList);
                            KeyBoardOper.hideKeyBoard(context, ((TextView) findViewById(R.id.title_text)));
                            return true;
                        }
                        for (int i = 0; i < mHistoryList.size(); i++) {
                            String groupName = mHistoryList.get(i).getGroupName();
                            if (groupName.indexOf(key) >= 0
                                    || ToFistLetter.getPinYin(groupName).toUpperCase().indexOf(key) >= 0
                                    || ToFistLetter.getPinYin(groupName).indexOf(key) >= 0
                                    || ToFistLetter.getAllFirstLetter(groupName).toUpperCase().indexOf(key) >= 0
                                    || ToFistLetter.getAllFirstLetter(groupName).indexOf(key) >= 0
                                    )
                                searchList.add(mHistoryList.get(i));
                            listAdapter.setmDatas(searchList);
                        }
                        KeyBoardOper.hideKeyBoard(context, ((TextView) findViewById(R.id.title_text)));
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /**
     * 获取页面的控件对象
     */
    public void getViewId() {
        // Each cast must match the view type declared in activity_c2c_list.
        vHistoryList = ((ListView) findViewById(R.id.history_list));
        empty_ll = ((LinearLayout) findViewById(R.id.empty_ll));
        search_view = ((RelativeLayout) findViewById(R.id.search_view));
        search_view_edit = ((EditText) findViewById(R.id.search_view_edit));
        search_view_btn = ((ImageView) findViewById(R.id.search_view_btn));
        search_view_cancel = ((TextView) findViewById(R.id.search_view_cancel));
        search_view_del = ((ImageView) findViewById(R.id.search_view_del));
    }

    /**
     * 搜索取消
     */
    public void searchCancel() {
        // Points the adapter back at the full list. searchList keeps its entries until the next
        // search clears it.
        listAdapter.setmDatas(mHistoryList);
    }

    /**
     * 更新会话列表的Item项
     *
     * @param index
     */
    public void updateItem(int index) {
        // 得到第一个可显示控件的位置
        int visiblePosition = vHistoryList.getFirstVisiblePosition();
        // 只有在可见区域才更新
        if (index >= visiblePosition) {
            // 得到要更新的item的view
            int visibleLast = vHistoryList.getLastVisiblePosition();
            // Only rows between the first and last visible positions have a child view. getChildAt
            // takes the offset from the first visible row, so index 7 with first visible 5 is
            // child 2.
            if (index <= visibleLast) {
                // 从view中取得holder
                MsgListAdapter.ViewHolder holder = (MsgListAdapter.ViewHolder) vHistoryList.getChildAt(index - visiblePosition).getTag();
                HistoryBean hi = (HistoryBean) listAdapter.getItem(index);
                // INVISIBLE hides the badge but keeps its space, so the row layout does not shift.
                if (hi.getNewMsgCount() == 0) {
                    holder.vCount.setVisibility(View.INVISIBLE);
                } else {
                    holder.vCount.setText(hi.getNewMsgCount() + "");
                    holder.vCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 刪除会话列表某行数据
     *
     * @param position
     */
    private void deleteMsg(final int position) {
        // The bean is captured before the request, so the later removal targets this conversation
        // even if the list is reloaded meanwhile.
        final HistoryBean bean = (HistoryBean) listAdapter.getItem(position);
        AppHelperBase.showLoadingDialog(context, "");
        // getData makes the request and setData handles the returned string. Removal and cleanup
        // happen only after a code of 200.
        AppHelperBase.ThreadMethod(context, new AppHelperBase.ThreadInterface() {
            @Override
            public String getData() {
                return NetInterfaceLayer.http_updateGroupMember(bean.getConversation_id(), MLOC.userId);
            }

            @Override
            public void setData(String data) {
                try {
                    // A null or non-JSON response falls into the catch and shows the failure
                    // toast. The loading dialog is closed afterwards in every case.
                    JSONObject json = new JSONObject(data);
                    int statusCode = json.optInt("code");
                    if (statusCode == 200) {
                        session_id = bean.getSessionID();
                        // The shared table name is pointed at this session before its messages are
                        // deleted.
                        CoreDB.MSG_TABLE = "allMsgTable_" + session_id;

                        // Removal uses the bean object itself. Resetting the adapter to
                        // mHistoryList also drops any active search results.
                        mHistoryList.remove(bean);
                        listAdapter.setmDatas(mHistoryList);

                        //***删除会话消息及附件***
                        MLOC.deleteMsgList(session_id);//删除会话消息列表
                        AppFileSystem.clearAppDataById(session_id);//删除用户相关附件

                        //***通知刷新消息列表***
                        AEvent.notifyListener("AEVENT_UPDATE_MSG_LIST", true, null);
                    } else {
                        AppHelperBase.showToast(context, json.optString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelperBase.showToast(context, "删除失败");
                }
                AppHelperBase.closeLoadingDialog(context);
            }
        });
    }

    /**
     * 添加Observer监听器
     */
    private void addListener_core() {
        // Paired with the removals in onStop. onRestart calls this again because onStop removed
        // the listeners.
        AEvent.addListener("AEVENT_UPDATE_MSG_LIST", this);//刷新当前消息列表对象
        AEvent.addListener("AEVENT_GROUP_GOT_MEMBER_LIST", this);//获取群成员信息成功
        AEvent.addListener("AEVENT_GROUP_REV_MSG", this);//收到群消息
        AEvent.addListener("AEVENT_C2C_REV_MSG", this);//收到单聊消息
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        addListener_core();
    }

    /**
     * 销毁Observer监听器
     */
    @Override
    public void onStop() {
        AEvent.removeListener("AEVENT_UPDATE_MSG_LIST", this);
        AEvent.removeListener("AEVENT_GROUP_GOT_MEMBER_LIST", this);
        AEvent.removeListener("AEVENT_GROUP_REV_MSG", this);
        AEvent.removeListener("AEVENT_C2C_REV_MSG", this);
        super.onStop();
    }

    /**
     * 刷新对象
     */
    @Override
    public void onResume() {
        ((TextView) findViewById(R.id.title_text)).setText("会话列表(消息获取中...)");
        // While isSyncDate is true, the title keeps the fetching text and the old list stays
        // shown. A later event or broadcast reloads it.
        if (!KeepLiveService.isSyncDate) {
            ((TextView) findViewById(R.id.title_text)).setText("会话列表");
            mHistoryList.clear();
            List<HistoryBean> l = MLOC.getHistoryList("group");
            if (l != null && l.size() > 0) {
                mHistoryList.addAll(l);
            }
            // The list is cleared and refilled in place, so the adapter keeps the same list
            // object.
            listAdapter.setmDatas(mHistoryList);
        }

        // Each refresh, including one triggered by an event, closes any open search and shows the
        // full list.
        search_view_edit.setText("");
        search_view.setVisibility(View.GONE);
        search_view_btn.setVisibility(View.VISIBLE);
        search_view_cancel.setVisibility(View.GONE);

        super.onResume();
    }

    /**
     * 事件分发
     * @param eventType
     * @param success
     * @param data
     */
    @Override
    public void dispatchEvent(final String eventType, boolean success, Object data) {
        // The base class handles the event before this screen reacts.
        super.dispatchEvent(eventType, success, data);

        switch (eventType) {
            case "AEVENT_GROUP_GOT_MEMBER_LIST"://获取群成员信息成功
                try {
                    JSONObject json = new JSONObject(data.toString());
                    // The loop stops at the first conversation whose group id matches. A JSON
                    // error is only printed, and the reload below still runs.
                    String group_id = json.optString("group_id");
                    for (int i = 0; i < mHistoryList.size(); i++) {
                        if (mHistoryList.get(i).getGroupId().equals(group_id)) {
                            updateItem(i);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A full reload is posted even after the targeted row update.
                handler.sendEmptyMessage(UPLOAD_DATA1);
                break;
            case "AEVENT_GROUP_REV_MSG"://收到群消息
                try {
                    JSONObject json = new JSONObject(data.toString());
                    json.optString("session_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(UPLOAD_DATA1);
                break;
            case "AEVENT_UPDATE_MSG_LIST"://刷新消息列表
                // All four subscribed events end in the same reload through the handler.
                handler.sendEmptyMessage(UPLOAD_DATA1);
                break;
            case "AEVENT_C2C_REV_MSG"://收到单聊消息
                handler.sendEmptyMessage(UPLOAD_DATA1);
                break;
            default:
                break;
        }
    }


    ////////////////////////////////////////////////////////////////////////
    private final int UPLOAD_DATA1 = 1;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity. Events
     * from other threads are thus replayed as onResume on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1:
                    onResume();
                    break;
            }
        }

    };
    ////////////////////////////////////////////////////////////////////////

    private MyReceiver receiver;

    /**
     * 广播接收器
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            try {
                // Only this package's updateDataMsgList action is handled, and a missing action
                // throws into the outer catch.
                if (intent.getAction().equals(context.getPackageName() + ".updateDataMsgList")) {
                    try {
                        String data = intent.getExtras().getString("data");
                        new JSONObject(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The data extra is only parsed. onResume runs whether or not the extra
                    // parses.
                    onResume();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Wrapped in try so a receiver that was never registered only prints an exception.
            // super.onDestroy still runs afterwards.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


}

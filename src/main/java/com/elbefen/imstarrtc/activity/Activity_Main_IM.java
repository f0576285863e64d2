/*
 * Starts KeepLiveService on creation and shows the current user id with the IM client's online
 * state, refreshing that line on resume and on each AEVENT_UPDATE_MSG_LIST event. Its four buttons
 * open the conversation list, a conversation popup, the contacts screen in browse mode and the
 * contact picker, whose result is shown as a toast of names. The open popup is held in a field so
 * that at most one exists; cleanUpPopup dismisses it before a new one is made and again on
 * destroy.
 */
package com.elbefen.imstarrtc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.PinYinContent;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.service.KeepLiveService;
import com.elbefen.imstarrtc.ui.Popup_MsgList;
import com.elbefen.imstarrtc.utils.AEvent;
import com.elbefen.imstarrtc.utils.IEventListener;
import com.elbefen.imstarrtc.utils.callback.CallbackManager;
import com.elbefen.imstarrtc.utils.callback.CallbackType;
import com.elbefen.imstarrtc.utils.callback.IGlobalCallback;
import com.starrtc.starrtcsdk.api.XHClient;

import org.json.JSONArray;

/**
 * 启动页：启动后台服务（登录、同步离线消息），并提供没有其他入口的界面：
 * 会话列表、会话弹窗、通讯录、旧版选人
 */
public class Activity_Main_IM extends Activity implements View.OnClickListener, IEventListener {
    private static final int REQUEST_CHOOSE_CONTACT = 1;
    /** The launcher itself; UPFileDispose uses it as its Activity. */
    public static Context mainContext;
    private TextView statusText;
    /** The open conversation popup, until its clean-up is handed to it. */
    private Popup_MsgList popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_im);
        mainContext = this;
        statusText = (TextView) findViewById(R.id.main_status_text);
        findViewById(R.id.main_msg_list_btn).setOnClickListener(this);
        findViewById(R.id.main_msg_popup_btn).setOnClickListener(this);
        findViewById(R.id.main_contacts_btn).setOnClickListener(this);
        findViewById(R.id.main_choose_contact_btn).setOnClickListener(this);
        // 通讯录模式下点联系人打开名片
        CallbackManager.getInstance().addCallback(CallbackType.CHOOSE_CONTACT, new IGlobalCallback<PinYinContent>() {
            @Override
            public void executeCallback(PinYinContent contact) {
                Intent intent = new Intent(Activity_Main_IM.this, Activity_DetailInf.class);
                intent.putExtra("id", contact.id);
                startActivity(intent);
            }
        });
        // 登录并同步完成后刷新状态
        AEvent.addListener("AEVENT_UPDATE_MSG_LIST", this);
        // Started after the event listener is registered, so an AEVENT_UPDATE_MSG_LIST raised once
        // login and sync finish reaches this screen.
        startService(new Intent(this, KeepLiveService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No connection event is listened for here, so the online state is read again whenever the
        // screen returns to the front.
        showStatus();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so no later event writes to this destroyed screen's
        // TextView.
        AEvent.removeListener("AEVENT_UPDATE_MSG_LIST", this);
        cleanUpPopup();
        super.onDestroy();
    }

    @Override
    public void dispatchEvent(String aEventID, boolean success, Object eventObj) {
        // AEVENT_UPDATE_MSG_LIST is the only event this screen registers for, so the id and
        // payload are not looked at.
        showStatus();
    }

    private void showStatus() {
        // getIsOnline is read at each call, not cached, so the text matches the client's state at
        // that moment.
        statusText.setText(getString(R.string.main_status, MLOC.userId,
                getString(XHClient.getInstance().getIsOnline() ? R.string.main_online : R.string.main_offline)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_msg_list_btn) {
            startActivity(new Intent(this, C2CListActivity.class));
        } else if (id == R.id.main_msg_popup_btn) {
            // The previous popup is dismissed first, so its receiver and listeners are gone before
            // a new popup registers its own.
            cleanUpPopup();
            popup = new Popup_MsgList(this, true);
            popup.show();
        } else if (id == R.id.main_contacts_btn) {
            // Both keys are written before the contacts screen starts; "false" for isSelectChoose
            // goes with browsing, where a tapped contact reaches the CHOOSE_CONTACT callback
            // registered in onCreate.
            MLOC.saveSharedData(this, "userId1", MLOC.userId);
            MLOC.saveSharedData(this, "isSelectChoose", "false");
            startActivity(new Intent(this, Activity_Choose_Contact1.class));
        } else if (id == R.id.main_choose_contact_btn) {
            startActivityForResult(new Intent(this, Activity_Choose_Contact.class), REQUEST_CHOOSE_CONTACT);
        }
    }

    /** Dismisses the popup, which unregisters its receiver and listeners (once, when it is still showing). */
    private void cleanUpPopup() {
        // popup is null after an earlier clean-up, so a button press followed by onDestroy
        // dismisses it only once.
        if (popup == null) return;
        popup.dismiss();
        popup = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHOOSE_CONTACT || resultCode != RESULT_OK || data == null) return;
        try {
            // A missing or malformed data_JA extra ends in the catch, which only logs it, so no
            // toast is shown.
            JSONArray chosen = new JSONArray(data.getStringExtra("data_JA"));
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < chosen.length(); i++) {
                // The separator goes before every name but the first: names A and B become "A、B".
                names.append(i == 0 ? "" : "、").append(chosen.getJSONObject(i).optString("name"));
            }
            AppHelperBase.showToast(this, getString(R.string.main_chosen, names));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows a contact picker, or a plain address book, backed by a greenDAO database opened for each
 * app, user and realId. On start a worker thread pages through the server's user list, storing
 * users, groups, roles and one pinyin row per user. It then queries those rows by the chosen group
 * and role, adds a header row at each change of initial letter and hands the result to the
 * main-thread handler, which swaps it into contactdata and refreshes the pinned list. Typing in
 * the search box filters contactdata locally into searchcontactdata, while the group and role
 * filters set groupId, group_parent_id and roleId for the next query. In picker mode, contacts
 * whose ids match the members held by MsgGroupSettingHeaderAdapter start selected, and the done
 * button returns the adapter's selection as a JSON string.
 */
package com.elbefen.imstarrtc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.MsgGroupSettingHeaderAdapter;
import com.elbefen.imstarrtc.adapter.PinYinContent;
import com.elbefen.imstarrtc.adapter.Pinned1ListAdapter;
import com.elbefen.imstarrtc.bean.GroupDBBean;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.bean.RoleDBBean;
import com.elbefen.imstarrtc.bean.UserDBBean;
import com.elbefen.imstarrtc.bean.UserTimeDBBean;
import com.elbefen.imstarrtc.greendaodemo.db.DaoMaster;
import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;
import com.elbefen.imstarrtc.greendaodemo.db.PinYinContentDao;
import com.elbefen.imstarrtc.greendaodemo.db.UserTimeDBBeanDao;
import com.elbefen.imstarrtc.helper.SystemBarTintManager;
import com.elbefen.imstarrtc.helper.ToFistLetter;
import com.elbefen.imstarrtc.ui.ContentSideBar;
import com.elbefen.imstarrtc.ui.PinnedSectionListView;
import com.elbefen.imstarrtc.utils.screen.FilterGroupUtil;
import com.elbefen.imstarrtc.utils.screen.FilterRoleUtil;
import com.elbefen.imstarrtc.utils.statusLayout.DefaultOnStatusChildClickListener;
import com.elbefen.imstarrtc.utils.statusLayout.StatusLayoutManager;
import com.elbefen.imstarrtc.utils.statusLayout.StatusLayoutUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View work happens on the main thread; network and database work runs on threads started by
 * getData and getdbData, which report back through handler.
 */
public class Activity_Choose_Contact1 extends Activity implements View.OnClickListener {
    private DaoSession daoSession;
    private DaoMaster.DevOpenHelper helper;
    private ImageView delete_btn, back;
    private EditText search_et;
    private LinearLayout ll_group, ll_role, ll_list, ll_list_all, ll_list_allRole;
    /**
     * Ids that the group filter passes along with the chosen group; null until a group is picked.
     * getdbData ORs them with groupId when it builds the group condition.
     */
    private String[] group_parent_id;
    private FilterGroupUtil groupUtil;
    private FilterRoleUtil roleUtil;
    ContentSideBar indexBar;
    public TextView complete_btn, title_text;
    public View back_view, complete_container_btn;
    public View search_view;
    public final static int CITH_CHOOSE = 452;
    /**
     * Message codes for handler: success carries the rows, fail shows the error view, change-order
     * shows the loading view, and refresh reruns the sync.
     */
    private final int UPLOAD_LOAD_SUCCESS = 101;
    private final int UPLOAD_LOAD_FAIL = 104;
    private final int CHANGE_ORDER = 102;
    private final int REFRESH_DATA = 103;
    public JSONArray select_JA = new JSONArray();
    /**
     * Passed to getData and checked in CHANGE_ORDER, where the letter index bar is shown only
     * while it is 0.
     */
    int chooseCount = 0;
    /**
     * Rows the adapter shows when the search box is empty: contacts sorted by pyhead, with a
     * header row before each new initial letter. Only the main thread changes it.
     */
    List<PinYinContent> contactdata;
    /**
     * Matches for the current search text, rebuilt from contactdata on each edit with its own
     * header rows.
     */
    ArrayList<PinYinContent> searchcontactdata;
    PinnedSectionListView pinned_city_list;
    Pinned1ListAdapter pinnedAdapter;
    String chooseContent = "按姓名排序";
    private Context context;
    private String token = "YOUR_API_TOKEN";

    /**
     * Members held by MsgGroupSettingHeaderAdapter. In picker mode a contact whose id equals the
     * digits of one of their user ids starts selected.
     */
    private final List<GroupMemberBean> mMembersDatas = MsgGroupSettingHeaderAdapter.getmMembersDatas();

    /**
     * Counts adapter creations in setListViewData; the first two calls build a fresh adapter and
     * later calls reuse it.
     */
    private int firstopen = 0;
    private StatusLayoutManager statusLayoutManager = null;
    boolean hasheader = false;

    /**
     * Group id chosen in the group filter; empty means it adds no group condition.
     */
    private String groupId = "";
    /**
     * Role id chosen in the role filter. A new group choice clears it, and when it is non-empty
     * getdbData ANDs it with the group condition.
     */
    private String roleId = "";
    /**
     * Stays empty until the filters are built, then holds a non-empty marker so they are built
     * only once.
     */
    private String filtersBuilt = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the page opens, even though the search box can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.95f;//这句就是设置窗口里控件的透明度的．０.０全透明．１.０不透明．
        getWindow().setAttributes(lp);
        super.onCreate(savedInstanceState);
        context = this;
        // These three shared values name the database file below; userId1 is also the key of the
        // sync record in saveData.
        String userId = MLOC.loadSharedData(Activity_Choose_Contact1.this, "userId1", "");
        String realId = MLOC.loadSharedData(Activity_Choose_Contact1.this, "realId", "");
        String appName = MLOC.loadSharedData(Activity_Choose_Contact1.this, "appName", "");
        // Each app, user and realId gets its own database file, so accounts on one device do not
        // share contacts.
        helper = new DaoMaster.DevOpenHelper(context, appName + userId + "_" + realId + ".db");
        // Opened writable because the sync thread inserts users, groups, roles, pinyin rows and
        // the sync record through this session.
        DaoMaster daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();
        setContentView(R.layout.activity_choose_contact1);

        SystemBarTintManager.setSystemTitleColor(this, Color.parseColor("#ccffffff"), true);

        // Views must be found before listeners attach to them, and init needs the list and the
        // index bar found here.
        getViewId();
        addListener();
        init();
        // The first status layout wraps the whole content view. init has already started the sync,
        // but its CHANGE_ORDER message is handled on the main looper only after onCreate returns,
        // so statusLayoutManager exists by then.
        View showView = findViewById(R.id.ll_show);
        setStatusLayout(showView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the database opened in onCreate is closed with the page
        helper.close();
    }

    /**
     * Builds the first status layout manager over aShowView. Both its empty retry and its error
     * retry rerun getData, that is the server sync followed by a local query.
     */
    public void setStatusLayout(View aShowView) {
        statusLayoutManager = StatusLayoutUtil.create(aShowView).setOnStatusChildClickListener(new DefaultOnStatusChildClickListener() {
            @Override
            public void onEmptyChildClick(View view) {
                getData(chooseCount);
            }

            @Override
            public void onErrorChildClick(View view) {
                getData(chooseCount);
            }
        }).build();
    }

    /**
     * Starts the sync thread, then shows an empty list at once so that pinnedAdapter exists before
     * the index bar reads its sectionIndexer.
     */
    public void init() {
        contactdata = new ArrayList<>();
        searchcontactdata = new ArrayList<>();

        // Returns at once; results arrive later through handler.
        getData(chooseCount);
        setListViewData(true, contactdata);
        indexBar.setListView(pinned_city_list, pinnedAdapter.sectionIndexer);
        title_text.setText("选择联系人");
        complete_container_btn.setEnabled(false);

        // The shared value isSelectChoose picks the mode: "true", also the default when it is
        // unset, means picker; anything else means the plain address book with a different title.
        String aIsSelectChoose = MLOC.loadSharedData(context, "isSelectChoose", "true");
        if (aIsSelectChoose.equals("true")) {
            title_text.setText("选择联系人");
        } else {
            title_text.setText("通讯录");
        }
    }

    public void getViewId() {
        ll_group = (LinearLayout) findViewById(R.id.ll_group);
        ll_role = (LinearLayout) findViewById(R.id.ll_role);

        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_list_all = (LinearLayout) findViewById(R.id.ll_list_all);
        ll_list_allRole = (LinearLayout) findViewById(R.id.ll_list_allRole);
        search_view = (RelativeLayout) findViewById(R.id.search_view);
        back = (ImageView) findViewById(R.id.title_left_icon);
        back_view = findViewById(R.id.title_left_btn);
        complete_container_btn = findViewById(R.id.complete_container_btn);
        complete_btn = ((TextView) findViewById(R.id.complete_btn));
        title_text = ((TextView) findViewById(R.id.title_text));
        search_et = (EditText) findViewById(R.id.search_et);
        delete_btn = (ImageView) findViewById(R.id.delete_sc_btn);
        pinned_city_list = (PinnedSectionListView) findViewById(R.id.contact_item_list);
        indexBar = (ContentSideBar) findViewById(R.id.sideBar);

        // In address-book mode the done button and its container are hidden, so no selection can
        // be returned as a result.
        String aIsSelectChoose = MLOC.loadSharedData(context, "isSelectChoose", "true");
        if (aIsSelectChoose.equals("true")) {
            complete_container_btn.setVisibility(View.VISIBLE);
            complete_btn.setVisibility(View.VISIBLE);
        } else {
            complete_container_btn.setVisibility(View.GONE);
            complete_btn.setVisibility(View.GONE);
        }

    }

    /**
     * Wires the back controls and the clear button to onClick, the done button to returning the
     * selection, and the search box to local filtering.
     */
    public void addListener() {
        back.setOnClickListener(this);
        back_view.setOnClickListener(this);
        complete_container_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection comes from the adapter's own select_JA, not from this activity's
                // field of the same name.
                String aData_JA = pinnedAdapter.select_JA.toString();

                Bundle bundle = new Bundle();
                bundle.putString("data_JA", aData_JA);
                // The launching intent is reused, so its original extras go back to the caller
                // along with data_JA.
                Intent mIntent = getIntent();
                mIntent.putExtras(bundle);
                setResult(Activity.RESULT_OK, mIntent);
                finish();

            }
        });
        delete_btn.setOnClickListener(this);

        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed and uppercased, so typing "zs" finds a contact whose stored pyhead is
                // "ZS".
                String filterStr = search_et.getText().toString().trim().toUpperCase();
                try {
                    if (!filterStr.isEmpty()) {
                        // groupUtil and roleUtil stay null until the first load that lists
                        // contacts. The catch absorbs that case while typing.
                        if (groupUtil.isShowing) {
                            groupUtil.hide();
                        } else if (roleUtil.isShowing) {
                            roleUtil.hide();
                        }
                    }
                } catch (Exception err) {

                }
                // The clear button shows only while there is search text.
                if (filterStr.isEmpty()) {
                    delete_btn.setVisibility(View.GONE);
                } else {
                    delete_btn.setVisibility(View.VISIBLE);
                }

                // Rebuilt from scratch on each edit; contactdata itself stays as it is.
                searchcontactdata.clear();
                // Empty text restores the full list with its original headers.
                if (filterStr.isEmpty()) {
                    setListViewData(true, contactdata);
                    return;
                }
                // Header rows of contactdata are skipped. A contact matches when the text occurs
                // in its name, pyhead, pyStr or allpy.
                for (int i = 0; i < contactdata.size(); i++) {
                    if (!contactdata.get(i).ishead) {
                        if (contactdata.get(i).name.indexOf(filterStr) >= 0
                                || contactdata.get(i).pyhead
                                .indexOf(filterStr) >= 0
                                || contactdata.get(i).pyStr
                                .indexOf(filterStr) >= 0
                                || contactdata.get(i).allpy
                                .indexOf(filterStr) >= 0) {
                            // A header copy, built with true in its header slot, goes before the
                            // first match and before each match whose pyhead starts with a
                            // different letter than the last row added. Example: with "Z", the
                            // matches ZS and then ZL give header, ZS, ZL.
                            if (searchcontactdata.size() == 0) {
                                PinYinContent pinYinContent = new PinYinContent(
                                        contactdata.get(i).pyhead,
                                        contactdata.get(i).pyStr,
                                        contactdata.get(i).name,
                                        contactdata.get(i).group_id,
                                        contactdata.get(i).role_id,
                                        contactdata.get(i).head_url,
                                        contactdata.get(i).id,
                                        contactdata.get(i).allpy, true, contactdata.get(i).isSelect, contactdata.get(i).chooseCount);
                                searchcontactdata.add(pinYinContent);
                            } else if (!contactdata
                                    .get(i).pyhead.substring(0, 1)
                                    .equals(searchcontactdata
                                            .get(searchcontactdata.size() - 1).pyhead
                                            .substring(0, 1))) {
                                PinYinContent pinYinContent = new PinYinContent(
                                        contactdata.get(i).pyhead,
                                        contactdata.get(i).pyStr,
                                        contactdata.get(i).name,
                                        contactdata.get(i).group_id,
                                        contactdata.get(i).role_id,
                                        contactdata.get(i).head_url,
                                        contactdata.get(i).id,
                                        contactdata.get(i).allpy, true, contactdata.get(i).isSelect, contactdata.get(i).chooseCount);
                                searchcontactdata.add(pinYinContent);
                            }
                            // The same object is added, not a copy, so its selection state is
                            // shared with contactdata.
                            searchcontactdata.add(contactdata.get(i));
                        }
                    }
                }
                setListViewData(false, searchcontactdata);
            }
        });
    }


    /**
     * Shows the given rows, either the full list or the search results, and rebinds the index bar.
     * With firstopen at 0 or 1 a new adapter is made: the first for init's empty list, the second
     * for the first loaded result. After that, setListData swaps rows into the same adapter.
     */
    public void setListViewData(boolean isNeedReload, List<PinYinContent> contactdata) {
        if (firstopen <= 1) {
            pinnedAdapter = new Pinned1ListAdapter(this, contactdata);
            pinned_city_list.setAdapter(pinnedAdapter);
            pinnedAdapter.notifyDataSetChanged();
            firstopen++;
        } else {
            pinnedAdapter.setListData(contactdata);
            pinned_city_list.setAdapter(pinnedAdapter);
            pinnedAdapter.notifyDataSetChanged();
        }
        // Rebound on each call so the index follows the rows now shown.
        indexBar.setListView(pinned_city_list, pinnedAdapter.sectionIndexer);

    }

    /**
     * Starts a worker thread that syncs with the server through saveData and then queries the
     * local database through getdbData.
     */
    public void getData(int chooseCount) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Puts up the loading view on the main thread before the network call.
                    handler.sendEmptyMessage(CHANGE_ORDER);
                    saveData();
                } catch (Exception aE) {
                    try {
                        Log.d("result112", "result" + aE.toString());
                        aE.printStackTrace();
                    } catch (Exception aE1) {
                        Log.d("result11", "result" + aE1.toString());
                        aE1.printStackTrace();
                    }
                }
                // Runs even when the sync threw, so contacts already stored still show after a
                // network or parse failure.
                getdbData();
            }
        }).start();
    }

    //返回键先关闭打开的筛选
    @Override
    public void onBackPressed() {
        try {
            // Before the first load that lists contacts the filters are null. The catch then
            // falls through to the normal back action.
            if (groupUtil.isShowing) {
                groupUtil.hide();
            } else if (roleUtil.isShowing) {
                roleUtil.hide();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * The field initializer creates it on the main thread, so handleMessage runs there and may
     * touch views and contactdata.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (UPLOAD_LOAD_SUCCESS): {
                    try {
                        // getdbData built the rows aside; the shown list changes here, on the main thread
                        contactdata.clear();
                        // msg.obj is the rows list that getdbData built.
                        contactdata.addAll((List<PinYinContent>) msg.obj);
                        setListViewData(false, contactdata);
                        // The state shows on the current status layout: the whole page before the
                        // filters exist, the list area after.
                        if (contactdata.size() <= 0) {
                            statusLayoutManager.showEmptyLayout();
                        } else {
                            statusLayoutManager.showSuccessLayout();
                        }
                        // filtersBuilt gates one-time setup. The filter utilities and the list status
                        // layout are created only on the first load that lists contacts, and never
                        // again; until then the first layout's retry syncs with the server.
                        if(TextUtils.isEmpty(filtersBuilt) && contactdata.size() > 0){
                            filtersBuilt = "treee";

                            // Both filters receive this activity's daoSession and their own
                            // layouts.
                            groupUtil = new FilterGroupUtil(ll_group, ll_list_all, daoSession);
                            // From here on, status views cover only ll_list, and their retries
                            // rerun only the local query.
                            statusLayoutManager = StatusLayoutUtil.create(ll_list).setOnStatusChildClickListener(new DefaultOnStatusChildClickListener() {
                                @Override
                                public void onEmptyChildClick(View view) {
                                    getdbData();
                                }
                                @Override
                                public void onErrorChildClick(View view) {
                                    getdbData();
                                }
                            }).build();
                            groupUtil.setListClickListener(new FilterGroupUtil.OnListClickListener() {
                                @Override
                                public void onListClick(String mText, String mId, String[] mParentId) {
                                    // Picking a group stores its parent ids too and clears roleId,
                                    // so the next query filters by group alone. roleUtil is
                                    // assigned below in this same block, so it is set by the time
                                    // a click runs.
                                    groupId = mId;
                                    group_parent_id = mParentId;
                                    roleId = "";
                                    roleUtil.setData(mId, mParentId);
                                    try {
                                        // Clearing the text fires the TextWatcher, which restores
                                        // the full list.
                                        search_et.setText("");
                                        delete_btn.setVisibility(View.GONE);
                                    } catch (Exception err) {

                                    }
                                }
                            });
                            //角色筛选

                            roleUtil = new FilterRoleUtil(ll_role, ll_list_allRole, daoSession);
                            //互相持有对象
                            roleUtil.setFilterGroupUtil(groupUtil);
                            groupUtil.setFilterRoleUtil(roleUtil);
                            roleUtil.setListClickListener(new FilterRoleUtil.OnListClickListener() {
                                @Override
                                public void onListClick(String mText, String mId) {
                                    // Picking a role keeps the group choice and reloads from the
                                    // database with both conditions.
                                    roleId = mId;
                                    try {
                                        search_et.setText("");
                                        delete_btn.setVisibility(View.GONE);
                                    } catch (Exception err) {

                                    }
                                    getdbData();
                                }
                            });

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Both getData and getdbData send this at their start, so a full refresh shows the
                // loading view twice: once before the sync and once before the query.
                case (CHANGE_ORDER): {
                    try {
                        statusLayoutManager.showLoadingLayout();
                        // Reads the chooseCount field; the index bar is visible only when it is 0.
                        if (chooseCount == 0) {
                            indexBar.setVisibility(View.VISIBLE);
                        } else {
                            indexBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Reruns the whole sync and reload.
                case (REFRESH_DATA): {
                    try {
                        getData(chooseCount);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // getdbData sends this when the query or the row building throws.
                case (UPLOAD_LOAD_FAIL): {
                    try {
                        statusLayoutManager.showErrorLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Queries the stored pinyin rows sorted by pyhead and narrowed by groupId, group_parent_id and
     * roleId. It marks preselected contacts and inserts letter headers, then posts the rows with
     * UPLOAD_LOAD_SUCCESS; any exception posts UPLOAD_LOAD_FAIL instead.
     */
    private void getdbData() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    handler.sendEmptyMessage(CHANGE_ORDER);
                    // The rows are built aside: the adapter shows contactdata, which only the
                    // main thread changes, when UPLOAD_LOAD_SUCCESS hands them over.
                    List<PinYinContent> rows = new ArrayList<>();

                    QueryBuilder<PinYinContent> query = daoSession.getPinYinContentDao().queryBuilder();
                    query.orderAsc(PinYinContentDao.Properties.Pyhead);


                    Log.e("12312312", group_parent_id + "");

                    // Without a role, the group condition stands alone. With no group, no parent
                    // ids and no role, there is no where clause and every row returns.
                    if (TextUtils.isEmpty(roleId)) {

                        // Group chosen with parent ids: match groupId or any parent id. Example:
                        // groupId "5" with parents ["2","3"] gives group_id 5 OR 2 OR 3.
                        if (group_parent_id != null && !TextUtils.isEmpty(groupId)) {
                            if (group_parent_id.length == 1) {
                                query.whereOr(PinYinContentDao.Properties.Group_id.eq(groupId),PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]));
                            } else {
                                // Parents after the first go into the varargs part of whereOr,
                                // whose first two conditions are fixed arguments.
                                WhereCondition[] whereCondition = new WhereCondition[group_parent_id.length-1];
                                for (int j = 0; j < group_parent_id.length-1; j++) {
                                    whereCondition[j] = PinYinContentDao.Properties.Group_id.eq(group_parent_id[j+1]);
                                }
                                query.whereOr( PinYinContentDao.Properties.Group_id.eq(groupId),PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]),whereCondition);
                            }
                        } else if (group_parent_id != null) {
                            // Parent ids but no group id: match any of them, the first two as the
                            // fixed whereOr arguments and the rest as extras.
                            if (group_parent_id.length == 1) {
                                query.where(PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]));
                            } else if (group_parent_id.length == 2) {
                                query.whereOr(PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]), PinYinContentDao.Properties.Group_id.eq(group_parent_id[1]));
                            } else {
                                // Example: parents ["1","4","7"] give group_id 1 OR 4 OR 7, with
                                // "7" as the one extra.
                                WhereCondition[] whereCondition = new WhereCondition[group_parent_id.length-2];
                                for (int m = 0; m < group_parent_id.length-2; m++) {
                                    whereCondition[m] = PinYinContentDao.Properties.Group_id.eq(group_parent_id[m+2]);
                                }
                                query.whereOr( PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]),PinYinContentDao.Properties.Group_id.eq(group_parent_id[1]), whereCondition);

                            }
                        } else if (!TextUtils.isEmpty(groupId)) {
                            // Only a group id: an exact match on it.
                            query.where(PinYinContentDao.Properties.Group_id.eq(groupId));
                        }
                    } else {
                        // With a role chosen, the same group set is built with query.or and then
                        // ANDed with Role_id, so only rows in one of those groups and with that
                        // role remain.
                        if (group_parent_id != null && !TextUtils.isEmpty(groupId)) {
                            if (group_parent_id.length == 1) {
                                query.where(PinYinContentDao.Properties.Role_id.eq(roleId)
                                        , query.or(PinYinContentDao.Properties.Group_id.eq(groupId)
                                                , PinYinContentDao.Properties.Group_id.eq(group_parent_id[0])));
                            } else {
                                WhereCondition[] whereCondition = new WhereCondition[group_parent_id.length-1];
                                for (int j = 0; j < group_parent_id.length-1; j++) {
                                    whereCondition[j] = PinYinContentDao.Properties.Group_id.eq(group_parent_id[j+1]);
                                }
                                query.where(PinYinContentDao.Properties.Role_id.eq(roleId)
                                        , query.or(PinYinContentDao.Properties.Group_id.eq(groupId)
                                                ,PinYinContentDao.Properties.Group_id.eq(group_parent_id[0])
                                                ,whereCondition));
                            }
                        } else if (group_parent_id != null) {
                            if (group_parent_id.length == 1) {
                                // where with two conditions ANDs them: that one group and that
                                // role.
                                query.where(PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]), PinYinContentDao.Properties.Role_id.eq(roleId));
                            } else if (group_parent_id.length == 2) {
                                query.where( PinYinContentDao.Properties.Role_id.eq(roleId),query.or(PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]), PinYinContentDao.Properties.Group_id.eq(group_parent_id[1])));
                            } else {
                                WhereCondition[] whereCondition = new WhereCondition[group_parent_id.length-2];
                                for (int m = 0; m < group_parent_id.length-2; m++) {
                                    whereCondition[m] = PinYinContentDao.Properties.Group_id.eq(group_parent_id[m+2]);
                                }
                                query.where( PinYinContentDao.Properties.Role_id.eq(roleId),query.or(PinYinContentDao.Properties.Group_id.eq(group_parent_id[0]),PinYinContentDao.Properties.Group_id.eq(group_parent_id[1]), whereCondition));

                            }
                        } else if (!TextUtils.isEmpty(groupId)) {
                            query.where(PinYinContentDao.Properties.Group_id.eq(groupId), PinYinContentDao.Properties.Role_id.eq(roleId));
                        } else {
                            // Role alone: rows from every group, that role only.
                            query.where(PinYinContentDao.Properties.Role_id.eq(roleId));
                        }
                    }

                    // These static greenDAO flags log the SQL and its bound values for every later
                    // query in the process, not just this one.
                    QueryBuilder.LOG_SQL = true;

                    QueryBuilder.LOG_VALUES = true;

                    List<PinYinContent> list = query.list();
                    Log.e("1231","!2312"+list.size());
                    // 通讯录模式下联系人不属于任何群，不做预选
                    boolean isSelectChoose = MLOC.loadSharedData(context, "isSelectChoose", "true").equals("true");
                    if (list != null && list.size() > 0) {
                        PinYinContent lastPinYinContent = null;
                        for (PinYinContent pinYinContent : list) {
                            // The header flag and chooseCount are reset on each queried row before
                            // it is placed.
                            pinYinContent.ishead = false;
                            pinYinContent.chooseCount = 0;
                            boolean mIsSelect = false;
                            for (GroupMemberBean memberBean : isSelectChoose ? mMembersDatas : new ArrayList<GroupMemberBean>()) {
                                try {
                                    // Only the digits of the member's user id are kept and
                                    // compared as text with the contact's id: "u1024" becomes
                                    // "1024" and matches id 1024. If the stripping throws, the
                                    // digits stay empty and match no id.
                                    String memberId = memberBean.getUser_id();
                                    String memberDigits = "";
                                    try {
                                        Pattern p = Pattern.compile("[^0-9]");
                                        Matcher m = p.matcher(memberId);
                                        memberDigits = m.replaceAll("").trim();
                                    } catch (Exception ignored) {
                                    }
                                    String contactId = pinYinContent.getId() + "";
                                    if (contactId.equals(memberDigits)) {
                                        mIsSelect = true;
                                        break;
                                    }
                                } catch (Exception err) {

                                }
                            }

                            pinYinContent.setIsSelect(mIsSelect);


                            // The first row gets a header; each later row gets one when its pyhead
                            // starts with a different letter than the previous contact's. Example:
                            // pyheads LS, LW, ZS give header, LS, LW, header, ZS.
                            if (rows.size() == 0) {
                                // The header copies its contact's fields and selection and is
                                // flagged ishead, which the search filter checks to skip it.
                                PinYinContent header = new PinYinContent(pinYinContent.pyhead, pinYinContent.pyStr, pinYinContent.name, pinYinContent.group_id, pinYinContent.role_id, pinYinContent.head_url, pinYinContent.id, pinYinContent.allpy, true, mIsSelect, 0);
                                header.ishead = true;
                                rows.add(header);
                            } else if (lastPinYinContent != null) {
                                if (!pinYinContent.pyhead.substring(0, 1).equals(lastPinYinContent.pyhead.substring(0, 1))) {
                                    PinYinContent header = new PinYinContent(pinYinContent.pyhead, pinYinContent.pyStr, pinYinContent.name, pinYinContent.group_id, pinYinContent.role_id, pinYinContent.head_url, pinYinContent.id, pinYinContent.allpy, true, mIsSelect, 0);
                                    header.ishead = true;
                                    rows.add(header);
                                }
                            }
                            rows.add(pinYinContent);
                            lastPinYinContent = pinYinContent;
                        }
                    }
                    // Posted even when nothing matched, so the handler can show the empty layout.
                    handler.obtainMessage(UPLOAD_LOAD_SUCCESS, rows).sendToTarget();
                } catch (Exception aE) {
                    try {
                        Log.e("12312312", aE.toString());
                        handler.sendEmptyMessage(UPLOAD_LOAD_FAIL);
                        aE.printStackTrace();
                    } catch (Exception aE1) {
                        handler.sendEmptyMessage(UPLOAD_LOAD_FAIL);
                        aE1.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Fetches one page of users, together with groups and roles, using this user's stored sync
     * record. It stores them, advances the record and calls itself for the next page until
     * last_page is reached. Malformed JSON throws out of here, and getData logs it.
     */
    public void saveData() throws Exception {
        String result = "";
        OkHttpClient client = new OkHttpClient();
        OkHttpClient httpClient = null;
        String userId = MLOC.loadSharedData(Activity_Choose_Contact1.this, "userId1", "");
        // The sync record is keyed by userId1. With no record, a new one starts with empty
        // timestamps and page 1.
        List<UserTimeDBBean> list = daoSession.getUserTimeDBBeanDao().queryBuilder().where(UserTimeDBBeanDao.Properties.Id.eq(userId)).list();
        UserTimeDBBean timedb = null;
        if (list != null && list.size() > 0) {
            timedb = list.get(0);
        }

        String usertime = "";
        String groupTime = "";
        String roleTime = "";
        int current_page = 1;
        int last_page = 1;
        if (timedb != null) {
            usertime = TextUtils.isEmpty(timedb.usertime) ? "" : timedb.usertime;
            groupTime = TextUtils.isEmpty(timedb.groupTime) ? "" : timedb.groupTime;
            roleTime = TextUtils.isEmpty(timedb.roleTime) ? "" : timedb.roleTime;
            current_page = timedb.currentPages;
            last_page = timedb.totalPages;

            // A stored page of 0 or less counts as page 1.
            if (current_page <= 0) {
                current_page = 1;
            }
        } else {
            timedb = new UserTimeDBBean();
            timedb.id = userId;
        }

        token = MLOC.loadSharedData(Activity_Choose_Contact1.this, "userToken", "");
        // The three timestamps, empty until first stamped, and the page number go into the query
        // string.
        String url = MLOC.apiUrl + "/get_user?api_token=" + token + "&user_updated_at=" + usertime + "&group_updated_at=" + groupTime + "&role_updated_at=" + roleTime + "&page=" + current_page;
        Request request = new Request.Builder().url(url).get().build();
        // 日志中隐藏 token
        Log.d("result1", "url" + url.replace("api_token=" + token, "api_token=***"));
        try {
            // 30 s connect and read timeouts. execute blocks the calling thread, here the worker
            // that getData started.
            httpClient = client.newBuilder().connectTimeout(30000, TimeUnit.MILLISECONDS).readTimeout(30000, TimeUnit.MILLISECONDS).build();
            Call call = httpClient.newCall(request);
            Response response = call.execute();
            // A non-2xx reply is closed and leaves result empty, as an IOException does, so the
            // method returns without storing anything.
            if (response.isSuccessful()) {
                result = response.body().string();
            } else {
                response.close();
            }
        } catch (IOException aE) {
            aE.printStackTrace();
        }
        Log.d("result1", "result" + result);

        if (TextUtils.isEmpty(result)) {
            return;
        }
        JSONObject obj = new JSONObject(result);
        // Goes on only when code is an Integer equal to 200; any other code stores nothing and
        // leaves the sync record as it was.
        if (obj.get("code").equals(200)) {
            JSONObject objData = obj.getJSONObject("data");
            // Users are paged: user.data holds this page and user.last_page the page count, while
            // group and role are read as plain arrays.
            JSONObject userPage = objData.getJSONObject("user");

            String userValue = userPage.getString("data");
            ArrayList<UserDBBean> userlist = JSON.parseObject(userValue, new TypeReference<ArrayList<UserDBBean>>() {
            });

            String groupValue = objData.getString("group");
            ArrayList<GroupDBBean> grouplist = JSON.parseObject(groupValue, new TypeReference<ArrayList<GroupDBBean>>() {
            });
            String roleValue = objData.getString("role");
            ArrayList<RoleDBBean> rolelist = JSON.parseObject(roleValue, new TypeReference<ArrayList<RoleDBBean>>() {
            });
            Log.e("result12", "kais");
            saveUser(userlist);
            Log.e("result12", "jies");
            saveGroup(grouplist);
            // Group and role times are stamped only on page 1, so later pages of the same run send
            // the new stamps.
            if (current_page == 1) {
                timedb.groupTime = getTime();
                daoSession.getUserTimeDBBeanDao().insertOrReplace(timedb);
            }

            saveRole(rolelist);
            if (current_page == 1) {
                timedb.roleTime = getTime();
                daoSession.getUserTimeDBBeanDao().insertOrReplace(timedb);
            }

            // Progress is written before any further request, so a sync that stops midway resumes
            // at the next page on the next getData.
            timedb.totalPages = userPage.getInt("last_page");
            timedb.currentPages = current_page + 1;
            daoSession.getUserTimeDBBeanDao().insertOrReplace(timedb);

            // Example: with last_page 3, pages 1, 2 and 3 run as nested calls. Page 3 resets
            // currentPages to 1 and stamps usertime, so the next sync starts at page 1 with the
            // new usertime.
            if (current_page >= userPage.getInt("last_page")) {
                timedb.totalPages = userPage.getInt("last_page");
                timedb.currentPages = 1;
                timedb.usertime = getTime();
                daoSession.getUserTimeDBBeanDao().insertOrReplace(timedb);
            } else {
                daoSession.getUserTimeDBBeanDao().insertOrReplace(timedb);
                // Each further page is one more nested call on the same thread.
                saveData();
            }
        }
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", the form that saveData stores and sends back as the
     * updated_at values.
     */
    private String getTime() {
        Date d = new Date();
        Log.i("mdtime", "时间time为： " + d.toLocaleString());
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sim.format(d);
        Log.i("mdtime", "时间sim为： " + time);
        return time;
    }

    /**
     * Stores the users in one transaction, then one PinYinContent per user carrying the name's
     * pinyin for sorting, sections and search.
     */
    public void saveUser(ArrayList<UserDBBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        try {
            // Users are written before the pinyin rows. A user whose name fails to convert (an
            // empty name), or whose id overflows int in parseInt, gets no pinyin row; the others
            // of the batch still get theirs.
            daoSession.getUserDBBeanDao().insertOrReplaceInTx(list);
            ArrayList<PinYinContent> pinyinRows = new ArrayList<>();
            for (UserDBBean u : list) {
                try {
                    String name = u.real_name;
                    // pystr, the full pinyin, goes in the eighth slot (allpy). pyhead, from
                    // getAllFirstLetter, drives sorting and sections. head, its first letter, goes
                    // in the second slot (pyStr).
                    String pystr = ToFistLetter.getPinYin(name).toUpperCase();
                    String pyhead = ToFistLetter.getAllFirstLetter(name).toUpperCase();
                    String head = pyhead.substring(0, 1).toUpperCase();
                    Long groupId = u.group_id;
                    Long roleId = u.role_id;
                    int id = Integer.parseInt(u.id + "");
                    String head_url = u.face;

                    PinYinContent pc = new PinYinContent(pyhead, head, name, groupId, roleId, head_url, id, pystr, false, false, 0);
                    pinyinRows.add(pc);
                } catch (Exception e) {
                    // this user alone is left out
                }
            }
            // All pinyin rows of the batch go in one transaction. If the user insert above throws,
            // none are written.
            daoSession.getPinYinContentDao().insertOrReplaceInTx(pinyinRows);
        } catch (Exception e) {

        }
    }

    /**
     * Stores each group separately. The catch sits outside the loop, so a throw skips the
     * remaining groups while those already written stay.
     */
    public void saveGroup(ArrayList<GroupDBBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        try {
            for (GroupDBBean g : list) {
                daoSession.getGroupDBBeanDao().insertOrReplace(g);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores each role separately. A throw skips the remaining roles; those already written stay.
     */
    public void saveRole(ArrayList<RoleDBBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        try {
            for (RoleDBBean r : list) {
                daoSession.getRoleDBBeanDao().insertOrReplace(r);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Both back controls finish the page without a result. The clear button empties the search
     * box, and the TextWatcher then restores the full list.
     */
    @Override
    public void onClick(View aView) {
        switch (aView.getId()) {
            case R.id.title_left_icon: {
                finish();
                break;
            }
            case R.id.title_left_btn: {
                finish();
                break;
            }
            case R.id.delete_sc_btn: {
                search_et.setText("");
                delete_btn.setVisibility(View.GONE);
                break;
            }

            default: {
                break;
            }
        }
    }
}

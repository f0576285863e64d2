/*
 * Lets the user pick contacts from a user list fetched over the network and returns the picks to
 * the activity that started it. getData runs the request on a new thread and turns each
 * department's people into pinyin-keyed rows. It sorts them by name, department or position,
 * inserts a header row at each section change, and posts the finished list to the main-thread
 * handler. The handler swaps that list into contactdata and the pinned list adapter. The search
 * box filters contactdata into searchcontactdata without a new request, and the wheel dialog
 * changes chooseCount and reloads.
 */
package com.elbefen.imstarrtc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.MsgGroupSettingHeaderAdapter;
import com.elbefen.imstarrtc.adapter.PinYinContent;
import com.elbefen.imstarrtc.adapter.PinnedListAdapter;
import com.elbefen.imstarrtc.bean.GroupDBBean;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.bean.RoleDBBean;
import com.elbefen.imstarrtc.helper.AndroidPermission;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.DataDispose;
import com.elbefen.imstarrtc.helper.JsonComparator;
import com.elbefen.imstarrtc.helper.KeyBoardOper;
import com.elbefen.imstarrtc.helper.NetInterfaceLayer;
import com.elbefen.imstarrtc.helper.SystemBarTintManager;
import com.elbefen.imstarrtc.helper.ToFistLetter;
import com.elbefen.imstarrtc.ui.ContentSideBar;
import com.elbefen.imstarrtc.ui.PinnedSectionListView;
import com.elbefen.imstarrtc.ui.wheel.WheelViewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择联系人
 */
public class Activity_Choose_Contact extends Activity implements View.OnClickListener{

    /*通讯录*/
    public View back_view,search_view,complete_container_btn;
    public TextView search_view_cancel,choose_type_tv;
    public TextView title_text,complete_btn;
    private ImageView back,search_view_btn,delete_btn;
    private EditText search_et;
    public View load_image;
    private Context context;
    PinnedSectionListView pinned_city_list;
    /**
     * Replaced by setListViewData on its first two calls and updated in place after that; the
     * complete button reads the selection from whichever adapter is current.
     */
    PinnedListAdapter pinnedAdapter;
    private SwipeRefreshLayout mswiperefresh;//下拉刷新
    public final static int CITH_CHOOSE=0x1C4;   //选择联系人

    /*上传*/
    private final int UPLOAD_LOAD_SUCCESS = 0x65,CHANGE_ORDER = 0x66,REFRESH_DATA = 0x67,LOAD_FAIL = 0x68;
    /**
     * contactdata holds the full list, header rows included, and only the main thread changes it;
     * searchcontactdata is rebuilt from it on every edit of the search text.
     */
    ArrayList<PinYinContent> contactdata,searchcontactdata;
    ContentSideBar indexBar;
    public JSONArray select_JA = new JSONArray();
    /**
     * Sort order index: 0 by name, 1 by department, 2 by position. It equals the wheel position
     * and indexes the dialog's options.
     */
    int chooseCount=0;
    String chooseContent="按姓名排序";
    /**
     * Sent with every user-list request in getData.
     */
    private String token="YOUR_API_TOKEN";
    /**
     * getData compares each fetched id with these user ids and passes true in the isSelect
     * position for a match, so current members arrive already selected.
     */
    private final List<GroupMemberBean> mMembersDatas = MsgGroupSettingHeaderAdapter.getmMembersDatas();   //当前群组成员数据
    /**
     * Counts adapters built; while it is 0 or 1, setListViewData makes a new adapter instead of
     * updating the existing one.
     */
    private int firstopen=0;
    boolean hasheader=false;
    /**
     * Created on the main thread with no looper given, so it is bound to the main looper and every
     * case below runs there; worker threads only post to it.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_LOAD_SUCCESS:   //数据读取成功
                    try {
                        // getData built the rows aside; the shown list changes here, on the main thread
                        contactdata.clear();
                        contactdata.addAll((ArrayList<PinYinContent>) msg.obj);
                        setListViewData(false,contactdata);
                        load_image.setVisibility(View.GONE);
                        mswiperefresh.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Sent first by every getData run. The side index bar shows only for name order,
                // where sections follow first letters. It reads the chooseCount field, not
                // getData's parameter.
                case CHANGE_ORDER:
                    try {
                        if(chooseCount==0){
                            indexBar.setVisibility(View.VISIBLE);
                        }else{
                            indexBar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Reloads using the current sort order.
                case REFRESH_DATA:
                    try {
                        getData(chooseCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case LOAD_FAIL:   //读取失败，停止加载动画并提示
                    load_image.setVisibility(View.GONE);
                    mswiperefresh.setRefreshing(false);
                    AppHelperBase.showToast(context, "读取失败");
                    break;
            }
        }
    };

    /**
     * Window attributes are set before super.onCreate and setContentView: the keyboard stays
     * hidden until the search box opens it, and the window is drawn at 95% opacity.
     */
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//隐藏键盘

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.95f;
        getWindow().setAttributes(lp); //设置透明度0-1
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_choose_contact);
        SystemBarTintManager.setSystemTitleColor(this, Color.parseColor("#ccffffff"), true);
        // Views must be looked up first, because addListener and init use them directly.
        getViewId();
        addListener();
        init();
    }
    public void init() {
        contactdata = new ArrayList<>();
        searchcontactdata = new ArrayList<>();
        // The fetch runs on another thread, but its messages queue on the main looper and are
        // handled only after onCreate returns, so the adapter built on the next line exists by
        // then.
        getData(chooseCount);
        setListViewData(true,contactdata);

        // Ties the index bar to the sectionIndexer of the adapter just built from the still-empty
        // contactdata.
        indexBar.setListView(pinned_city_list,pinnedAdapter.sectionIndexer);

        AndroidPermission.getLocationPermissions(this);

        title_text.setText("选择联系人");
        choose_type_tv.setText("按姓名排序");
        complete_container_btn.setEnabled(false);

        //下拉刷新
        // 设置下拉刷新的按钮的颜色, 有最多四个颜色交替变换
        mswiperefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        // 设置下拉刷新按钮的背景颜色
        mswiperefresh.setProgressBackgroundColorSchemeResource(R.color.swipe_background_color);
        mswiperefresh.setProgressViewOffset(false,0, DataDispose.dip2px(context,24));
        // Shows the spinner for the first load. The UPLOAD_LOAD_SUCCESS and LOAD_FAIL cases turn it off.
        mswiperefresh.setRefreshing(true);
    }
    public void getViewId() {
        search_view = (RelativeLayout) findViewById(R.id.search_view);
        search_view_cancel = (TextView) findViewById(R.id.search_view_cancel);
        back = (ImageView) findViewById(R.id.title_left_icon);
        back_view=findViewById(R.id.title_left_btn);
        complete_container_btn = findViewById(R.id.complete_container_btn);
        complete_btn = (TextView) findViewById(R.id.complete_btn);
        title_text = (TextView) findViewById(R.id.title_text);
        choose_type_tv = (TextView) findViewById(R.id.choose_type_tv);
        search_view_btn = (ImageView) findViewById(R.id.search_view_btn);
        search_et = (EditText) findViewById(R.id.search_et);
        delete_btn = (ImageView) findViewById(R.id.delete_sc_btn);
        pinned_city_list = (PinnedSectionListView) findViewById(R.id.contact_item_list);
        indexBar = (ContentSideBar) findViewById(R.id.sideBar);
        load_image=findViewById(R.id.load_image);
        mswiperefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
    }
    public void addListener() {
        back.setOnClickListener(this);
        back_view.setOnClickListener(this);
        //下拉刷新
        mswiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads with the current order. Each call starts its own thread,
                // so overlapping loads may finish in any order, and the last one handled is what
                // shows.
                getData(chooseCount);
            }
        });

        complete_container_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selection comes from the adapter's select_JA, not this activity's select_JA
                // field. It goes back as a JSON string under data_JA on the intent that started
                // this activity.
                String select =  pinnedAdapter.select_JA.toString();
                Bundle bundle = new Bundle();
                bundle.putString("data_JA",select);
                Intent intent=getIntent();
                intent.putExtras(bundle);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        search_view_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the search bar: the search button hides, cancel shows and the keyboard is
                // raised on the search box.
                Animation searchshowAnimation = AnimationUtils.loadAnimation(context, R.anim.searchshow_anim);
                search_view.startAnimation(searchshowAnimation);
                search_view.setVisibility(View.VISIBLE);
                search_view_btn.setVisibility(View.GONE);
                search_view_cancel.setVisibility(View.VISIBLE);
                KeyBoardOper.editTextShowKeyBoard(search_et);
            }
        });
        search_view_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation searchhiddenAnimation = AnimationUtils.loadAnimation(context, R.anim.searchhidden_anim);
                search_view.startAnimation(searchhiddenAnimation);
                search_view.setVisibility(View.GONE);
                search_view_btn.setVisibility(View.VISIBLE);
                search_view_cancel.setVisibility(View.GONE);
                // Clearing the text fires afterTextChanged, which puts the full contactdata back
                // in the list; the check skips that when the box is already empty.
                if (!search_et.getText().toString().isEmpty()) {
                    search_et.setText("");
                }
                KeyBoardOper.hideKeyBoard(context, search_view_btn);
            }
        });
        delete_btn.setOnClickListener(this);
        search_et.addTextChangedListener
                (new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void afterTextChanged(Editable s) {
                        // The query is trimmed and upper-cased. indexOf then matches it
                        // case-sensitively against name and against the pinyin fields, which
                        // getData upper-cased.
                        String msg = search_et.getText().toString().trim().toUpperCase();
                        if (msg.isEmpty()) {
                            delete_btn.setVisibility(View.GONE);
                        } else {
                            delete_btn.setVisibility(View.VISIBLE);
                        }
                        searchcontactdata.clear();
                        // An empty query shows the full list again.
                        if(msg.isEmpty()){
                            setListViewData(true,contactdata);
                        }else{
                            // Header rows are skipped, and matches keep their contactdata order. A
                            // new header goes in before a match whenever its pyhead's first letter
                            // differs from the last row added. For example, matches with pyhead
                            // ZS, ZW and LS in that order give header, ZS, ZW, header, LS.
                            for (int i = 0;i<contactdata.size();i++){
                                if(!contactdata.get(i).ishead){
                                    if( contactdata.get(i).name.indexOf(msg)>=0
                                            || contactdata.get(i).pyhead.indexOf(msg)>=0
                                            || contactdata.get(i).pyStr.indexOf(msg)>=0
                                            || contactdata.get(i).allpy.indexOf(msg)>=0 ){
                                        if(searchcontactdata.size()==0){
                                            // The header is a copy of the matching row with ishead
                                            // true. Here headers always split by first letter,
                                            // whatever the current sort order.
                                            searchcontactdata.add(new PinYinContent(contactdata.get(i).pyhead,contactdata.get(i).pyStr,contactdata.get(i).name,
                                                    contactdata.get(i).group_id,contactdata.get(i).role_id,contactdata.get(i).head_url,contactdata.get(i).id,
                                                    contactdata.get(i).allpy,true,contactdata.get(i).isSelect,contactdata.get(i).chooseCount));
                                        }else if(!contactdata.get(i).pyhead.substring(0,1).equals(searchcontactdata.get(searchcontactdata.size()-1).pyhead.substring(0,1))){
                                            searchcontactdata.add(new PinYinContent(contactdata.get(i).pyhead,contactdata.get(i).pyStr,contactdata.get(i).name,
                                                    contactdata.get(i).group_id,contactdata.get(i).role_id,contactdata.get(i).head_url,contactdata.get(i).id,
                                                    contactdata.get(i).allpy,true,contactdata.get(i).isSelect,contactdata.get(i).chooseCount));
                                        }
                                        // The row itself goes in, not a copy, so it is the same
                                        // object that contactdata holds.
                                        searchcontactdata.add(contactdata.get(i));

                                    }
                                }
                            }
                            // Passes the filtered list to the adapter. Past the first two
                            // setListViewData calls this swaps its data rather than building a new
                            // adapter.
                            setListViewData(false,searchcontactdata);
                        }
                    }
                });
        choose_type_tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Option order must match the chooseCount values, since the chosen position
                    // becomes chooseCount directly.
                    final JSONArray sortOptions = new JSONArray();
                    sortOptions.put(new JSONObject().put("showtext","按姓名排序"));
                    sortOptions.put(new JSONObject().put("showtext","按部门排序"));
                    sortOptions.put(new JSONObject().put("showtext","按职位排序"));

                    // The dialog opens at the current order index. Only a confirmed choice changes
                    // the order and reloads; cancelling leaves both as they are.
                    new WheelViewDialog(context, sortOptions, new WheelViewDialog.WheelDialogListener() {
                        @Override
                        public void choose(boolean isConfirm, String chooseText, int choose_position) {
                            if(isConfirm){
                                // The wheel position maps straight to the order: 0 name, 1
                                // department, 2 position. It also indexes sortOptions.
                                chooseCount = choose_position;
                                chooseContent = sortOptions.optJSONObject(chooseCount).optString("showtext");
                                choose_type_tv.setText(chooseContent);
                                getData(chooseCount);
                            }
                        }
                    }).showChoosePriceDailog(chooseCount);;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The first two calls, one from init and one from the first successful load, each build a new
     * adapter and set it on the list. Later calls hand listData to the existing adapter and notify
     * it.
     */
    public void setListViewData(boolean isFirstLoad,ArrayList<PinYinContent> listData){
        if(firstopen<=1){
            pinnedAdapter = new PinnedListAdapter(this,listData);
            pinned_city_list.setAdapter(pinnedAdapter);
            pinnedAdapter.notifyDataSetChanged();
            firstopen++;
        }else{
            pinnedAdapter.setListData(listData);
            pinnedAdapter.notifyDataSetChanged();
        }
    }
    //多线程
    public void getData(final int chooseCount){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.sendEmptyMessage(CHANGE_ORDER);
                    String result = "";

                    // Position order asks for list type 2; name and department order both use type
                    // 1.
                    if(chooseCount==2){
                        result = NetInterfaceLayer.http_get_user_lists(2,token,"");
                    }else{
                        result = NetInterfaceLayer.http_get_user_lists(1,token,"");
                    }
                    Log.d("result","result"+result);

                    JSONArray JA = new JSONArray();
                    JSONObject json = new JSONObject(result);
                    // Only an Integer code of 200 counts as success. Any other result leaves
                    // contactdata as it was and posts LOAD_FAIL, which stops the spinner and says so.
                    if(json.get("code").equals(200)){
                        // Each top-level entry is a department, and its name becomes group for its
                        // children. A missing key or a result that is not JSON throws and lands in
                        // the catch, which posts LOAD_FAIL.
                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0;i<data.length();i++){
                            JSONObject each = data.getJSONObject(i);
                            JSONArray children = each.getJSONArray("children");
                            for (int j = 0;j<children.length();j++){
                                JSONObject people = children.getJSONObject(j);
                                // A name that gives no pinyin (an empty one) makes no row; the others still load.
                                if(people.get("name").toString().isEmpty()) continue;
                                String allpy = "",name = "",group = "",pyhead = "",pyStr = "",role ="",id="";
                                // Both branches read the same fields.
                                if(chooseCount==2){
                                    name =  people.get("name").toString();
                                    allpy =  ToFistLetter.getPinYin(name).toUpperCase();
                                    pyhead =  ToFistLetter.getAllFirstLetter(name).toUpperCase();
                                    // pyStr is the first letter of the initials; for example,
                                    // initials ZS give Z.
                                    pyStr = pyhead.substring(0,1).toUpperCase();
                                    group =  each.get("name").toString();
                                    role =  people.get("position").toString();
                                    id =  people.get("id").toString();
                                }else{
                                    name =  people.get("name").toString();
                                    allpy =  ToFistLetter.getPinYin(name).toUpperCase();
                                    pyhead =  ToFistLetter.getAllFirstLetter(name).toUpperCase();
                                    pyStr = pyhead.substring(0,1).toUpperCase();
                                    group =  each.get("name").toString();
                                    role =  people.get("position").toString();
                                    id =  people.get("id").toString();
                                }

                                // Flat record per person. The fields named here are the keys that
                                // the sorting, section splitting and row building below read back.
                                JSONObject JO = new JSONObject();
                                JO.put("name",name);
                                JO.put("pyhead", pyhead);
                                JO.put("pyStr",pyStr);
                                JO.put("name",name);
                                JO.put("group",group);
                                JO.put("role",role);
                                JO.put("head_uri",people.get("face"));
                                JO.put("id",id);
                                JO.put("allpy",allpy);
                                JA.put(JO);
                            }
                        }

                        List<JSONObject> newData=new ArrayList<JSONObject>();
                        for (int i = 0;i<JA.length();i++){
                            JSONObject object = JA.optJSONObject(i);
                            newData.add(object);
                        }
                        // Sort key for each order: pyhead for name, group for department, role for
                        // position.
                        if(chooseCount==0){
                            Collections.sort(newData, new JsonComparator("pyhead"));
                        }else if(chooseCount==1){
                            Collections.sort(newData, new JsonComparator("group"));
                        }else if(chooseCount==2){
                            Collections.sort(newData, new JsonComparator("role"));
                        }
                        JSONArray sortedArray=new JSONArray();
                        // Copies newData in reverse, so sortedArray runs opposite to the
                        // comparator's order. For three items, i takes 3, 2, 1 and puts elements
                        // 2, 1, 0.
                        for (int i =  newData.size();i<=newData.size()&&i>0;i--){
                            sortedArray.put(newData.get(i-1));
                        }

                        // The rows are built aside: the adapter shows contactdata, which only the
                        // main thread changes, when UPLOAD_LOAD_SUCCESS hands them over.
                        ArrayList<PinYinContent> rows = new ArrayList<>();
                        for (int i = 0;i<sortedArray.length();i++){
                            JSONObject o = sortedArray.getJSONObject(i);

                            // Stops at the first member whose user id equals this row's id string;
                            // with no members, the flag stays false.
                            boolean isMember = false;
                            for(int k=0;!isMember&&k<mMembersDatas.size();k++){
                                if(o.getString("id").equals(mMembersDatas.get(k).getUser_id())){
                                    isMember = true;
                                }
                            }

                            // A header row precedes the first row and every row whose section key
                            // differs from the previous sorted row. The key is the first pyhead
                            // letter for order 0, group for 1 and role for 2. The header copies
                            // that person's data with ishead true, so department order with groups
                            // Sales, Sales, Tech gives header, row, row, header, row.
                            if(rows.size()==0){
                                rows.add(named(new PinYinContent(o.getString("pyhead"),o.getString("pyStr"),o.getString("name"),
                                        null, null, o.getString("head_uri"), o.getInt("id"), o.getString("allpy"), true,isMember,chooseCount), o));
                            }else {
                                if((chooseCount==0&&!o.getString("pyhead").substring(0,1).equals(sortedArray.getJSONObject(i-1).getString("pyhead").substring(0,1)))
                                        ||(chooseCount==1&&!o.getString("group").equals(sortedArray.getJSONObject(i-1).getString("group"))
                                        ||chooseCount==2&&!o.getString("role").equals(sortedArray.getJSONObject(i-1).getString("role")))){
                                    rows.add(named(new PinYinContent(o.getString("pyhead"),o.getString("pyStr"),o.getString("name"),
                                            null, null, o.getString("head_uri"), o.getInt("id"), o.getString("allpy"), true,isMember,chooseCount), o));
                                }
                            }
                            // Every person gets one non-header row after any header for its
                            // section.
                            rows.add(named(new PinYinContent(o.getString("pyhead"),o.getString("pyStr"),o.getString("name"),
                                    null, null, o.getString("head_uri"), o.getInt("id"), o.getString("allpy"), false,isMember,chooseCount), o));
                        }
                        // Hands the list to the main thread; contactdata itself is not touched off
                        // the main thread.
                        handler.obtainMessage(UPLOAD_LOAD_SUCCESS, rows).sendToTarget();
                    }else{
                        handler.sendEmptyMessage(LOAD_FAIL);
                    }
                } catch (Exception e) {
                    // Any exception in the request, parsing or row building ends here, and
                    // contactdata keeps its old rows.
                    handler.sendEmptyMessage(LOAD_FAIL);
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /** The department and position come as names; the row carries them as its group and role, since this picker keeps no database. */
    private static PinYinContent named(PinYinContent row, JSONObject o) {
        // optString gives an empty string when the key is absent, so each row always gets both
        // beans.
        GroupDBBean group = new GroupDBBean();
        group.setName(o.optString("group"));
        RoleDBBean role = new RoleDBBean();
        role.setTitle(o.optString("role"));
        row.setGroupDBBean(group);
        row.setRoleDBBean(role);
        return row;
    }
    /**
     * Back, from either the icon or the button area, finishes without calling setResult, so the
     * caller receives the default RESULT_CANCELED.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.delete_sc_btn) {
            // Setting empty text fires afterTextChanged, which already hides this button and
            // restores the full list.
            search_et.setText("");
            delete_btn.setVisibility(View.GONE);
        } else if (id == R.id.title_left_icon) {
            finish();
        } else if (id == R.id.title_left_btn) {
            finish();
        }
    }
}

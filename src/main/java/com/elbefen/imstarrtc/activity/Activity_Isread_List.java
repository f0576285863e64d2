/*
 * Lists group members with their read state for a message. It takes the member ids, the reader,
 * the read count and the group size from the intent and shows the count in the title. A loading
 * dialog opens, and IsReadMembersAdapter is asked to load the members into a five-column grid.
 */
package com.elbefen.imstarrtc.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.IsReadMembersAdapter;
import com.elbefen.imstarrtc.bean.GroupMemberBean;
import com.elbefen.imstarrtc.helper.AppHelperBase;
import com.elbefen.imstarrtc.helper.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity_Isread_List 已读未读列表
 */
public class Activity_Isread_List extends BaseActivity {

    Context context = null;

    private RecyclerView vRecyclerView;
    private List<GroupMemberBean> mMembersDatas = new ArrayList<>();
    private IsReadMembersAdapter myAdapter;
    //页面传递的 值
    private String userIds;
    private String reader;
    private int isRead;
    private int now_group_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_isread_list);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.white, true);
        // getViewId must run before init, which attaches the adapter to the RecyclerView found
        // there.
        getViewId();
        addListener();
        init();
    }

    /**
     * init the style of ViewID
     */
    private void getViewId() {
        vRecyclerView = (RecyclerView) findViewById(R.id.recycler_list);
    }

    /**
     * init set data
     */
    private void init() {
        this.findViewById(R.id.title_left_btn).setVisibility(View.VISIBLE);
        ((TextView) this.findViewById(R.id.title_text)).setText("已读情况");
        try {
            userIds = getIntent().getStringExtra("userIds");
            reader = getIntent().getStringExtra("reader");
            // If getExtras returns null this throws. The catch leaves the plain title and isRead
            // at 0, and keeps userIds and reader as already read.
            isRead = getIntent().getExtras().getInt("isRead");
            // The total shown is now_group_number minus one.
            now_group_number = getIntent().getExtras().getInt("now_group_number");
            ((TextView) this.findViewById(R.id.title_text)).setText("已读情况(" + isRead + "/" + ((now_group_number - 1)) + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        myAdapter = new IsReadMembersAdapter(Activity_Isread_List.this);
        // The reader is set on the adapter before the member query starts.
        myAdapter.setReader(reader);//设置确认主体是谁
        mMembersDatas = new ArrayList<>();
        vRecyclerView.setAdapter(myAdapter);
        vRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
        AppHelperBase.showLoadingDialog(Activity_Isread_List.this, "正在加载中...");
        myAdapter.queryIsReadMemberList(userIds);
    }

    private void addListener() {
        this.findViewById(R.id.title_left_btn).setOnClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}

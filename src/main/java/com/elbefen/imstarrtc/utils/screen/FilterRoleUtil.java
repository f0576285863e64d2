/*
 * Runs the position (role) dropdown: tapping the header toggles the panel, tapping the backdrop
 * closes it, and the constructor fills the list with every stored role. setData rebuilds the list
 * with only the roles whose Group_id matches the given group id or any of the given ids, then
 * reports "all positions" to the listener. Every list starts with an "all positions" entry at
 * index 0. Tapping an entry reports either an empty id or the role's title and id, then closes the
 * panel. show calls filterGroupUtil.hide() without a null check, so setFilterGroupUtil must run
 * before the panel is first opened.
 */
package com.elbefen.imstarrtc.utils.screen;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.FilterRightAdapter;
import com.elbefen.imstarrtc.bean.RoleDBBean;
import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;
import com.elbefen.imstarrtc.greendaodemo.db.RoleDBBeanDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * ================================================
 * 主页顶部菜单
 * <p>
 * ================================================
 */
public class FilterRoleUtil {
    /**
     * Toggled by show and hide, and read by the header click and by rotateArrowDownAnimation.
     */
    public boolean isShowing = false;//是否正在展示？
    private View showView;
    private TextView tv_role_title;
    private ImageView iv_role_arrow;
    private DaoSession daoSession;
    private ListView listView;
    private LinearLayout ll_list_allRole;
    private OnListClickListener listClickListener = null;
    private FilterGroupUtil filterGroupUtil = null;

    /**
     * view is the header with title and arrow, and linearLayout is the panel that holds the list
     * and the backdrop.
     */
    public FilterRoleUtil(View view, LinearLayout linearLayout, DaoSession daoSession) {
        showView = view;
        tv_role_title = view.findViewById(R.id.tv_role_title);
        iv_role_arrow = view.findViewById(R.id.iv_role_arrow);
        this.daoSession = daoSession;
        ll_list_allRole = linearLayout;
        listView = ll_list_allRole.findViewById(R.id.lv_showRole);
        showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing) {
                    hide();
                } else {
                    show();
                }
            }
        });
        ll_list_allRole.findViewById(R.id.view_Role).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // No filter at construction, so every role is listed until setData narrows it.
        List<RoleDBBean> list = daoSession.getRoleDBBeanDao().queryBuilder().list();
        initData(list);
    }

    /**
     * 展示列表
     */
    public void show() {
        tv_role_title.setTextColor(showView.getContext().getResources().getColor(R.color.gray66));
        iv_role_arrow.setImageResource(R.drawable.home_down_arrow);
        rotateArrowUpAnimation(iv_role_arrow);
        // Closes the department dropdown so the two panels never overlap. A NullPointerException
        // is thrown if it was never linked.
        filterGroupUtil.hide();
        ll_list_allRole.setVisibility(View.VISIBLE);
        isShowing = true;
    }

    //箭头动画
    public void rotateArrowUpAnimation(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        RotateAnimation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }

    //箭头动画
    public void rotateArrowDownAnimation(ImageView imageView) {
        // hide calls this before clearing isShowing, so hiding a closed panel does not flip the
        // arrow.
        if (!isShowing) {
            return;
        }
        if (imageView == null) {
            return;
        }
        RotateAnimation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }

    /**
     * 隐藏列表
     */
    public void hide() {
        tv_role_title.setTextColor(showView.getContext().getResources().getColor(R.color.gray66));
        iv_role_arrow.setImageResource(R.drawable.home_down_arrow);
        rotateArrowDownAnimation(iv_role_arrow);
        ll_list_allRole.setVisibility(View.GONE);
        isShowing = false;
    }

    /**
     * 按部门筛选职位数据
     */
    public void setData(String group_id, String[] parentIds) {
        // Resets the title and orders roles by Group_id before choosing conditions. If parentIds
        // is null and group_id is empty, no condition is added and every role is returned.
        tv_role_title.setText("所有职位");
        QueryBuilder<RoleDBBean> queryBuilder = daoSession.getRoleDBBeanDao().queryBuilder();
        queryBuilder.orderAsc(RoleDBBeanDao.Properties.Group_id);
        // Both inputs are given, so the roles of group_id and of every parentIds entry are ORed
        // together.
        if (parentIds != null && !(TextUtils.isEmpty(group_id))) {
            if (parentIds.length == 1) {
                queryBuilder.whereOr(RoleDBBeanDao.Properties.Group_id.eq(group_id), RoleDBBeanDao.Properties.Group_id.eq(parentIds[0]));
            } else {
                // parentIndex is pre-incremented, so the extra conditions cover parentIds[1]
                // onward while parentIds[0] is passed separately. For group "7" and ["3","4","5"],
                // the query matches 7, 3, 4 and 5.
                WhereCondition[] whereConditions = new WhereCondition[parentIds.length - 1];
                int parentIndex = 0;
                for (int i = 0; i < parentIds.length - 1; i++) {
                    whereConditions[i] = RoleDBBeanDao.Properties.Group_id.eq(parentIds[++parentIndex]);
                }
                queryBuilder.whereOr(RoleDBBeanDao.Properties.Group_id.eq(group_id), RoleDBBeanDao.Properties.Group_id.eq(parentIds[0]), whereConditions);
            }
        } else if (parentIds != null && parentIds.length == 1) {
            // With no group id, one or two ids map directly onto plain where or whereOr
            // conditions.
            queryBuilder.where(RoleDBBeanDao.Properties.Group_id.eq(parentIds[0]));
        } else if (parentIds != null && parentIds.length == 2) {
            queryBuilder.whereOr(RoleDBBeanDao.Properties.Group_id.eq(parentIds[0]), RoleDBBeanDao.Properties.Group_id.eq(parentIds[1]));
        } else if (parentIds != null) {
            // Ids from index 2 onward become extra OR conditions beside the first two. For
            // ["3","4","5","6"], the array holds conditions for 5 and 6.
            WhereCondition[] whereConditions = new WhereCondition[parentIds.length - 2];
            for (int i = 0; i < parentIds.length - 2; i++) {
                whereConditions[i] = RoleDBBeanDao.Properties.Group_id.eq(parentIds[i + 2]);
            }
            queryBuilder.whereOr(RoleDBBeanDao.Properties.Group_id.eq(parentIds[0]), RoleDBBeanDao.Properties.Group_id.eq(parentIds[1]), whereConditions);
        } else if (!TextUtils.isEmpty(group_id)) {
            queryBuilder.where(RoleDBBeanDao.Properties.Group_id.eq(group_id));
        }
        List<RoleDBBean> list = queryBuilder.list();
        initData(list);
        // The listener is called without a null check, so it must be set before setData. This
        // reports the reset selection with an empty id.
        listClickListener.onListClick("所有职位", "");
    }

    private void initData(List<RoleDBBean> list) {
        // Added at index 0 of the given list, which is changed in place. Its id of -1 keeps it
        // apart from real roles.
        final RoleDBBean allRoles = new RoleDBBean();
        allRoles.setName("所有职位");
        allRoles.setTitle("所有职位");
        allRoles.setId(-1L);
        list.add(0, allRoles);
        final FilterRightAdapter adapter = new FilterRightAdapter(listView.getContext(), list);
        adapter.setIndex("所有职位");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null listener makes clicks do nothing, including the selection change.
                RoleDBBean dbBean = adapter.getDatas().get(position);
                if (listClickListener == null) {
                    return;
                }
                adapter.setIndex(dbBean.getName());
                // Position 0 reports the "all positions" name with an empty id. Other rows report
                // the role's title and id, while the adapter index is still set by name.
                if (position == 0) {
                    tv_role_title.setText(dbBean.getName());
                    listClickListener.onListClick(dbBean.getName(), "");
                    hide();
                } else {
                    tv_role_title.setText(dbBean.getTitle());
                    listClickListener.onListClick(dbBean.getTitle(), "" + dbBean.getId());
                    hide();
                }
            }
        });
    }

    /**
     * 列表点击回传接口
     */
    public void setListClickListener(OnListClickListener onListClickListener) {
        // Needed before any item click or setData call has an effect.
        listClickListener = onListClickListener;
    }

    public void setFilterGroupUtil(FilterGroupUtil filterGroupUtil) {
        // Links the department dropdown that show closes. It must be set before show runs.
        this.filterGroupUtil = filterGroupUtil;
    }

    public interface OnListClickListener {
        /**
         * name is the label shown; id is empty for "all positions" and otherwise the role id as a
         * string.
         */
        void onListClick(String name, String id);
    }
}

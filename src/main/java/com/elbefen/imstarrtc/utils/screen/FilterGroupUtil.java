/*
 * Runs a two-level department dropdown: tapping the header view toggles the list panel, and
 * tapping either backdrop view closes it. When constructed, initData looks up the current user's
 * department, lists the groups that share its parent, and puts an "all departments" entry first.
 * Picking a group that has children opens a second list through setList2Data. That list can go
 * down further levels or back up one level. Picks report a name, a group id and, for the "all
 * staff" entry, the ids of all descendant groups through OnListClickListener. show closes the
 * linked FilterRoleUtil so only one panel is open at a time, and isShowing records which state the
 * panel is in.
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

import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.FilterLeftAdapter;
import com.elbefen.imstarrtc.bean.GroupDBBean;
import com.elbefen.imstarrtc.bean.UserDBBean;
import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;
import com.elbefen.imstarrtc.greendaodemo.db.GroupDBBeanDao;
import com.elbefen.imstarrtc.greendaodemo.db.UserDBBeanDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * ================================================
 * 主页顶部菜单
 * <p>
 * ================================================
 */
public class FilterGroupUtil {
    /**
     * Set by show and cleared by hide. The header click reads it to choose between them, and
     * rotateArrowDownAnimation reads it so the arrow only turns back when the panel was actually
     * open.
     */
    public boolean isShowing = false;//是否正在展示？
    private View showView;
    private TextView tv_group_title;
    private ImageView iv_group_arrow;
    private DaoSession daoSession;
    private LinearLayout ll_list_all, ll_list_show2;
    private OnListClickListener listClickListener = null;
    private FilterRoleUtil filterRoleUtil = null;

    /**
     * view is the header that holds the title and arrow, and linearLayout is the panel holding
     * both lists and the backdrop views. initData queries the database right away, so daoSession
     * must be ready before construction.
     */
    public FilterGroupUtil(View view, LinearLayout linearLayout, DaoSession daoSession) {
        showView = view;
        ll_list_all = linearLayout;
        ll_list_show2 = ll_list_all.findViewById(R.id.ll_list_show2);
        tv_group_title = view.findViewById(R.id.tv_group_title);
        iv_group_arrow = view.findViewById(R.id.iv_group_arrow);
        this.daoSession = daoSession;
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
        ll_list_all.findViewById(R.id.view_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        ll_list_all.findViewById(R.id.view_group1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        initData();
    }

    /**
     * 展示列表
     */
    public void show() {
        // Uses the same colour and arrow image as hide; only the rotation direction differs.
        tv_group_title.setTextColor(showView.getContext().getResources().getColor(R.color.gray66));
        iv_group_arrow.setImageResource(R.drawable.home_down_arrow);
        rotateArrowUpAnimation(iv_group_arrow);
        //同级互斥
        if (filterRoleUtil != null) {
            filterRoleUtil.hide();
        }
        ll_list_all.setVisibility(View.VISIBLE);
        isShowing = true;
    }

    //箭头动画
    public void rotateArrowUpAnimation(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Turns the arrow from 0 to 180 degrees about its centre over 200 ms. setFillAfter keeps
        // it flipped after the animation ends instead of snapping back.
        RotateAnimation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        imageView.startAnimation(animation);
    }

    //箭头动画
    public void rotateArrowDownAnimation(ImageView imageView) {
        // hide calls this before it clears isShowing. Calling hide on a panel that is already
        // closed (for example from a list click after the panel was dismissed) therefore does not
        // flip the arrow again.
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
        tv_group_title.setTextColor(showView.getContext().getResources().getColor(R.color.gray66));
        iv_group_arrow.setImageResource(R.drawable.home_down_arrow);
        rotateArrowDownAnimation(iv_group_arrow);
        ll_list_all.setVisibility(View.GONE);
        isShowing = false;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        ListView listView = ll_list_all.findViewById(R.id.lv_show1);
        final ListView listView2 = ll_list_all.findViewById(R.id.lv_show2);
        // Fallback parent id. It is used when the user lookup below fails or finds nothing, giving
        // the top-level groups.
        String parent_id = "0";//当前用户最顶级部门
        //查出当前用户的父部门
        try {
            // If the stored id cannot be parsed as a number, or the user has no group, the
            // exception is swallowed and parent_id stays "0".
            String userId = MLOC.loadSharedData(ll_list_all.getContext(), "userId1", "");
            QueryBuilder<UserDBBean> userQuery = daoSession.getUserDBBeanDao().queryBuilder();
            userQuery.where(UserDBBeanDao.Properties.Id.eq(Double.valueOf(userId)));
            List<UserDBBean> users = userQuery.list();
            if (users != null && users.size() != 0) {
                // Takes the parent of the user's own department, so the first list shows that
                // department and its siblings.
                parent_id = users.get(0).getGroupDBBean().getParent_id();
            }
        } catch (Exception e) {
        }
        //开始查询
        List<GroupDBBean> list = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Parent_id.eq(parent_id)).list();
        //添加“全部部门”
        GroupDBBean allGroups = new GroupDBBean();
        allGroups.setName("所有部门");
        allGroups.setId(-1L);
        allGroups.setParent_id("");
        // Inserted at index 0. The click handler treats position 0 as "all departments", so
        // nothing may be inserted ahead of it.
        list.add(0, allGroups);
        final FilterLeftAdapter adapter = new FilterLeftAdapter(listView.getContext(), list, daoSession, true);
        adapter.setIndex("所有部门");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupDBBean dbBean = adapter.getDatas().get(position);
                // Without a listener, clicks do nothing at all, not even a selection change.
                // setListClickListener must be called first.
                if (listClickListener == null) {
                    return;
                }
                adapter.setIndex(dbBean.getName());
                // The second-level panel is closed on every first-level click and reopened only
                // when the chosen group has children.
                ll_list_show2.setVisibility(View.GONE);
                if (position == 0) {
                    //全部部门，直接返回
                    tv_group_title.setText(dbBean.getName());
                    // "All departments" reports an empty id and null descendants.
                    listClickListener.onListClick(dbBean.getName(), "", null);
                    hide();
                } else {
                    // Children are groups whose string Parent_id equals this group's id. For
                    // example, group 5 finds rows with Parent_id "5".
                    List<GroupDBBean> children = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Parent_id.eq("" + dbBean.getId())).list();
                    if (children == null || children.size() == 0) {
                        //无下级列表, 直接返回
                        tv_group_title.setText(dbBean.getName());
                        listClickListener.onListClick(dbBean.getName(), "" + dbBean.getId(), null);
                        hide();
                    } else {
                        //有下级列表，展示第二层列表
                        tv_group_title.setText(dbBean.getName());
                        // A group with children is reported right away, but the panel stays open
                        // so the user can narrow down in the second list.
                        listClickListener.onListClick(dbBean.getName(), "" + dbBean.getId(), null);
                        setList2Data(dbBean.getName(), dbBean, children, listView2);
                    }
                }
            }
        });
    }

    /**
     * Fills the second-level list. childGroups is changed in place, ending as [back?, "all staff",
     * children...]. The back entry is added only when the group's code path has more than one
     * segment.
     */
    private void setList2Data(String name, GroupDBBean parentGroup, List<GroupDBBean> childGroups, final ListView listView2) {
        // getCodes is split on "_" into a path of ids. For example, "1_5_9" gives three segments,
        // so a back entry is added, while "9" alone does not get one.
        ll_list_show2.setVisibility(View.VISIBLE);
        String[] codePath = parentGroup.getCodes().split("_");
        GroupDBBean allStaff = new GroupDBBean();
        allStaff.setName("所有人员");
        // The "all staff" entry reuses the parent's id so its click handler can collect that
        // group's descendants.
        allStaff.setId(parentGroup.getId());
        allStaff.setParent_id(parentGroup.getParent_id());
        allStaff.setCode("");
        childGroups.add(0, allStaff);
        if (codePath.length > 1) {
            GroupDBBean backEntry = new GroupDBBean();
            backEntry.setName("返回上一级");
            backEntry.setId(parentGroup.getId());
            backEntry.setCode(parentGroup.getCodes());
            backEntry.setParent_id(parentGroup.getParent_id());
            // Inserted at index 0 after "all staff", giving [back, all staff, children...]. It
            // carries the parent's full code path so the handler can work out the level above.
            childGroups.add(0, backEntry);
        }
        final FilterLeftAdapter adapter = new FilterLeftAdapter(listView2.getContext(), childGroups, daoSession, false);
        adapter.setIndex(name);
        listView2.setAdapter(adapter);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FilterLeftAdapter adapter;
                // Reads the adapter attached to the clicked list rather than a captured one, and
                // gives up if it is not a FilterLeftAdapter.
                if (parent.getAdapter() instanceof FilterLeftAdapter) {
                    adapter = (FilterLeftAdapter) parent.getAdapter();
                } else {
                    adapter = null;
                }
                if (adapter == null) {
                    return;
                }
                GroupDBBean dbBean = adapter.getDatas().get(position);
                if (listClickListener == null) {
                    return;
                }
                // The added entries are recognised by display name, not position, because the back
                // entry may or may not take index 0.
                if ("所有人员".equals(dbBean.getName())) {
                    tv_group_title.setText(dbBean.getName());
                    // LIKE "%id_%" is only a broad first filter, since "_" in LIKE matches any
                    // single character. For id 5 it returns "1_5_9", but also "1_15_9" or "1_50",
                    // so the loop below checks segments exactly.
                    List<GroupDBBean> candidates = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Code.like("%" + dbBean.getId() + "_%")).list();
                    //筛选出子集去重
                    Map<String, String> descendants = new HashMap<>();
                    // Adds every segment that comes after an exact match of the id. For id 5,
                    // "1_5_9_12" adds 9 and 12, while "1_15_9" adds nothing because no segment
                    // equals "5".
                    for (GroupDBBean groupDBBean : candidates) {
                        String[] ids = groupDBBean.getCodes().split("_");
                        boolean belowGroup = false;
                        for (String code : ids) {
                            if (!TextUtils.isEmpty(code)) {
                                if (belowGroup) {
                                    // The map serves as a set: keys remove ids found in several
                                    // codes, and the "1" value is never read.
                                    descendants.put(code, "1");
                                }
                                if (code.equals("" + dbBean.getId())) {
                                    belowGroup = true;
                                }
                            }
                        }
                    }
                    // Copies the keys into an array in HashMap order, which does not follow the
                    // hierarchy. The group's own id is not included; it is reported separately.
                    String[] descendantIds = new String[descendants.size()];
                    int index = 0;
                    for (String key : descendants.keySet()) {
                        descendantIds[index++] = key;
                    }
                    listClickListener.onListClick(dbBean.getName(), "" + dbBean.getId(), descendantIds);
                    adapter.setIndex(dbBean.getName());
                    hide();
                } else if (dbBean.getName().equals("返回上一级")) {
                    //跳转上一级
                    tv_group_title.setText(dbBean.getName());
                    // The back entry exists only when the path has at least two segments, so
                    // codes.length - 2 is never negative. For "1_5_9", segment 5 selects the new
                    // parent group and segment 9 supplies the title and the reported id.
                    String[] codes = dbBean.getCodes().split("_");
                    // siblings are the groups sharing the back entry's parent_id. They become the
                    // rows of the rebuilt list.
                    List<GroupDBBean> siblings = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Parent_id.eq("" + dbBean.getParent_id())).list();
                    //查询父级数据
                    List<GroupDBBean> groupDBBeans = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Id.eq(codes[codes.length - 2])).list();
                    //查询父级数据的名称
                    List<GroupDBBean> groupDBBeanName = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Id.eq(codes[codes.length - 1])).list();
                    // If either id lookup finds nothing, the click only changes the title to the
                    // back label set above.
                    if (groupDBBeans != null && groupDBBeans.size() > 0) {//返回上一级名字
                        if (groupDBBeanName != null && groupDBBeanName.size() > 0) {
                            tv_group_title.setText((groupDBBeanName.get(0).getName()));
                            adapter.setIndex(groupDBBeans.get(0).getName());
                            setList2Data(groupDBBeanName.get(0).getName(), groupDBBeans.get(0), siblings, listView2);
                            listClickListener.onListClick(groupDBBeanName.get(0).getName(), "" + groupDBBeanName.get(0).getId(), null);
                        }
                    }
                } else {
                    // isNext runs the same children query as the next line. A group with children
                    // rebuilds this list one level deeper and leaves the panel open.
                    if (isNext(dbBean)) {
                        //有下级
                        tv_group_title.setText(dbBean.getName());
                        //列表刷新
                        listClickListener.onListClick(dbBean.getName(), "" + dbBean.getId(), null);
                        List<GroupDBBean> children = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Parent_id.eq("" + dbBean.getId())).list();
                        if (children != null && children.size() > 0) {
                            // Passes an empty name as the adapter index for the new level.
                            setList2Data("", dbBean, children, listView2);
                        }
                    } else {
                        //无下级
                        tv_group_title.setText(dbBean.getName());
                        // Leaf group: it is marked, reported with a null descendant array, and the
                        // panel closes.
                        adapter.setIndex(dbBean.getName());
                        //列表刷新
                        listClickListener.onListClick(dbBean.getName(), "" + dbBean.getId(), null);
                        hide();
                    }
                }
            }
        });
    }

    /**
     * Returns true when at least one group's Parent_id equals this group's id as a string.
     */
    private boolean isNext(GroupDBBean groupDBBean) {
        List<GroupDBBean> list = daoSession.getGroupDBBeanDao().queryBuilder().where(GroupDBBeanDao.Properties.Parent_id.eq("" + groupDBBean.getId())).list();
        if (list == null || list.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 列表点击回传接口
     */
    public void setListClickListener(OnListClickListener onListClickListener) {
        // Shared by both list levels. Until it is set, every item click is ignored.
        listClickListener = onListClickListener;
    }

    /**
     * Links the sibling role dropdown so that show can close it.
     */
    public void setFilterRoleUtil(FilterRoleUtil filterRoleUtil) {
        this.filterRoleUtil = filterRoleUtil;
    }

    /**
     * name is the label shown. id is empty for "all departments". strings holds descendant ids
     * only for "all staff" and is null otherwise.
     */
    public interface OnListClickListener {
        void onListClick(String name, String id, String[] strings);
    }
}

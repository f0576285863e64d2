/*
 * Renders a list of groups from the local greenDAO store as rows in item_contactsgroup_items. The
 * row whose name equals the name given to setIndex gets the highlighted background. The arrow icon
 * shows whether the group has child groups, which a database query through the DaoSession checks
 * each time a row is bound. The isFirst flag passed to the constructor chooses between two
 * background modes for the rows.
 */
package com.elbefen.imstarrtc.adapter;

import android.content.Context;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.base.CommonAdapter;
import com.elbefen.imstarrtc.adapter.base.ViewHolder;
import com.elbefen.imstarrtc.bean.GroupDBBean;
import com.elbefen.imstarrtc.greendaodemo.db.DaoSession;
import com.elbefen.imstarrtc.greendaodemo.db.GroupDBBeanDao;

import java.util.List;

public class FilterLeftAdapter extends CommonAdapter<GroupDBBean> {

    /**
     * Compared with each group's name in convert; the empty default highlights nothing unless a
     * group's name is itself empty.
     */
    private String name = "";
    private DaoSession mDaoSession;
    /**
     * Fixed at construction. When true, only the row that matches name gets choose_listitem_eeeeee
     * and every other row gets choose_listitem.
     */
    private boolean isFirst = true;

    public FilterLeftAdapter(Context context, List<GroupDBBean> mDatas, DaoSession mDaoSession, boolean isFirst) {
        super(context, mDatas,
                R.layout.item_contactsgroup_items);
        this.mDaoSession = mDaoSession;
        this.isFirst = isFirst;
    }

    /**
     * Stores the selected group name and redraws every visible row so that the highlight moves.
     */
    public void setIndex(String name)
    {
        this.name = name;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, GroupDBBean category) {
        holder.setText(R.id.contacts_group_name, category.getName());

        if (isFirst) {
            if (category.getName().equals(name)) {
                holder.getView(R.id.contacts_item_rl).setBackgroundResource(R.drawable.choose_listitem_eeeeee);
            } else {
                holder.getView(R.id.contacts_item_rl).setBackgroundResource(R.drawable.choose_listitem);
            }
        } else {
            if (category.getName().equals(name)) {
                holder.getView(R.id.contacts_item_rl).setBackgroundResource(R.drawable.choose_listitem_eeeeee);
            } else {
                holder.getView(R.id.contacts_item_rl).setBackgroundResource(R.drawable.choose_listitem_eeeeee);
            }
        }

        // These two fixed navigation entries always show the next icon and skip the child lookup.
        if (category.getName().equals("返回上一级") || (category.getName().equals("查看所有"))) {
            holder.setImageResource(R.id.contacts_imggo, R.drawable.next);
        } else {
            if (isNext(category)) {
                holder.setImageResource(R.id.contacts_imggo, R.drawable.mamsgonext);
            } else {
                holder.setImageResource(R.id.contacts_imggo, R.drawable.next);
            }
        }
    }

    /**
     * Returns true if at least one stored group has this group's id as its Parent_id. Parent_id is
     * compared as a string, so the id is concatenated with "". This runs one query per bind.
     */
    private boolean isNext(GroupDBBean departmentDBBean) {
        GroupDBBeanDao groupDBBeanDao = mDaoSession.getGroupDBBeanDao();
        List<GroupDBBean> groupDBBeanList = groupDBBeanDao.queryBuilder().where(GroupDBBeanDao.Properties.Parent_id.eq(departmentDBBean.getId() + "")).list();
        if (groupDBBeanList == null || groupDBBeanList.size() == 0) {
            return false;
        } else {
            return true;
        }
    }
}

/*
 * Renders role rows in the same item layout, showing each role's title. The role whose name equals
 * the value given to setIndex gets the highlighted background.
 */
package com.elbefen.imstarrtc.adapter;

import android.content.Context;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.adapter.base.CommonAdapter;
import com.elbefen.imstarrtc.adapter.base.ViewHolder;
import com.elbefen.imstarrtc.bean.RoleDBBean;

import java.util.List;

public class FilterRightAdapter extends CommonAdapter<RoleDBBean> {

    private String name = "";

    public FilterRightAdapter(Context context, List<RoleDBBean> mDatas) {
        super(context, mDatas,
                R.layout.item_contactsgroup_items);

    }

    public void setIndex(String name)
    {
        this.name = name;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, RoleDBBean s) {
        holder.setText(R.id.contacts_group_name, s.getTitle());
        // The match uses getName although the row displays getTitle, so the value passed to
        // setIndex must be a role name.
        if (s.getName().equals(name)){
            holder.getView(R.id.contacts_item_rl).setBackgroundResource(R.drawable.choose_listitem_eeeeee);
        }else {
            holder.getView(R.id.contacts_item_rl).setBackgroundResource(R.drawable.choose_listitem);
        }

        // Every role row shows the same next arrow.
        holder.setImageResource(R.id.contacts_imggo,
                R.drawable.next);
    }
}

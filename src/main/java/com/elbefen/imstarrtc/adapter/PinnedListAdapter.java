/*
 * Backs a contact picker list in which every contact row is multi-select: header rows (ishead) are
 * pinned by PinnedSectionListView, and contact rows choose their layout by chooseCount.
 * mCheckedByIdList holds the checked state per contact id, seeded from isSelect. A tap flips that
 * state, updates select_amount and the host activity's complete button, and adds or removes a
 * {user_id, name, avatar} object in select_JA. Preselected rows show a blurred check and can't be
 * toggled. Avatars are loaded through ImageLoader with AppFileSystem.savePath.
 */
package com.elbefen.imstarrtc.adapter;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.activity.Activity_Choose_Contact;
import com.elbefen.imstarrtc.helper.AppFileSystem;
import com.elbefen.imstarrtc.photochoose.ImageLoader;
import com.elbefen.imstarrtc.ui.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择联系人界面的ListView的adapter
 */
public class PinnedListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
    /**
     * Host activity: it is the inflater context, and its complete_btn and complete_container_btn
     * show the running selection count.
     */
    private Activity_Choose_Contact context;
    private ArrayList<PinYinContent> listData = null;
    /**
     * Objects for contacts checked by tap, with keys user_id (put as int), name and avatar;
     * preselected contacts are not in here.
     */
    public JSONArray select_JA = new JSONArray();
    /**
     * Each displayed contact id needs an entry, since lookups are unboxed straight to boolean;
     * true means checked.
     */
    public HashMap<Integer,Boolean> mCheckedByIdList = new HashMap<>();//新建一个HashMap来存放被选择的联系人
    /**
     * Starts at 0 and changes only on taps, so preselected contacts are not counted.
     */
    public int select_amount = 0;//选择的用户数量
    /**
     * One false per item of the constructor's list; it is not resized when the list is replaced.
     */
    public List<Boolean> mChecked;//新建一个集合来存好友头像是否被选中

    public PinnedListAdapter(Activity_Choose_Contact context, ArrayList<PinYinContent> listData){
        this.context = context;
        this.listData=listData;
        // A repeated id takes the isSelect value of its last occurrence.
        for (int i = 0 ;i < this.listData.size() ;i++){
            if (this.listData.get(i).isSelect){
                mCheckedByIdList.put(this.listData.get(i).getId(),true);
            } else {
                mCheckedByIdList.put(this.listData.get(i).getId(),false);
            }
        }
        // Supplies letter jumps only; sections and per-position sections are fixed.
        sectionIndexer = new SectionIndexer() {
            @Override
            public int getSectionForPosition(int i) {
                return 0;
            }

            @Override
            public int getPositionForSection(int i) {
                // i is a character code: for 'C' (67) this returns the first header whose pyhead
                // starts with c or C, or -1 if none exists.
                for (int index = 0; index < getCount(); index++) {
                    if (PinnedListAdapter.this.listData.get(index).pyhead.substring(0, 1).toUpperCase().charAt(0) == i && PinnedListAdapter.this.listData.get(index).ishead) {
                        return index;
                    }
                }
                return -1;
            }

            @Override
            public Object[] getSections() {
                return null;
            }
        };
        //首先初始化所有好友头像无选中状态
        mChecked = new ArrayList<>();
        for (int i = 0 ; i < this.listData.size(); i++){
            mChecked.add(false);
        }
    }

    public SectionIndexer sectionIndexer;

    /**
     * Hands out the adapter's live list, not a copy.
     */
    public ArrayList<PinYinContent> getListData(){
        return listData;
    }

    /**
     * The list is replaced; ids first seen here enter the selection map with their isSelect flag.
     * mChecked, select_JA and select_amount are kept as they are.
     */
    public void setListData(ArrayList<PinYinContent> listData){
        this.listData=listData;
        for (PinYinContent p : listData){
            // Known ids keep their state, so selections survive a replacement list that contains
            // the same contacts.
            if (!mCheckedByIdList.containsKey(p.getId())) mCheckedByIdList.put(p.getId(), p.isSelect);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports 0 rows instead of throwing.
        int count = 0;
        try{
            count = listData.size();
        } catch (Exception e){}
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position and is not tied to the contact.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        try{
            // Type 1 marks a header; errors fall back to type 0.
            return listData.get(position).ishead ? 1:0;
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only header rows are pinned.
        if(viewType==1){
            return true;
        }
        return false;
    }


    @Override
    public View getView(final int finalPos, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // 每次都重新创建Item的Layout, 出错时返回null
        convertView = null;

        try{
            if(listData.get(finalPos).ishead){
                // View Holder用于缓存每个Item的控件, type = 1
                viewHolder = new ViewHolder();
                // 创建每个Item的Layout
                convertView = LayoutInflater.from(context).inflate(R.layout.item_pinned_city_list_head, null);
                viewHolder.content_tv = (TextView) convertView.findViewById(R.id.content_tv);
                // 缓存page的控件
                convertView.setTag(viewHolder);
            } else {
                // View Holder用于缓存每个Item的控件 type = 0
                viewHolder = new ViewHolder();
                // 创建每个Item的Layout
                convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_list, null);;
                if(listData.get(finalPos).chooseCount==0){
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_list, null);
                    viewHolder.group = (TextView) convertView.findViewById(R.id.user_group);
                    viewHolder.role = (TextView) convertView.findViewById(R.id.user_role);
                }else if(listData.get(finalPos).chooseCount==1){
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_group, null);
                    viewHolder.role = (TextView) convertView.findViewById(R.id.user_role);
                }else if(listData.get(finalPos).chooseCount==2){
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_role, null);
                    viewHolder.group = (TextView) convertView.findViewById(R.id.user_group);
                }

                // Views shared by the contact layouts, read from whichever one was inflated.
                viewHolder.ItemMainContact = convertView.findViewById(R.id.item_main_contact);
                viewHolder.selected = (ImageView) convertView.findViewById(R.id.choose_users);
                viewHolder.head_url=(ImageView)convertView.findViewById(R.id.head_img_uri);
                viewHolder.name = (TextView) convertView.findViewById(R.id.user_name);
                // 缓存page的控件
                convertView.setTag(viewHolder);
                //给联系人加监听
                final ImageView finalSelectImg = viewHolder.selected;
                // The listener is set here and removed below for preselected rows.
                viewHolder.ItemMainContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //如果之前选中了这个好友就变为不是选中状态
                        if (mCheckedByIdList.get(listData.get(finalPos).id)){
                            mCheckedByIdList.put(listData.get(finalPos).id, false);
                            finalSelectImg.setImageResource(R.drawable.check_layer_list_false);
                            select_amount--;
                            if (select_amount != 0){
                                String str = "完成(" + select_amount + ")";
                                context.complete_btn.setText(str);
                                context.complete_btn.setBackgroundResource(R.drawable.dialog_base_3bacfb);
                                context.complete_container_btn.setEnabled(true);
                            } else {
                                context.complete_btn.setText("完成");
                                context.complete_btn.setBackgroundResource(R.drawable.radius_5dp_grey_time);
                                context.complete_container_btn.setEnabled(false);
                            }
                            try{
                                // JSONArray.remove is only available from API 19 (KITKAT); below
                                // it the entry is kept.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    for (int i = 0;i < select_JA.length();i++){
                                        // getString turns the stored int into text, and parseInt
                                        // turns it back to compare with the row id.
                                        if (listData.get(finalPos).id == Integer.parseInt(select_JA.getJSONObject(i).getString("user_id"))){
                                            select_JA.remove(i);
                                        }
                                    }
                                }
                            } catch ( JSONException e){
                                e.printStackTrace();
                            }
                        } else {//如果之前设置为未选中状态
                            // Checking appends the row's id, name and head url as a new JSON
                            // object.
                            mCheckedByIdList.put(listData.get(finalPos).id, true);
                            finalSelectImg.setImageResource(R.drawable.check_layer_list_true);
                            select_amount++;
                            JSONObject entry = new JSONObject();
                            if (select_amount != 0){
                                String str = "完成(" + select_amount + ")";
                                context.complete_btn.setText(str);
                                context.complete_btn.setBackgroundResource(R.drawable.dialog_base_3bacfb);
                                context.complete_container_btn.setEnabled(true);
                            } else {
                                context.complete_btn.setText("完成");
                                context.complete_btn.setBackgroundResource(R.drawable.radius_5dp_grey_time);
                                context.complete_container_btn.setEnabled(false);
                            }
                            String userName = listData.get(finalPos).name;
                            String headUrl = listData.get(finalPos).head_url;
                            int userId = listData.get(finalPos).id;
                            try{
                                entry.put("user_id", userId);
                                entry.put("name", userName);
                                entry.put("avatar", headUrl);
                                select_JA.put(entry);
                            } catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
                //虽然点击事件定义为联系人的整个条目 但是在加载的时候依然需要从HashMap里面判断条目的选中状态
                if (mCheckedByIdList.get(listData.get(finalPos).id) && !listData.get(finalPos).isSelect){
                    viewHolder.selected.setImageResource(R.drawable.check_layer_list_true);//设置被选中效果
                } else if (listData.get(finalPos).isSelect && mCheckedByIdList.get(listData.get(finalPos).id)){
                    viewHolder.selected.setImageResource(R.drawable.check_layer_list_true_blur);//设置不能选效果
                    viewHolder.ItemMainContact.setOnClickListener(null);//不让不能选的条目有点击反应
                } else {
                    viewHolder.selected.setImageResource(R.drawable.check_layer_list_false);//设置没有被选中效果
                }
            }


            // Text binding mirrors the layout choice: 0 shows group and "-" plus role title, 1
            // shows the role title, and anything else shows the group name.
            if(!listData.get(finalPos).ishead){
                if(listData.get(finalPos).chooseCount==0){
                    viewHolder.group.setText(listData.get(finalPos).getGroupDBBean().getName());
                    viewHolder.role.setText("-"+listData.get(finalPos).getRoleDBBean().getTitle());
                }else if(listData.get(finalPos).chooseCount==1){
                    viewHolder.role.setText(listData.get(finalPos).getRoleDBBean().getTitle());
                }else{
                    viewHolder.group.setText(listData.get(finalPos).getGroupDBBean().getName());
                }
                viewHolder.name.setText(listData.get(finalPos).name);
                // The avatar at head_url is handed to ImageLoader along with
                // AppFileSystem.savePath.
                ImageLoader.setImageView(listData.get(finalPos).head_url, viewHolder.head_url,
                        AppFileSystem.savePath);
            }else{
                // Headers show the pinyin initial, the group name or the role title, depending on
                // chooseCount.
                if(listData.get(finalPos).chooseCount==0){
                    viewHolder.content_tv.setText(listData.get(finalPos).pyhead.substring(0, 1));
                }else if(listData.get(finalPos).chooseCount==1){
                    viewHolder.content_tv.setText(listData.get(finalPos).getGroupDBBean().getName());
                }else{
                    viewHolder.content_tv.setText(listData.get(finalPos).getRoleDBBean().getTitle());
                }
            }
        }catch (Exception e){
            // Exceptions are printed, and the view built so far, or null, is returned.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * content_tv is used only by headers; the other fields belong to contact rows.
     */
    private final class ViewHolder {
        TextView content_tv;
        TextView name;
        TextView role;
        TextView group;
        ImageView selected;
        ImageView head_url;
        View ItemMainContact;
    }

}

/*
 * Backs a contact picker list where each PinYinContent row is either a header (ishead), which
 * PinnedSectionListView keeps pinned, or a contact row whose layout and texts depend on
 * chooseCount (0, 1 or 2). Checked state is kept per contact id in mCheckedByIdList, seeded from
 * each item's isSelect flag. In multi-select mode, tapping a contact flips that entry, moves
 * select_amount, adds or removes a {user_id, name, avatar} object in select_JA and relabels the
 * host activity's complete button. When the stored setting "isSelectChoose" is not "true", a tap
 * instead hands the row to the CHOOSE_CONTACT callback and the check image is hidden.
 */
package com.elbefen.imstarrtc.adapter;

import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elbefen.imstarrtc.MLOC;
import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.activity.Activity_Choose_Contact1;
import com.elbefen.imstarrtc.ui.PinnedSectionListView;
import com.elbefen.imstarrtc.utils.callback.CallbackManager;
import com.elbefen.imstarrtc.utils.callback.CallbackType;
import com.elbefen.imstarrtc.utils.callback.IGlobalCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择联系人界面的ListView的adapter
 */
public class Pinned1ListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
    /**
     * Host activity: it is the inflater context and the source of shared settings, and its
     * complete_btn and complete_container_btn are rewritten on every toggle.
     */
    private Activity_Choose_Contact1 context;
    private List<PinYinContent> listData = null;
    /**
     * Contacts toggled on by tap, as JSON objects with keys user_id (stored as int), name and
     * avatar, in tap order; preselected items never enter here.
     */
    public JSONArray select_JA = new JSONArray();
    /**
     * Every displayed contact id needs an entry, because getView and the click handler unbox
     * get(id) directly; true means checked.
     */
    public HashMap<Integer,Boolean> mCheckedByIdList = new HashMap<>();//新建一个HashMap来存放被选择的联系人
    /**
     * Counts only taps: starts at 0 whatever the preselected items, +1 per check and -1 per
     * uncheck.
     */
    public int select_amount = 0;//选择的用户数量
    /**
     * Holds one false per item of the list given to the constructor; setListData does not resize
     * it.
     */
    public List<Boolean> mChecked;//新建一个集合来存好友头像是否被选中

    public Pinned1ListAdapter(Activity_Choose_Contact1 context, List<PinYinContent> listData){
        this.context = context;
        this.listData=listData;
        // With duplicate ids, the later item's isSelect flag wins.
        for (int i = 0 ;i < this.listData.size() ;i++){
            if (this.listData.get(i).isSelect){
                mCheckedByIdList.put(this.listData.get(i).getId(),true);
            } else {
                mCheckedByIdList.put(this.listData.get(i).getId(),false);
            }
        }
        // Index used for letter jumps: only getPositionForSection carries data.
        sectionIndexer = new SectionIndexer() {
            @Override
            public int getSectionForPosition(int i) {
                // Every position reports section 0.
                return 0;
            }

            @Override
            public int getPositionForSection(int i) {
                // i is compared with a char, so the caller passes a letter's code: 'B' (66)
                // returns the first header whose pyhead starts with b or B, and -1 when there is
                // none.
                for (int index = 0; index < getCount(); index++) {
                    if (Pinned1ListAdapter.this.listData.get(index).pyhead.substring(0, 1).toUpperCase().charAt(0) == i && Pinned1ListAdapter.this.listData.get(index).ishead) {
                        return index;
                    }
                }
                return -1;
            }

            @Override
            public Object[] getSections() {
                // No section labels are supplied.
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
     * Returns the adapter's own list reference, so changes made through it show on the next
     * refresh.
     */
    public List<PinYinContent> getListData(){
        return listData;
    }

    /**
     * The list is replaced; ids first seen here enter mCheckedByIdList with their isSelect flag.
     * mChecked, select_JA and select_amount keep their current values.
     */
    public void setListData(List<PinYinContent> listData){
        this.listData=listData;
        for (PinYinContent p : listData){
            // Ids already in the map keep their current value, so a checked contact stays checked
            // when a new list holding the same id is set.
            if (!mCheckedByIdList.containsKey(p.getId())) mCheckedByIdList.put(p.getId(), p.isSelect);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows, because the NullPointerException is swallowed.
        int count = 0;
        try{
            count = listData.size();
        } catch (Exception e){}
        return count;
    }

    @Override
    public Object getItem(int position) {
        // No row object is exposed; rows are read from getListData instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a contact row and type 1 is a header.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        try{
            // A bad position or a null list is logged and treated as a contact row.
            return listData.get(position).ishead ? 1:0;
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only headers stay pinned at the top while scrolling.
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
                // chooseCount 0 binds group and role, 1 binds role only, and 2 binds group only.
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

                // These four views are looked up in whichever contact layout was inflated above.
                viewHolder.ItemMainContact = convertView.findViewById(R.id.item_main_contact);
                viewHolder.selected = (ImageView) convertView.findViewById(R.id.choose_users);
                viewHolder.head_url=(ImageView)convertView.findViewById(R.id.head_img_uri);
                viewHolder.name = (TextView) convertView.findViewById(R.id.user_name);
                // 缓存page的控件
                convertView.setTag(viewHolder);

                //给联系人加监听
                final ImageView finalSelectImg = viewHolder.selected;
                // The default "true" means multi-select unless another value was stored under
                // "isSelectChoose".
                if (MLOC.loadSharedData(context, "isSelectChoose", "true").equals("true")){
                    finalSelectImg.setVisibility(View.VISIBLE);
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
                                    // JSONArray.remove exists only from API 19 (KITKAT), so on
                                    // older devices the object stays in select_JA while the count
                                    // still drops.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                        for (int i = 0;i < select_JA.length();i++){
                                            // Matches the entry by its int user_id.
                                            if (listData.get(finalPos).id == select_JA.getJSONObject(i).getInt("user_id")){
                                                select_JA.remove(i);
                                            }
                                        }
                                    }
                                } catch ( JSONException e){
                                    e.printStackTrace();
                                }
                            } else {//如果之前设置为未选中状态
                                // Checking: the contact's id, name and head url are appended to
                                // select_JA after the button shows the new count.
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
                                // Logs the picked values at error level.
                                Log.e("result1listData1",""+userName);
                                Log.e("result1listData1",""+headUrl);
                                Log.e("result1listData1",""+userId);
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
                }else{
                    // Single-pick mode: a tap sends the whole PinYinContent to the registered
                    // CHOOSE_CONTACT callback, and nothing happens if none is registered.
                    viewHolder.ItemMainContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("uni交互:","通讯录"+String.valueOf(listData));
                            IGlobalCallback callback = CallbackManager.getInstance().getCallback(CallbackType.CHOOSE_CONTACT);
                            if(callback!=null) {
                                callback.executeCallback(listData.get(finalPos));
                            }
                        }
                    });
                    finalSelectImg.setVisibility(View.GONE);
                }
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


            // Fills texts after the layout choice, using the same chooseCount split.
            if(!listData.get(finalPos).ishead){
                if(listData.get(finalPos).chooseCount==0){
                    // With chooseCount 0, group "A" and role "B" show as "A" and "-B"; a missing
                    // role bean gives an empty role text.
                    viewHolder.group.setText(listData.get(finalPos).getGroupDBBean().getName());
                    if(listData.get(finalPos).getRoleDBBean()!=null){
                        viewHolder.role.setText("-"+listData.get(finalPos).getRoleDBBean().title);
                    }else{
                        viewHolder.role.setText("");
                    }
                }else if(listData.get(finalPos).chooseCount==1){
                    viewHolder.role.setText(listData.get(finalPos).getRoleDBBean().title);
                }else{
                    viewHolder.group.setText(listData.get(finalPos).getGroupDBBean().getName());
                }
                viewHolder.name.setText(listData.get(finalPos).name);
                // Glide loads head_url, showing the default head while loading and when loading
                // fails.
                Glide.with(viewHolder.head_url.getContext()).load(listData.get(finalPos).head_url)
                        .centerCrop()
                        .placeholder(R.drawable.rtc_defaulthead)
                        .error(R.drawable.rtc_defaulthead)
                        .into(viewHolder.head_url);
            }else{
                // Header text is the first pyhead letter, the group name or the role title,
                // depending on chooseCount.
                if(listData.get(finalPos).chooseCount==0){
                    viewHolder.content_tv.setText(listData.get(finalPos).pyhead.substring(0, 1));
                }else if(listData.get(finalPos).chooseCount==1){
                    viewHolder.content_tv.setText(listData.get(finalPos).getGroupDBBean().getName());
                }else{
                    viewHolder.content_tv.setText(listData.get(finalPos).getRoleDBBean().title);
                }
            }
        }catch (Exception e){
            // Any exception from list access or binding is logged here, and the view built so far,
            // or null if none was inflated, is returned.
            Log.e("result1listData32",e.toString());
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Headers fill only content_tv; contact rows fill the rest, with group and role set according
     * to chooseCount.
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

/*
 * Shows a bottom-styled dialog holding a five-row WheelView that lets the user pick one entry from
 * a JSONArray, using each entry's "showtext" field as its label. showChoosePriceDailog inflates
 * the layout and attaches an AddressTextAdapter to the wheel. On every change and at every scroll
 * end it re-runs setTextviewSize, so the label matching the current item is drawn larger. Pressing
 * either dialog button closes the dialog and reports the wheel's current index and label to the
 * WheelDialogListener, with the ok flag set only for the confirm button.
 */
package com.elbefen.imstarrtc.ui.wheel;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;
import com.elbefen.imstarrtc.helper.BaseDialog;
import com.elbefen.imstarrtc.helper.BaseDialogListener;
import com.elbefen.imstarrtc.ui.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 滚轮式的单选Dialog
 * 
 */
public class WheelViewDialog {
    WheelView wheel_price_scroll;
    BaseDialog basedialog = null;
    WheelDialogListener wheellistener;

    Context context;
    /**
     * Each element is read as a JSON object; a null array gives the adapter zero items.
     */
    JSONArray listdata;// Adapter需要的数据

    public WheelViewDialog(Context context, JSONArray listdata, WheelDialogListener wheellistener) {
        this.context = context;
        this.listdata = listdata;
        this.wheellistener = wheellistener;
    }

    /**
     * Each call builds a fresh view, adapter and BaseDialog, replacing wheel_price_scroll and
     * basedialog; select is both the wheel's starting index and the adapter's initial current
     * item.
     */
    public void showChoosePriceDailog(int select) {
        View v = LayoutInflater.from(context).inflate(R.layout.wheel_choose_layout, null);
        wheel_price_scroll = (WheelView) v.findViewById(R.id.wheel_price_scroll);
        final AddressTextAdapter adapter = new AddressTextAdapter(context, listdata, select, 26, 10, wheel_price_scroll);
        wheel_price_scroll.setVisibleItems(5);
        wheel_price_scroll.setViewAdapter(adapter);
        wheel_price_scroll.setCurrentItem(select);

        // Both listeners resize the labels: this one as the current item changes during scrolling,
        // the scroll listener once the wheel stops.
        wheel_price_scroll.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String currentText = (String) adapter.getItemText(wheel.getCurrentItem());
                setTextviewSize(currentText, adapter);
            }
        });
        wheel_price_scroll.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) adapter.getItemText(wheel.getCurrentItem());
                setTextviewSize(currentText, adapter);
            }
        });
        basedialog = new BaseDialog(context, "self_define", BaseDialog.STYLE_BOTTOM_WHITE,
                new BaseDialogListener() {
                    @Override
                    public void OnClick(Dialog dialog, View v, String msg) {
                        // The dialog is finished before the listener is told. Any clicked view
                        // other than dialogsure counts as a cancel, which still reports the
                        // current index and text with ok false.
                        basedialog.finish();
                        if (v.getId() == R.id.dialogsure) {
                            if (wheellistener != null) {
                                int current = wheel_price_scroll.getCurrentItem();
                                String currentText = (String) adapter.getItemText(current);
                                wheellistener.choose(true, currentText, current);
                            }
                        } else {
                            if (wheellistener != null) {
                                int current = wheel_price_scroll.getCurrentItem();
                                String currentText = (String) adapter.getItemText(current);
                                wheellistener.choose(false, currentText, current);
                            }
                        }
                    }
                });
        basedialog.setCancelable(true);
        basedialog.dialogtitle.setVisibility(View.INVISIBLE);
        basedialog.setButtonText("确定", "取消");
        basedialog.dialogsure.setTextColor(context.getResources().getColor(R.color.RTC_COLOR));
        basedialog.setSelfDefineView(v);
        basedialog.show();
    }

    public static class AddressTextAdapter extends AbstractWheelTextAdapter {
        JSONArray list;
        WheelView wheelview;

        public AddressTextAdapter(Context context, JSONArray list, int currentItem, int maxsize, int minsize,
                WheelView wheelview) {
            super(context, R.layout.wheel_item, 0, currentItem, maxsize, minsize);
            this.list = list;
            this.wheelview = wheelview;

            setItemTextResource(R.id.tempValue);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Refreshes the inherited currentIndex from the wheel before each item view is built,
            // so it follows scrolling rather than staying at the constructor's initial index.
            currentIndex = wheelview.getCurrentItem();
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            if (list == null)
                return 0;
            return list.length();
        }

        @Override
        public CharSequence getItemText(int index) {
            try {
                // A missing "showtext" key yields an empty string through optString; an
                // out-of-range index or a non-object entry throws and falls through to the empty
                // string below.
                return list.getJSONObject(index).optString("showtext");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Matches by text, not position: every TextView whose text equals the current label gets size
     * 24 and the rest get 14, so duplicate labels are all enlarged together.
     */
    public static void setTextviewSize(String curriteItemText, AddressTextAdapter adapter) {
        ArrayList<View> arrayList = adapter.getTextViews();
        int size = arrayList.size();
        String currentText;
        for (int i = 0; i < size; i++) {
            TextView textvew = (TextView) arrayList.get(i);
            currentText = textvew.getText().toString();
            if (curriteItemText.equals(currentText)) {
                textvew.setTextSize(24);
            } else {
                textvew.setTextSize(14);
            }
        }
    }

    public interface WheelDialogListener {
        /**
         * ok is true only for the confirm button; onestring and index are the wheel's current
         * label and position in either case.
         */
        void choose(boolean ok, String onestring, int index);
    }
}

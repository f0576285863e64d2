/*
 * Shows a bottom dialog holding a five-row wheel that lists the "showtext" value of each object in
 * a JSON array, starting at a given index. Whenever the wheel changes or stops scrolling, item
 * views whose text matches the current item are drawn at size 24 and all others at size 14. Either
 * dialog button closes the dialog and tells WheelDialogListener whether confirm was pressed, along
 * with the current text and index. Each call to showChoosePriceDailog builds a new wheel, adapter
 * and dialog and replaces the shared fields.
 */
package com.ixrotra.vpn2018.wheel;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrotra.vpn2018.R;
import com.elbefen.imstarrtc.helper.BaseDialogListener;
import com.elbefen.imstarrtc.ui.wheel.WheelView;
import com.elbefen.imstarrtc.ui.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class WheelViewDialog {
	
	
	Context context;
	
	JSONArray listdata;
	
	/**
	 * Assigned in showChoosePriceDailog and read later by the button callback to get the final
	 * position.
	 */
	WheelView wheel_price_scroll;
	
	WheelDialogListener wheellistener;
	
	/**
	 * The button callback closes the dialog through this field, so it must be assigned before the
	 * dialog is shown.
	 */
	BaseDialog basedialog=null;
		
	/**
	 * Only stores the arguments; a null listener is allowed because every report checks for it
	 * first.
	 */
	public WheelViewDialog(Context context,JSONArray listdata,WheelDialogListener wheellistener){
		this.context=context;
		this.listdata=listdata;
		this.wheellistener=wheellistener;
	}
	
	
	
	/**
	 * 展示选择对话框
	 */
	public void showChoosePriceDailog(int select) {
		
		View layout = LayoutInflater.from(context).inflate(R.layout.wheel_choose_layout, null);
		wheel_price_scroll = (WheelView) layout.findViewById(R.id.wheel_price_scroll);
		// The wheel is passed in so the adapter can read the wheel's live position when it builds
		// item views.
		final AddressTextAdapter addressAdapter = new AddressTextAdapter(context,listdata, select, 26, 10,wheel_price_scroll);
		wheel_price_scroll.setVisibleItems(5);
		wheel_price_scroll.setViewAdapter(addressAdapter);
		wheel_price_scroll.setCurrentItem(select);
		wheel_price_scroll.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) addressAdapter.getItemText(wheel.getCurrentItem());
				// Highlights the new current item on every position change, including programmatic
				// ones.
				setTextviewSize(currentText, addressAdapter);
			}
		});
		
		wheel_price_scroll.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Applies the highlight again once the wheel has settled on its final item.
				String currentText = (String) addressAdapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, addressAdapter);
			}
		});
		
		basedialog=new BaseDialog(context, "self_define", BaseDialog.STYLE_BOTTOM_WHITE, new BaseDialogListener() {
			
			@Override
			public void OnClick(Dialog dialog, View v, String content) {
				// The dialog closes before the listener runs, whichever button was clicked.
				basedialog.finish();
				if(v.getId()==R.id.dialogsure){
					if(wheellistener!=null){
						int currentPosition = wheel_price_scroll.getCurrentItem();
						String currentText = (String) addressAdapter.getItemText(currentPosition);
						wheellistener.choose(true, currentText,currentPosition);
					}
				}else{
					if(wheellistener!=null){
						int currentPosition = wheel_price_scroll.getCurrentItem();
						String currentText = (String) addressAdapter.getItemText(currentPosition);
						wheellistener.choose(false, currentText,currentPosition);
					}
				}
				
			}
		});
		basedialog.setCancelable(true);
		basedialog.dialogtitle.setVisibility(View.INVISIBLE);
		basedialog.setButtonText("确定", "取消");
		basedialog.dialogsure.setTextColor(context.getResources().getColor(R.color.RTC_COLOR));
		// The inflated wheel layout becomes the dialog's custom content.
		basedialog.setSelfDefineView(layout);
		basedialog.show();
	}
	
	/**
	 * 设置选择的字体大小
	 */
	public static void setTextviewSize(String content, AddressTextAdapter adapter) {
		// Views are matched by text, not by position, so two items with the same text are both
		// enlarged. For example, with "A", "B", "A" and content "A", the first and third views get
		// size 24 and the second gets size 14.
		ArrayList<View> arrayList = adapter.getTextViews();
		int size = arrayList.size();
		String text;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			text = textvew.getText().toString();
			if (content.equals(text)) {
				textvew.setTextSize(24);
			} else {
				textvew.setTextSize(14);
			}

		}
	}
	
	
	/**
	 * Adapter for the "showtext" entries of a JSON array
	 */
	public static class AddressTextAdapter extends AbstractWheelTextAdapter {
		
		WheelView wheelview;
		
		JSONArray list;
		
		public AddressTextAdapter(Context context,JSONArray list, int currentItem,
				int maxsize, int minsize,WheelView wheelview) {
			super(context, R.layout.wheel_item, 0, currentItem, maxsize, minsize);
			this.list=list;
			this.wheelview=wheelview;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Syncs currentIndex with the wheel before each item view is built, so the base
			// adapter sees the wheel's current position.
			currentIndex=wheelview.getCurrentItem();
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			// A null array counts as an empty wheel.
			if(list==null){
				return 0;
			}
			return list.length();
		}

		@Override
		public CharSequence getItemText(int index) {
			try {
				// A missing "showtext" key gives ""; a bad index or a non-object entry throws, and
				// the exception is caught so "" is returned.
				return list.getJSONObject(index).optString("showtext");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
	}
	
	/**
	 * 选择结果listener
	 */
	public static interface WheelDialogListener {
		/**
		 * issure is true only for the confirm button, and showtext is the text at selectitem.
		 */
		void choose(boolean issure, String showtext,int selectitem);
	}
}

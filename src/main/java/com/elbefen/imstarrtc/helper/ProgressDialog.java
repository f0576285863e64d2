/*
 * A full-screen loading dialog with a text line and a spinning image. The constructor applies a
 * no-title style, inflates the layout, sets the default text and covers the window with a
 * semi-transparent white background. Each show() call loads and starts the image animation, and
 * dismiss() cancels the animation last stored.
 */
package com.elbefen.imstarrtc.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;

//加载对话框
public class ProgressDialog extends Dialog {
	public Context context;
	public TextView progress_text;
	Animation animation;
	public ProgressDialog(Context context) {
		super(context, R.style.Translucent_NoTitle); // 设置为没有标题
		this.context = context;
		// From API 19, a translucent status bar lets the dialog extend beneath it.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// Must run before init, because init looks up views in this layout.
		setContentView(R.layout.base_progress_dialog); // 设置所用布局文件
		init();
	}
	
	private void init(){
        progress_text = (TextView) this.findViewById(R.id.progress_text);  
        progress_text.setText("正在加载中，请稍候...");
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);  
        // An ARGB colour with alpha 0x77 over white, with no margins.
        setLayoutBackgorund("#77FFFFFF",0,0,0,0);
	}
	
	public void setLayoutBackgorund(String color,int left,int top,int right,int bottom){
		View linearLayout1 = this.findViewById(R.id.dialog_base_layout); 
		// The cast requires dialog_base_layout's parent to be a LinearLayout; otherwise it throws
		// ClassCastException.
		LinearLayout.LayoutParams margin=(LinearLayout.LayoutParams)linearLayout1.getLayoutParams();  
		margin.setMargins(left, top, right, bottom);  
		margin.height=LayoutParams.MATCH_PARENT;
		margin.width=LayoutParams.MATCH_PARENT;
		linearLayout1.setLayoutParams(margin); 
		// Color.parseColor throws IllegalArgumentException for an unparseable colour string.
		linearLayout1.setBackgroundColor(Color.parseColor(color));
	}
	
	public void setProgressText(String text){
		progress_text.setText(text);
	}
	
	@Override
	public void show() {
		super.show();
		ImageView base_progress_img = (ImageView) findViewById(R.id.base_progress_img);
		base_progress_img.setImageResource(R.drawable.wait_loading);
		// A new animation is loaded on every show, replacing the field's previous value.
		animation = AnimationUtils.loadAnimation(context, R.anim.img_animation);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		base_progress_img.startAnimation(animation);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		try{
			// The field is still null if dismiss runs before any show.
			if(animation!=null){
				animation.cancel();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}

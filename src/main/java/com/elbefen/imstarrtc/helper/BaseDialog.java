/*
 * A configurable Android dialog that inflates one of several layouts chosen by a style code, then
 * shows only the views needed for a function mode: a message, a progress bar, progress text, a
 * text input, a tappable item list, an icon grid menu or a caller-supplied view. Each constructor
 * inflates the layout, then findViewId caches the views, init hides everything and reveals the
 * parts for the mode and prepares window sizing and the entry animation, and addListener wires the
 * buttons. Callers then set texts, buttons and items through the setters before show. Button
 * clicks reach BaseDialogListener together with the current input text, while list and grid taps
 * reach BaseDialogChooseListener with the tapped index. Bottom styles slide the panel in on start
 * and out in finish, which dismisses when the slide ends; the other styles play the modal_in
 * animation and dismiss at once.
 */
package com.elbefen.imstarrtc.helper;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbefen.imstarrtc.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The dialog is also the click listener for its own sure, cancel and optional third button, so
 * onClick receives all of them and tells them apart only by the view it passes on.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {
    public LinearLayout layoutitem;
    public View dialog_mainview;

    /**
     * Holds this same instance so that anonymous listeners, where this would mean the listener
     * object, can hand the dialog to BaseDialogListener and BaseDialogChooseListener.
     */
    private Dialog dialog;
    public LinearLayout btn_cancel_lay;
    public LinearLayout btn_sure_lay;
    public LinearLayout btn_3_lay;

    /**
     * These views are filled by findViewId from whichever layout the constructor inflated.
     * titleline, lineimg and dialog_btn_3 are null-checked before use; the others are used
     * directly.
     */
    public TextView dialogtitle = null;
    public ImageView titleline;
    public TextView content = null;
    public Button dialogsure = null;
    public ImageView lineimg, lineimg2;
    public Button dialogcancel = null;
    public Button dialog_btn_3 = null;
    public ProgressBar progressBar = null;
    public LinearLayout progresslayout;
    public LinearLayout dialogcontentlayout;
    public LinearLayout buttonlayout;
    public LinearLayout buttonlayout_red;
    public TextView progresstextcontent;
    LinearLayout dialog_voicesetting_layout;
    AnimationDrawable run_car_animation;
    /*
    开发者可用function
     */
    public static final String DIALOG_BASE = "base";
    /**
     * These values are compared with equals in init; a string that matches none of them leaves
     * fun_pos at -1, so only the initial hiding is applied and nothing is revealed.
     */
    public static final String DIALOG_LIST_CHOOSE = "list_choose";
    public static final String DIALOG_PROGRESSBAR = "progressbar";
    public static final String DIALOG_PROGRESS = "progress";
    public static final String DIALOG_INPUT = "input";
    public static final String DIALOG_INPUT_red = "input_red";
    public static final String DIALOG_CHOICE_MENU = "choice_menut";

    public static final String DIALOG_SELF_DEFINE = "self_define";
    /**
     * Both constructors overwrite this default, and init calls function.equals on it, so the
     * function argument must not be null.
     */
    public String function = DIALOG_BASE;

    /**
     * Two groups of codes change behaviour beyond the layout. The bottom codes 4, 5, 6 and 10
     * switch the entry and exit to a vertical slide. Codes from 100 to 199 make setButtonText give
     * the remaining button the rounded white background when the other is hidden; 22, 200 and 210
     * fall outside that range, so they do not.
     */
    public static final int STYLE_COLOR_BLUE = 0;//主流样式
    public static final int STYLE_COLOR_RED = 1;//红flat
    public static final int STYLE_COLOR_3BACFB = 2;//天蓝
    public static final int STYLE_COLOR_11ABE9 = 3;//显色蓝
    public static final int STYLE_BOTTOM_WHITE = 4;//底部弹窗白色背景
    public static final int STYLE_BOTTOM_TRAN_DARK = 5;//底部弹窗黑色半透明背景
    public static final int STYLE_BOTTOM_TRAN_DARK_FOUR = 6;//底部弹窗黑色半透明背景4个按钮
    public static final int STYLE_BOTTOM_RED = 10;//底部红色弹窗

    public static final int STYLE_COLOR_BLUE_6995 = 22;//主流6995颜色
    public static final int STYLE_WHITE_COLOR_11ABE9 = 100;//主流白底
    public static final int STYLE_RED_COLOR_11ABE9 = 110;//红底白字蓝色副标题
    public static final int STYLE_WHITE_COLOR_2269d4 = 120;//白底蓝色
    public static final int STYLE_WHITE_COLOR_BLUE = 130;//白底蓝色
    public static final int STYLE_COLOR_BLUE_KJT = 140;//蓝色
    public static final int STYLE_COLOR_BLUE_ZYKJ = 150;//蓝色
    public static final int STYLE_COLOR_GREEN = 170;//绿色
    public static final int STYLE_COLOR_ORANGE = 180;//橙色
    public static final int STYLE_WHITE_COLOR_PP = 190;//白色背景按钮PP
    public static final int STYLE_WHITE_COLOR_ZPP = 200;//白色背景按钮ZPP
    public static final int STYLE_WHITE_COLOR_3_btn = 210;//3按钮


    /**
     * The three-argument constructor keeps this default and always inflates the base layout.
     */
    public int style_2 = STYLE_COLOR_BLUE;
    /**
     * When this is null, init hides buttonlayout and onClick does nothing.
     */
    BaseDialogListener cdListener = null;
    BaseDialogChooseListener dialogchooseListener;
    public Context context;
    ScrollView dialog_choose_sv;

    public LinearLayout dialog_choose_ll;
    public EditText intput_et;
    public LinearLayout share_grid_linear;
    public GridView share_grid_main = null;
    /**
     * State for the grid menu, replaced by setgridviewadapter. item_layout, textID and imgID are
     * resource IDs that MyGridAdapter uses to inflate each cell and find its text and image; they
     * stay 0 until set.
     */
    ArrayList<String> sharetype = new ArrayList<>();
    ArrayList<Integer> list_item_value = new ArrayList<>();
    MyGridAdapter gridadapter;
    int item_layout = 0;
    int textID = 0;
    int imgID = 0;

    /**
     * The text size is in sp. The height is in dp, and 0 means the default of 50 dp. Both are read
     * only when setChooseItem or setChooseItemArr builds items, so setChoostItemTextSize has to be
     * called before them.
     */
    public int chooseItemTextSize = 13;
    public int chooseItemHeight = 0;


    /**
     * Always inflates the base layout. The order setContentView, findViewId, init, addListener is
     * required because each step uses the views found by the step before it.
     */
    public BaseDialog(Context ctx, String function, BaseDialogListener cdListener) {
        super(ctx, R.style.alert_dialog);
        this.context = ctx;
        dialog = this;

        //透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_TRANSLUCENT_STATUS exists from API 19 on, so the version check limits it to
            // those devices.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        this.function = function;
        this.cdListener = cdListener;
        /*********普通***************************/
        setContentView(R.layout.dialog_layout_base);




        findViewId();
        init();
        //添加两个按钮的一些监听
        addListener();

    }

//指定样式的弹窗
    public BaseDialog(Context ctx, String function, int style, BaseDialogListener cdListener) {
        super(ctx, R.style.alert_dialog);
        this.context = ctx;
        dialog = this;

        //透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        this.function = function;
        this.style_2 = style;
        this.cdListener = cdListener;
        // Each listed code selects exactly one layout file; the ids looked up afterwards have to
        // exist in whichever layout is chosen here.
        if (style == STYLE_COLOR_BLUE) {
            /*********普通***************************/
            setContentView(R.layout.dialog_layout_base);
        } else if (style == STYLE_COLOR_RED) {
            /*********红flat***************************/
            setContentView(R.layout.dialog_layout_d41112);
        } else if (style == STYLE_COLOR_3BACFB) {
            /*********天蓝***************************/
            setContentView(R.layout.dialog_layout_027ed5);
        } else if (style == STYLE_COLOR_11ABE9) {
            /*********显色蓝***************************/
            setContentView(R.layout.dialog_layout_11abe9);
        } else if (style == STYLE_WHITE_COLOR_11ABE9) {
            setContentView(R.layout.dialog_layout_white_11abe9);
        } else if (style == STYLE_WHITE_COLOR_PP) {
            setContentView(R.layout.dialog_layout_white_pp);
        } else if (style == STYLE_WHITE_COLOR_3_btn) {
            setContentView(R.layout.dialog_layout_white_3_btn);
        } else if (style == STYLE_WHITE_COLOR_2269d4) {
            setContentView(R.layout.dialog_layout_white_2269d4);
        } else if (style == STYLE_RED_COLOR_11ABE9) {
            setContentView(R.layout.dialog_layout_red_11abe9);
        } else if (style == STYLE_WHITE_COLOR_BLUE) {
            setContentView(R.layout.dialog_layout_white_blue);
        } else if (style == STYLE_WHITE_COLOR_ZPP) {
            setContentView(R.layout.dialog_layout_white_zpp);
        } else if (style == STYLE_COLOR_BLUE_6995) {
            setContentView(R.layout.dialog_layout_base_6995);
        } else if (style == STYLE_BOTTOM_WHITE) {
            setContentView(R.layout.dialog_layout_bottom_white);
        } else if (style == STYLE_BOTTOM_RED) {
            setContentView(R.layout.dialog_layout_bottom_red);
        } else if (style == STYLE_BOTTOM_TRAN_DARK) {
            setContentView(R.layout.dialog_layout_bottom_tran_dark);
        } else if (style == STYLE_BOTTOM_TRAN_DARK_FOUR) {
            setContentView(R.layout.dialog_layout_bottom_tran_dark_four);
        } else if (style == STYLE_COLOR_BLUE_KJT) {
            setContentView(R.layout.dialog_layout_blue_kjt);
        } else if (style == STYLE_COLOR_BLUE_ZYKJ) {
            setContentView(R.layout.dialog_layout_blue_zykj);
        } else if (style == STYLE_COLOR_GREEN) {
            setContentView(R.layout.dialog_layout_green);
        } else if (style == STYLE_COLOR_ORANGE) {
            setContentView(R.layout.dialog_layout_orange);
        }


        findViewId();
        init();
        //添加两个按钮的一些监听
        addListener();

    }
    /*查找控件*/
    private void findViewId() {
        dialog_mainview = findViewById(R.id.dialog_mainview);
        btn_cancel_lay = findViewById(R.id.btn_cancel_lay);
        btn_sure_lay = findViewById(R.id.btn_sure_lay);
        btn_3_lay = findViewById(R.id.btn_3_lay);
        layoutitem = (LinearLayout) findViewById(R.id.layoutitem);
        dialogtitle = (TextView) findViewById(R.id.dialogtitle);
        titleline = (ImageView) findViewById(R.id.titleline);
        content = (TextView) findViewById(R.id.dialogcontent);//内容
        intput_et = (EditText) findViewById(R.id.intput_et);

        dialogsure = (Button) findViewById(R.id.dialogsure);
        lineimg = (ImageView) findViewById(R.id.lineimg);
        lineimg2 = (ImageView) findViewById(R.id.lineimg2);
        dialogcancel = (Button) findViewById(R.id.dialogcancel);
        dialog_btn_3 = (Button) findViewById(R.id.dialog_btn_3);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        progresslayout = (LinearLayout) this.findViewById(R.id.progresslayout);
        buttonlayout = (LinearLayout) this.findViewById(R.id.buttonlayout);
        buttonlayout_red = (LinearLayout) this.findViewById(R.id.buttonlayout_red);
        progresstextcontent = (TextView) this.findViewById(R.id.progresstextcontent);
        dialogcontentlayout = (LinearLayout) this.findViewById(R.id.dialogcontentlayout);
        dialog_choose_sv = findViewById(R.id.dialog_choose_sv);
        dialog_choose_ll = findViewById(R.id.dialog_choose_ll);
        this.share_grid_main = (GridView) this.findViewById(R.id.share_gridview_main);
        this.share_grid_linear = (LinearLayout) this.findViewById(R.id.dialog_share_window);
    }

    /*初始化可见性控制*/
    private void init() {
        this.progressBar.setVisibility(View.GONE);//不可见
        progresslayout.setVisibility(View.GONE);//不可见
        intput_et.setVisibility(View.GONE);//不可见
        // The title line stays for the bottom white and bottom red styles and is hidden for the
        // others. showTitleLine and setTitleLeft can change it.
        if (style_2 != STYLE_BOTTOM_WHITE && style_2 != STYLE_BOTTOM_RED) {
            if (titleline != null) {
                titleline.setVisibility(View.GONE);
            }
        }
        dialog_choose_sv.setVisibility(View.GONE);
        share_grid_linear.setVisibility(View.GONE);
        dialogcontentlayout.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        // Turns the function string into a switch index, because a switch on these strings is
        // written here as an equals chain.
        int fun_pos = -1;
        if (function.equals(DIALOG_BASE)) {
            fun_pos = 0;
        } else if (function.equals(DIALOG_PROGRESSBAR)) {
            fun_pos = 1;
        } else if (function.equals(DIALOG_PROGRESS)) {
            fun_pos = 2;
        } else if (function.equals(DIALOG_INPUT)) {
            fun_pos = 3;
        } else if (function.equals(DIALOG_INPUT_red)) {
            fun_pos = 4;
        } else if (function.equals(DIALOG_LIST_CHOOSE)) {
            fun_pos = 5;
        } else if (function.equals(DIALOG_CHOICE_MENU)) {
            fun_pos = 6;
        } else if (function.equals(DIALOG_SELF_DEFINE)) {
            fun_pos = 7;
        }
        // buttonlayout is revealed for modes 0, 1, 3 and 7. Mode 4 reveals the single-button
        // buttonlayout_red instead. Modes 2 and 6 leave the button rows as the layout defines
        // them.
        switch (fun_pos) {
            case 0:
                content.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                progresslayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                intput_et.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);//显示两个按钮
                break;
            case 4:
                intput_et.setVisibility(View.VISIBLE);
                buttonlayout_red.setVisibility(View.VISIBLE);//显示一个按钮
                break;
            // List mode hides the title and its line, centres the item column and hides the
            // buttons, so the only way to pick something is tapping an item, which goes to
            // dialogchooseListener.
            case 5:
                dialogtitle.setVisibility(View.GONE);
                if (titleline != null) {
                    titleline.setVisibility(View.GONE);
                }

                dialog_choose_sv.setVisibility(View.VISIBLE);
                dialog_choose_ll.setGravity(Gravity.CENTER);
                buttonlayout.setVisibility(View.GONE);//隐藏按钮列表
                break;
            case 6:
                share_grid_linear.setVisibility(View.VISIBLE);
                break;
            case 7:
                dialogcontentlayout.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);//显示两个按钮
                break;
        }
        // Applied after the switch, so a missing listener hides the buttons even in modes that had
        // just revealed them.
        if (cdListener == null) {
            buttonlayout.setVisibility(View.GONE);
        }




        // WRAP_CONTENT is set here, but show later overrides the window size with MATCH_PARENT
        // through setLayout.
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        p.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应
        p.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度自适应
        // mDialogView is the window's content frame; onStart animates it for the styles that do
        // not slide.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        getWindow().setAttributes(p); // 设置生效
        // Loaded once here and restarted on the same AnimationSet at each onStart.
        mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);

    }
    /**
     * Moves the title to the left with 30 dp of left and 15 dp of top padding, converted to pixels
     * by DataDispose.dip2px. It shows the title line unless function holds the DIALOG_LIST_CHOOSE
     * constant.
     */
    public void setTitleLeft(){
        dialogtitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitle.setPadding(DataDispose.dip2px(context,30),DataDispose.dip2px(context,15),0,0);
        if(function == DIALOG_LIST_CHOOSE){
            if(titleline!=null){
                titleline.setVisibility(View.GONE);
            }
        }else{
            if(titleline!=null){
                titleline.setVisibility(View.VISIBLE);
            }
        }
    }

    public View mDialogView;
    public AnimationSet mModalInAnim;
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        if (this.dialog_mainview != null && cancel) {
            this.dialog_mainview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false leaves the touch event unconsumed, so click listeners such
                    // as the one set by setCancelable still receive it.
                    return false;
                }
            });
        }
    }
    /*是否显现dialog标题下的线*/
    public void showTitleLine(boolean state) {
        if (state) {
            if (titleline != null) {
                titleline.setVisibility(View.VISIBLE);
            }
        } else {
            if (titleline != null) {
                titleline.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Routes all buttons to onClick. The third button is wired only when the layout contains
     * dialog_btn_3.
     */
    public void addListener() {
        dialogsure.setOnClickListener(this);
        dialogcancel.setOnClickListener(this);
        if (dialog_btn_3 != null) {
            dialog_btn_3.setOnClickListener(this);
        }

    }

    /**
     * sharetype holds the labels, and list_item_value holds drawable resource IDs matched to them
     * by position. getView reads both with the same position, so list_item_value needs at least as
     * many entries as sharetype. The list references are stored as given, and the grid container
     * is made visible whatever the function mode.
     */
    public void setgridviewadapter(ArrayList<String> sharetype, ArrayList<Integer> list_item_value, int item_layout, int imgID, int textID, BaseDialogChooseListener dialogchooseListener) {
        this.share_grid_linear.setVisibility(View.VISIBLE);
        this.imgID = imgID;
        this.textID = textID;
        this.item_layout = item_layout;
        this.list_item_value = list_item_value;
        this.sharetype = sharetype;
        gridadapter = new MyGridAdapter(context, this.sharetype);
        share_grid_main.setAdapter(gridadapter);

        this.dialogchooseListener = dialogchooseListener;
        share_grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The listener is read from the field at tap time, so a later setChooseItem
                    // call also changes the listener the grid reports to. Exceptions it throws are
                    // printed and swallowed.
                    BaseDialog.this.dialogchooseListener.OnItemClick(dialog, view, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only stores the values. Items that already exist keep their size; the values apply to items
     * built afterwards.
     */
    public void setChoostItemTextSize(int chooseItemTextSize, int chooseItemHeight) {
        this.chooseItemTextSize = chooseItemTextSize;
        this.chooseItemHeight = chooseItemHeight;
    }

    /**
     * Example with three strings: item 0 gets the top background, item 2 the bottom one and item 1
     * the middle one, with dividers after items 0 and 1, so five children are added. An empty
     * array adds nothing.
     */
    public void setChooseItem(String[] str, int choosetype, BaseDialogChooseListener dialogchooseListener) {
        this.dialogchooseListener = dialogchooseListener;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The tag is the index within this call's array, so after repeated calls two
                    // items can report the same position.
                    Integer onclickposition = (Integer) v.getTag();
                    BaseDialog.this.dialogchooseListener.OnItemClick(dialog, v, onclickposition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Each item carries its index as tag, and a 1 px divider follows every item but the last.
        // A single item takes the top background. Repeated calls append to the items already there.
        for (int i = 0; i < str.length; i++) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#575757"));
            textView.setWidth(-1);
            if (chooseItemHeight == 0) {
                textView.setHeight(DataDispose.dip2px(context, 50));
            } else {
                textView.setHeight(DataDispose.dip2px(context, chooseItemHeight));
            }

            if (i == 0) {
                textView.setBackgroundResource(R.drawable.dialog_listitem_top);
            } else if (i == str.length - 1) {
                textView.setBackgroundResource(R.drawable.dialog_listitem_below);
            } else {
                textView.setBackgroundResource(R.drawable.dialog_listitem);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, chooseItemTextSize);
            textView.setText(str[i]);
            textView.setTag(Integer.valueOf(i));
            textView.setOnClickListener(onClickListener);
            dialog_choose_ll.addView(textView);
            if (i < str.length - 1) {
                View view = new View(context);
                // The divider is 1 pixel high and full width, and it is a separate child, so the
                // item tags stay 0, 1, 2 and are not counted in children.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                view.setBackgroundColor(Color.parseColor("#c8c8c8"));
                dialog_choose_ll.addView(view);
            }
        }
    }

    /**
     * Same layout and tagging as setChooseItem, with labels from a JSONArray. optString turns each
     * element into text, for example a number 5 shows as 5.
     */
    public void setChooseItemArr(JSONArray str, int choosetype, BaseDialogChooseListener dialogchooseListener) {
        this.dialogchooseListener = dialogchooseListener;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Integer onclickposition = (Integer) v.getTag();
                    BaseDialog.this.dialogchooseListener.OnItemClick(dialog, v, onclickposition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        for (int i = 0; i < str.length(); i++) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#575757"));
            textView.setWidth(-1);
            if (chooseItemHeight == 0) {
                textView.setHeight(DataDispose.dip2px(context, 50));
            } else {
                textView.setHeight(DataDispose.dip2px(context, chooseItemHeight));
            }

            if (i == 0) {
                textView.setBackgroundResource(R.drawable.dialog_listitem_top);
            } else if (i == str.length() - 1) {
                textView.setBackgroundResource(R.drawable.dialog_listitem_below);
            } else {
                textView.setBackgroundResource(R.drawable.dialog_listitem);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, chooseItemTextSize);
            textView.setText(str.optString(i));
            textView.setTag(Integer.valueOf(i));
            textView.setOnClickListener(onClickListener);
            dialog_choose_ll.addView(textView);
            if (i < str.length() - 1) {
                View view = new View(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                view.setBackgroundColor(Color.parseColor("#c8c8c8"));
                dialog_choose_ll.addView(view);
            }
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        if (STYLE_BOTTOM_WHITE == style_2 || STYLE_BOTTOM_RED == style_2) {
            if (flag) {
                findViewById(R.id.dialog_mainview).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                findViewById(R.id.dialog_mainview).setOnClickListener(null);
            }
        }

    }

    //去除背景
    public void setNoBackground() {
        ViewGroup.LayoutParams layoutParams = layoutitem.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutitem.setLayoutParams(layoutParams);
        layoutitem.setBackgroundResource(R.color.color_transparent);
    }

    /*去除头部标题*/
    public void setNoTitle() {
        dialogtitle.setVisibility(View.GONE);
    }

    /*设置标题内容*/
    public void setTitleText(String title) {
        // For the bottom white style, setting a title also reveals buttonlayout, even when init
        // hid it because no listener was given.
        if (style_2 == STYLE_BOTTOM_WHITE) {
            buttonlayout.setVisibility(View.VISIBLE);//显示两个按钮
        }
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setText(title);
    }
    /**
     * Red counterpart of setTitleText: it reveals buttonlayout_red only for STYLE_BOTTOM_RED.
     */
    public void setTitleText_red(String title) {
        if (style_2 == STYLE_BOTTOM_RED) {
            buttonlayout_red.setVisibility(View.VISIBLE);//显示两个按钮
        }
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setText(title);
    }

    /*标题颜色*/
    public void setTitleColor(int titlecolor) {
        if (style_2 == STYLE_BOTTOM_WHITE) {
            buttonlayout.setVisibility(View.VISIBLE);//显示两个按钮
        }
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setTextColor(titlecolor);
    }
    /**
     * TextView.setTextSize with a plain number uses sp units.
     */
    public void setTitleSize(int size) {
        if (style_2 == STYLE_BOTTOM_WHITE) {
            buttonlayout.setVisibility(View.VISIBLE);//显示两个按钮
        }
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setTextSize(size);
    }
    public void setTitleColor_red(int titlecolor) {
        if (style_2 == STYLE_BOTTOM_RED) {
            buttonlayout_red.setVisibility(View.VISIBLE);//显示两个按钮
        }
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setTextColor(titlecolor);
    }

    public void setEditTextHint(String Hint) {
        intput_et.setHint(Hint);
    }

    /**
     * Targets intput_et, which init shows only for DIALOG_INPUT and DIALOG_INPUT_red.
     */
    public void setShowKeyBoard() {
        KeyBoardOper.showKeyBoard(context, intput_et);
    }

    /**
     * progresstextcontent sits inside progresslayout, which init shows only in DIALOG_PROGRESS
     * mode.
     */
    public void setProgressText(String text) {
        progresstextcontent.setText(text);
    }

    public void setContentText(String content_text) {
        content.setVisibility(View.VISIBLE);
        content.setText(content_text);
    }

    public void setContentTextSize(int content_text_size) {
        content.setVisibility(View.VISIBLE);
        content.setTextSize(content_text_size);
    }

    /**
     * Sets the string as given, without parsing markup. It adds the Linkify.ALL mask and
     * LinkMovementMethod so that detected links can be tapped.
     */
    public void setContentTextHTML(String content_text) {
        content.setVisibility(View.VISIBLE);
        content.setText(content_text);
        content.setAutoLinkMask(Linkify.ALL);
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setIntpuEditText(String str) {
        intput_et.setText(str);
    }

    /**
     * Appends the view, so repeated calls stack views. The container is revealed by init only in
     * DIALOG_SELF_DEFINE mode, so views added in other modes stay hidden.
     */
    public void setSelfDefineView(View view) {
        this.dialogcontentlayout.addView(view);
    }

    //设置对话框所有文字大小
    public void setAllTextSize(int textSize) {
        this.dialogtitle.setTextSize(textSize);
        this.content.setTextSize(textSize);
        this.dialogsure.setTextSize(textSize);
        this.dialogcancel.setTextSize(textSize);
    }

    /**
     * A null or empty label hides that button. Bottom white and bottom red use INVISIBLE so the
     * remaining button keeps its place, while the other styles use GONE so it can take the freed
     * space. Example: setButtonText("OK", "") with code 130 hides cancel and lineimg, and because
     * 130 lies in 100 to 199, sure gets dialog_white_btn.
     */
    public void setButtonText(String sure, String cancle) {
        // Forces the two-button row visible for these bottom styles, even when init hid it.
        if (style_2 == STYLE_BOTTOM_WHITE || style_2 == STYLE_BOTTOM_TRAN_DARK || style_2 == STYLE_BOTTOM_TRAN_DARK_FOUR) {
            buttonlayout.setVisibility(View.VISIBLE);//显示两个按钮
        }
        if (style_2 == STYLE_BOTTOM_RED) {
            buttonlayout_red.setVisibility(View.VISIBLE);//显示两个按钮
        }
        if (sure != null && !sure.isEmpty()) {
            btn_sure_lay.setVisibility(View.VISIBLE);
            dialogsure.setVisibility(View.VISIBLE);
            dialogsure.setText(sure);
        } else {
            if (lineimg != null) {
                lineimg.setVisibility(View.GONE);
            }
            if (style_2 == STYLE_BOTTOM_WHITE|| style_2 == STYLE_BOTTOM_RED) {
                dialogsure.setVisibility(View.INVISIBLE);
            } else {
                dialogsure.setVisibility(View.GONE);//隐藏
            }
            btn_sure_lay.setVisibility(View.GONE);

            //白底按钮圆角处理
            if (style_2 >= 100 && style_2 < 200) {
                dialogcancel.setBackgroundResource(R.drawable.dialog_white_btn);
            }
        }
        if (cancle != null && !cancle.isEmpty()) {
            btn_cancel_lay.setVisibility(View.VISIBLE);
            dialogcancel.setVisibility(View.VISIBLE);
            dialogcancel.setText(cancle);
        } else {
            btn_cancel_lay.setVisibility(View.GONE);
            if (lineimg != null) {
                lineimg.setVisibility(View.GONE);
            }
            if (style_2 == STYLE_BOTTOM_WHITE|| style_2 == STYLE_BOTTOM_RED) {
                dialogcancel.setVisibility(View.INVISIBLE);
            } else {
                dialogcancel.setVisibility(View.GONE);//隐藏
            }
            //白底按钮圆角处理
            if (style_2 >= 100 && style_2 < 200) {
                dialogsure.setBackgroundResource(R.drawable.dialog_white_btn);
            }
        }

    }
    /**
     * Same two-button rules as setButtonText. In addition, the third button and its divider
     * lineimg2 are hidden first and shown again only when the layout has dialog_btn_3 and btn_3 is
     * non-empty, so passing null or empty for btn_3 turns the third button off.
     */
    public void setButtonText3(String sure, String cancle, String btn_3) {
        lineimg2.setVisibility(View.GONE);
        btn_3_lay.setVisibility(View.GONE);//隐藏
        if (style_2 == STYLE_BOTTOM_WHITE || style_2 == STYLE_BOTTOM_TRAN_DARK || style_2 == STYLE_BOTTOM_TRAN_DARK_FOUR) {
            buttonlayout.setVisibility(View.VISIBLE);//显示两个按钮
        }
        if (style_2 == STYLE_BOTTOM_RED) {
            buttonlayout_red.setVisibility(View.VISIBLE);//显示两个按钮
        }
        if (sure != null && !sure.isEmpty()) {
            btn_sure_lay.setVisibility(View.VISIBLE);
            dialogsure.setVisibility(View.VISIBLE);
            dialogsure.setText(sure);
        } else {
            if (lineimg != null) {
                lineimg.setVisibility(View.GONE);
            }
            if (style_2 == STYLE_BOTTOM_WHITE|| style_2 == STYLE_BOTTOM_RED) {
                dialogsure.setVisibility(View.INVISIBLE);//隐藏
            } else {
                dialogsure.setVisibility(View.GONE);//隐藏
            }
            btn_sure_lay.setVisibility(View.GONE);
            //白底按钮圆角处理
            if (style_2 >= 100 && style_2 < 200) {
                dialogcancel.setBackgroundResource(R.drawable.dialog_white_btn);
            }
        }
        if (cancle != null && !cancle.isEmpty()) {
            btn_cancel_lay.setVisibility(View.VISIBLE);
            dialogcancel.setVisibility(View.VISIBLE);
            dialogcancel.setText(cancle);
        } else {
            btn_cancel_lay.setVisibility(View.GONE);
            if (lineimg != null) {
                lineimg.setVisibility(View.GONE);
            }
            if (style_2 == STYLE_BOTTOM_WHITE|| style_2 == STYLE_BOTTOM_RED) {
                dialogcancel.setVisibility(View.INVISIBLE);
            } else {
                dialogcancel.setVisibility(View.GONE);//隐藏
            }
            //白底按钮圆角处理
            if (style_2 >= 100 && style_2 < 200) {
                dialogsure.setBackgroundResource(R.drawable.dialog_white_btn);
            }
        }
        if (dialog_btn_3 != null && btn_3 != null && !btn_3.isEmpty()) {
            lineimg2.setVisibility(View.VISIBLE);
            btn_3_lay.setVisibility(View.VISIBLE);//显示
            dialog_btn_3.setText(btn_3);
        }
    }

    /**
     * visi is one of View.VISIBLE, View.INVISIBLE or View.GONE, and it overrides whatever init and
     * the setters decided for buttonlayout.
     */
    public void setButtonLayoutVisibility(int visi) {
        buttonlayout.setVisibility(visi);
    }

    //进度条
    public void setProgressValue(int val) {
        progressBar.setProgress(val);
    }

    public void show() {
        // MATCH_PARENT for both sides, so dialog_mainview covers the whole window and can
        // receive the touches and clicks that close the dialog.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        super.show();

    }

    /**
     * Bottom styles slide layoutitem down by its own height over 300 ms and dismiss when the slide
     * ends. Example: a height of 400 px moves translationY from 0 to 400. The other styles dismiss
     * at once. Any exception along the way falls back to a direct dismiss.
     */
    public void finish() {
        try {
            if (STYLE_BOTTOM_WHITE == style_2 || STYLE_BOTTOM_RED == style_2||STYLE_BOTTOM_TRAN_DARK == style_2 || STYLE_BOTTOM_TRAN_DARK_FOUR == style_2) {
                // Reads the laid-out height here, since the panel has been drawn by now, and this
                // overwrites the value that onStart measured.
                rheight = layoutitem.getHeight();
                ValueAnimator animator = ValueAnimator.ofFloat(0, rheight);
                animator.setTarget(layoutitem);
                animator.setDuration(300).start();

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layoutitem.setTranslationY((Float) animation.getAnimatedValue());
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Inner class, so it reads the dialog's item_layout, textID, imgID and list_item_value
     * directly. The holder stored in each view's tag keeps the child lookups from repeating when
     * the GridView recycles a cell.
     */
    public class MyGridAdapter extends BaseAdapter {
        private Context context;
        ArrayList<String> sharetype;
        LayoutInflater inflater = getLayoutInflater();

        public MyGridAdapter(Context ctx, ArrayList<String> array) {
            this.context = ctx;
            this.sharetype = array;

        }

        public int getCount() {
            return sharetype.size();
        }

        /**
         * Returns the position itself rather than the label; the grid click handler uses only the
         * position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            additem holder;
            View _view = null;
            if (convertView == null) {
                holder = new additem();
                // Each cell comes from item_layout, and its text and image are found with textID
                // and imgID, so these IDs have to exist inside that layout.
                _view = LayoutInflater.from(context).inflate(item_layout, null);
                holder.share_item_tv = _view.findViewById(textID);
                holder.share_item_img = _view.findViewById(imgID);
                _view.setTag(holder);
            } else {
                _view = convertView;
                holder = (additem) _view.getTag();
            }
            holder.share_item_tv.setText(sharetype.get(position));
            // The drawable resource ID at the same index becomes the image background.
            holder.share_item_img.setBackgroundResource(list_item_value.get(position));
            return _view;
        }

        class additem {
            TextView share_item_tv;
            ImageView share_item_img;
        }
    }

    /**
     * Shared by onStart and finish; it holds the panel height in pixels that the last slide used.
     */
    int rheight = 0;

    /**
     * Example: a measured height of 300 px slides layoutitem from translationY 300 up to 0 over
     * 300 ms. The animations start before super.onStart.
     */
    @Override
    protected void onStart() {

        // Bottom styles skip the modal_in animation and slide layoutitem up from below instead.
        // Measuring with UNSPECIFIED specs gives its natural height before the first layout pass,
        // when getHeight would still be 0.
        if (STYLE_BOTTOM_WHITE == style_2 || STYLE_BOTTOM_RED == style_2||STYLE_BOTTOM_TRAN_DARK == style_2 || STYLE_BOTTOM_TRAN_DARK_FOUR == style_2) {
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            layoutitem.measure(w, h);
            rheight = layoutitem.getMeasuredHeight();
            ValueAnimator animator = ValueAnimator.ofFloat(rheight, 0);
            animator.setTarget(layoutitem);
            animator.setDuration(300).start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutitem.setTranslationY((Float) animation.getAnimatedValue());
                }
            });
        } else {
            mDialogView.startAnimation(mModalInAnim);
        }

        super.onStart();
    }

    /**
     * Dismisses the dialog whenever it stops, printing and swallowing any exception.
     */
    @Override
    public void onStop() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the clicked view and the input field's current text to the listener, even in modes
     * where the field is hidden; the text is then whatever it holds, which is empty if nothing was
     * set. The dialog is not closed here, so the listener has to call finish or dismiss itself.
     */
    @Override
    public void onClick(View view) {
        if (cdListener != null) {
            cdListener.OnClick(dialog, view, intput_et.getText().toString());
        }
    }



}

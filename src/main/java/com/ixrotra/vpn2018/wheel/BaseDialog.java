/*
 * Builds one configurable modal dialog that serves as a plain message, spinner, progress bar, text
 * input, choice list, icon grid or host for a custom view. The constructor picks a layout from a
 * style code. findViewId caches that layout's views, init shows only the parts the mode string
 * needs and sizes the window, and addListener sends button taps to onClick, which forwards them to
 * the BaseDialogListener. Callers then fill in title, content, buttons, rows or grid through the
 * setters before show(). style_2 is shared state that many setters read. Bottom styles slide the
 * panel in onStart and out in finish, while the others play a modal_in animation and dismiss at
 * once.
 */
package com.ixrotra.vpn2018.wheel;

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

import com.ixrotra.vpn2018.R;
import com.elbefen.imstarrtc.helper.BaseDialogChooseListener;
import com.elbefen.imstarrtc.helper.BaseDialogListener;
import com.elbefen.imstarrtc.helper.DataDispose;
import com.elbefen.imstarrtc.helper.KeyBoardOper;
import com.elbefen.imstarrtc.helper.OptAnimationLoader;

import java.util.ArrayList;

import org.json.JSONArray;

public class BaseDialog extends Dialog implements View.OnClickListener {

    /**
     * Mode strings passed as the function argument. init maps each one to an internal type number
     * that decides which sections become visible.
     */
    public static final String DIALOG_BASE = "base";        //基础弹框
    public static final String DIALOG_PROGRESS = "progress";     //进度弹框-转圈圈
    public static final String DIALOG_INPUT = "input";        //带编辑框的弹框
    public static final String DIALOG_INPUT_red = "input_red";        //带编辑框的弹框
    public static final String DIALOG_LIST_CHOOSE = "list_choose";    //选择弹框
    public static final String DIALOG_PROGRESSBAR = "progressbar";    //百分比弹框
    public static final String DIALOG_CHOICE_MENU = "choice_menut";    //列表样式弹框
    public static final String DIALOG_SELF_DEFINE = "self_define";    //自定义弹框

    //Style
    public static final int STYLE_RED_COLOR_11ABE9 = 110;
    /**
     * Style codes select the layout in the constructor. setButtonText treats every code from 100
     * up to but not including 200 as one band when restyling the remaining button.
     */
    public static final int STYLE_WHITE_COLOR_11ABE9 = 100;
    public static final int STYLE_WHITE_COLOR_2269d4 = 120;
    public static final int STYLE_WHITE_COLOR_BLUE = 130;
    public static final int STYLE_COLOR_RED = 1;
    public static final int STYLE_COLOR_BLUE = 0;
    public static final int STYLE_COLOR_BLUE_6995 = 22;
    public static final int STYLE_COLOR_3BACFB = 2;
    public static final int STYLE_COLOR_11ABE9 = 3;
    public static final int STYLE_COLOR_BLUE_ZYKJ = 150;
    public static final int STYLE_COLOR_GREEN = 170;
    public static final int STYLE_COLOR_ORANGE = 180;
    public static final int STYLE_WHITE_COLOR_PP = 190;
    public static final int STYLE_WHITE_COLOR_ZPP = 200;
    public static final int STYLE_WHITE_COLOR_3_btn = 210;
    public static final int STYLE_COLOR_BLUE_KJT = 140;

    //底部出现的dialog
    public static final int STYLE_BOTTOM_RED = 10;
    /**
     * Bottom styles slide layoutitem up in onStart and down in finish, instead of using the
     * modal_in animation.
     */
    public static final int STYLE_BOTTOM_WHITE = 4;               //白底
    public static final int STYLE_BOTTOM_TRAN_DARK = 5;
    public static final int STYLE_BOTTOM_TRAN_DARK_FOUR = 6;

    /**
     * Hidden by init and shown only in the progressbar mode, where setProgressValue drives it.
     */
    public ProgressBar progressBar = null;
    /**
     * May be null for layouts without a title line, so every use of it is null-checked.
     */
    public ImageView titleline;
    public ImageView lineimg;
    public ImageView lineimg2;
    public TextView dialogtitle = null;
    public TextView content;
    public TextView progresstextcontent;
    public EditText intput_et;
    public Button dialogsure = null;
    public Button dialogcancel = null;
    /**
     * Null in layouts that have no third button; addListener and setButtonText3 check for that.
     */
    public Button dialog_btn_3 = null;

    public LinearLayout layoutitem;
    public LinearLayout dialogcontentlayout;
    public LinearLayout buttonlayout;
    public LinearLayout buttonlayout_red;
    public LinearLayout progresslayout;
    public LinearLayout btn_cancel_lay, btn_sure_lay, btn_3_lay;
    LinearLayout dialog_voicesetting_layout;
    public LinearLayout dialog_choose_ll;
    ScrollView dialog_choose_sv;

    public GridView share_grid_main = null;
    public LinearLayout share_grid_linear = null;

    public Context context;

    /**
     * Always this dialog. It is the instance handed to listener callbacks, including from inner
     * classes.
     */
    private Dialog dialog;
    public String function = DIALOG_BASE;
    /**
     * Stays 0, which equals STYLE_COLOR_BLUE, when the three-argument constructor is used.
     */
    public int style_2 = 0;

    /**
     * The window's content view. onStart plays mModalInAnim on it for the non-bottom styles.
     */
    public View mDialogView;
    public AnimationSet mModalInAnim;
    AnimationDrawable run_car_animation;

    public View dialog_mainview;
    BaseDialogListener cdListener;
    BaseDialogChooseListener dialogchooseListener;
    /**
     * sharetype and list_item_value are parallel lists of labels and drawable ids. getView reads
     * both at the same position, so list_item_value needs at least as many entries as sharetype.
     */
    ArrayList<String> sharetype = new ArrayList<String>();
    ArrayList<Integer> list_item_value = new ArrayList<Integer>();
    MyGridAdapter gridadapter;
    /**
     * item_layout, textID and imgID are resource ids that the grid adapter uses to inflate each
     * cell and find its text and image.
     */
    int item_layout = 0;
    int textID = 0;
    int imgID = 0;
    /**
     * Text size in sp for choice rows built by setChooseItem and setChooseItemArr.
     */
    public int chooseItemTextSize = 13;
    /**
     * Row height in dp for choice rows. 0 means the default of 50 dp.
     */
    public int chooseItemHeight = 0;
    /**
     * Pixel height of layoutitem, used as the slide distance for the bottom styles.
     */
    int rheight = 0;

    /**
     * Builds the dialog with the alert_dialog theme. It then lays it out for the given style and
     * mode; listener may be null, and onClick checks for that.
     */
    public BaseDialog(Context context, String function, final int style, BaseDialogListener listener) {
        super(context, R.style.alert_dialog);
        this.context = context;
        dialog = this;
        // On API 19 and later the status bar is made translucent for this dialog's window.
        if (Build.VERSION.SDK_INT >= 19) {
            dialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        this.function = function;
        this.style_2 = style;
        this.cdListener = listener;
        // Each STYLE_ code maps to exactly one layout resource. For example, STYLE_BOTTOM_WHITE
        // (4) loads dialog_layout_bottom_white.
        if (style == STYLE_COLOR_BLUE) {
            setContentView(R.layout.dialog_layout_base);
        } else if (style == STYLE_COLOR_RED) {
            setContentView(R.layout.dialog_layout_d41112);
        } else if (style == STYLE_COLOR_3BACFB) {
            setContentView(R.layout.dialog_layout_027ed5);
        } else if (style == STYLE_COLOR_11ABE9) {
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
        // Order matters. Views can only be found after setContentView, init needs the cached
        // views, and addListener needs the buttons.
        findViewId();
        init();
        addListener();
    }

    /**
     * Same setup as the style constructor, but it always uses dialog_layout_base and leaves
     * style_2 at 0.
     */
    public BaseDialog(Context context, String function, BaseDialogListener listener) {
        super(context, R.style.alert_dialog);
        this.context = context;
        dialog = this;
        if (Build.VERSION.SDK_INT >= 19) {
            dialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        this.function = function;
        this.cdListener = listener;
        setContentView(R.layout.dialog_layout_base);
        findViewId();
        init();
        addListener();
    }

    @SuppressWarnings("deprecation")
    private void findViewId() {
        dialog_mainview = findViewById(R.id.dialog_mainview);
        btn_cancel_lay = (LinearLayout) findViewById(R.id.btn_cancel_lay);
        btn_sure_lay = (LinearLayout) findViewById(R.id.btn_sure_lay);
        btn_3_lay = (LinearLayout) findViewById(R.id.btn_3_lay);
        layoutitem = (LinearLayout) findViewById(R.id.layoutitem);
        dialogtitle = (TextView) findViewById(R.id.dialogtitle);
        titleline = (ImageView) findViewById(R.id.titleline);
        content = (TextView) findViewById(R.id.dialogcontent);
        intput_et = (EditText) findViewById(R.id.intput_et);
        dialogsure = (Button) findViewById(R.id.dialogsure);
        lineimg = (ImageView) findViewById(R.id.lineimg);
        lineimg2 = (ImageView) findViewById(R.id.lineimg2);
        dialogcancel = (Button) findViewById(R.id.dialogcancel);
        dialog_btn_3 = (Button) findViewById(R.id.dialog_btn_3);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progresslayout = (LinearLayout) findViewById(R.id.progresslayout);
        buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);
        buttonlayout_red = (LinearLayout) findViewById(R.id.buttonlayout_red);
        progresstextcontent = (TextView) findViewById(R.id.progresstextcontent);
        dialogcontentlayout = (LinearLayout) findViewById(R.id.dialogcontentlayout);
        dialog_choose_sv = (ScrollView) findViewById(R.id.dialog_choose_sv);
        dialog_choose_ll = (LinearLayout) findViewById(R.id.dialog_choose_ll);
        share_grid_main = (GridView) findViewById(R.id.share_gridview_main);
        share_grid_linear = (LinearLayout) findViewById(R.id.dialog_share_window);
    }

    private void init() {
        // Hides every optional section first, so the mode switch below only needs to reveal what
        // it uses. buttonlayout and buttonlayout_red keep the layout's own visibility unless a
        // case changes them.
        progressBar.setVisibility(View.GONE);
        progresslayout.setVisibility(View.GONE);
        intput_et.setVisibility(View.GONE);
        // The bottom white and bottom red layouts keep their title line. All other styles start
        // without it.
        if (style_2 != STYLE_BOTTOM_WHITE && style_2 != STYLE_BOTTOM_RED && titleline != null)
            titleline.setVisibility(View.GONE);
        dialog_choose_sv.setVisibility(View.GONE);
        share_grid_linear.setVisibility(View.GONE);
        dialogcontentlayout.setVisibility(View.GONE);
        content.setVisibility(View.GONE);

        // An unknown mode string leaves type at -1. The default branch then reveals nothing,
        // leaving only what the layout shows by itself.
        int type = -1;
        switch (function) {
            case DIALOG_BASE:
                type = 0;
                break;
            case DIALOG_PROGRESS:
                type = 2;
                break;
            case DIALOG_INPUT:
                type = 3;
                break;
            case DIALOG_INPUT_red:
                type = 4;
                break;
            case DIALOG_PROGRESSBAR:
                type = 1;
                break;
            case DIALOG_CHOICE_MENU:
                type = 6;
                break;
            case DIALOG_LIST_CHOOSE:
                type = 5;
                break;
            case DIALOG_SELF_DEFINE:
                type = 7;
                break;
        }
        switch (type) {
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
                buttonlayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                intput_et.setVisibility(View.VISIBLE);
                buttonlayout_red.setVisibility(View.VISIBLE);
                break;
            case 5:
                // The choice-list mode drops the title and button bar, so its rows carry the whole
                // dialog.
                dialogtitle.setVisibility(View.GONE);
                if (titleline != null)
                    titleline.setVisibility(View.GONE);
                dialog_choose_sv.setVisibility(View.VISIBLE);
                dialog_choose_ll.setGravity(Gravity.CENTER);
                buttonlayout.setVisibility(View.GONE);
                break;
            case 6:
                share_grid_linear.setVisibility(View.VISIBLE);
                break;
            case 7:
                dialogcontentlayout.setVisibility(View.VISIBLE);
                buttonlayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        //没有点击事件，则隐藏按钮栏
        if (cdListener == null)
            buttonlayout.setVisibility(View.GONE);

        //Dialog的height和width设为WRAP_CONTENT
        ViewGroup.LayoutParams lp = getWindow().getAttributes();
        // The window first wraps its content. show() later replaces this with a full-screen size.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
        // Loaded once per dialog here and replayed in onStart each time a non-bottom style is
        // shown.
        mModalInAnim = (AnimationSet) OptAnimationLoader
                .loadAnimation(getContext(), R.anim.modal_in);
    }

    /**
     * 将标题文字改为靠左显示
     */
    public void setTitleLeft() {
        // Title padding is 30 dp on the left and 15 dp on top, converted to pixels by dip2px.
        dialogtitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogtitle.setPadding(
                DataDispose.dip2px(context, 30), DataDispose.dip2px(context, 15), 0, 0);
        // The title line is shown beside a left-aligned title, except in the list-choose mode,
        // where it stays hidden.
        if (function == DIALOG_LIST_CHOOSE) {
            if (titleline != null)
                titleline.setVisibility(View.GONE);
        } else {
            if (titleline != null)
                titleline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点击窗口外部区域，窗口消失
     */
    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // When cancel is true, any touch on dialog_mainview runs finish, which slides bottom
        // styles away before dismissing. Returning false leaves the touch unconsumed.
        super.setCanceledOnTouchOutside(cancel);
        if (dialog_mainview != null && cancel) {
            dialog_mainview.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 标题线条显示或隐藏
     */
    public void showTitleLine(boolean isshow) {
        if (isshow) {
            if (titleline != null)
                titleline.setVisibility(View.VISIBLE);
        } else {
            if (titleline != null)
                titleline.setVisibility(View.GONE);
        }
    }

    /**
     * 添加按钮的点击事件
     */
    public void addListener() {
        // Both buttons share one handler, and onClick passes the tapped view on. The listener
        // tells them apart by the view it receives.
        dialogsure.setOnClickListener(this);
        dialogcancel.setOnClickListener(this);
        if (dialog_btn_3 != null) {
            dialog_btn_3.setOnClickListener(this);
        }
    }

    /**
     * gridview样式Dialog的条目设置
     */
    public void setgridviewadapter(ArrayList<String> sharetype, ArrayList<Integer> list_item_value,
                                   int item_layout, int imgID, int textID, BaseDialogChooseListener listener) {
        // Stores the cell ids and parallel lists before building the adapter, because getView
        // reads them when the grid lays out.
        share_grid_linear.setVisibility(View.VISIBLE);
        this.imgID = imgID;
        this.textID = textID;
        this.item_layout = item_layout;
        this.list_item_value = list_item_value;
        this.sharetype = sharetype;
        gridadapter = new MyGridAdapter(context, this.sharetype);
        share_grid_main.setAdapter(gridadapter);
        this.dialogchooseListener = listener;
        share_grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Passes the grid position, which indexes both sharetype and list_item_value.
                    dialogchooseListener.OnItemClick(dialog, view, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 选择弹框的自定义文字大小和高度
     */
    public void setChoostItemTextSize(int size, int height) {
        // Call this before setChooseItem or setChooseItemArr. Rows read these values only when
        // they are created.
        this.chooseItemTextSize = size;
        this.chooseItemHeight = height;
    }

    /**
     * 选择弹框的弹框条目文字构造
     */
    @SuppressWarnings("deprecation")
    public void setChooseItem(String[] items, int choosetype, BaseDialogChooseListener listener) {
        // Rows are appended to dialog_choose_ll, so a second call adds more rows after the
        // existing ones. Each row is tagged with its index, and the click listener passes that
        // index on. A single item gets only the top background.
        this.dialogchooseListener = listener;

        // One listener serves all rows. It reads the row's index back from the tag set below.
        View.OnClickListener itemListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    int pos = (Integer) v.getTag();
                    dialogchooseListener.OnItemClick(dialog, v, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        TextView itemtv;
        // Example with three items: the rows get the top, middle and below backgrounds, and two
        // one-pixel dividers go between them. That adds five children to dialog_choose_ll.
        for (int i = 0; i < items.length; i++) {
            //选择弹框的条目布局
            itemtv = new TextView(context);
            itemtv.setTextColor(Color.parseColor("#575757"));
            itemtv.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            if (chooseItemHeight == 0) {
                // With chooseItemHeight 0 each row is 50 dp tall. Otherwise the stored value is
                // used as dp.
                itemtv.setHeight(DataDispose.dip2px(context, 50));
            } else {
                itemtv.setHeight(DataDispose.dip2px(context, chooseItemHeight));
            }

            if (i == 0)
                itemtv.setBackgroundResource(R.drawable.dialog_listitem_top);
            else if (i == items.length - 1)
                itemtv.setBackgroundResource(R.drawable.dialog_listitem_below);
            else
                itemtv.setBackgroundResource(R.drawable.dialog_listitem);

            itemtv.setGravity(Gravity.CENTER);
            // Size is given in sp, so rows follow the user's font scale.
            itemtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, chooseItemTextSize);
            itemtv.setText(items[i]);
            itemtv.setTag(i);
            itemtv.setOnClickListener(itemListener);
            dialog_choose_ll.addView(itemtv);
            // A divider is added after every row except the last, so none sits below the list.
            if (i < items.length - 1) {
                View view = new View(context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                view.setLayoutParams(params);
                view.setBackgroundColor(Color.parseColor("#c8c8c8"));
                dialog_choose_ll.addView(view);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void setChooseItemArr(JSONArray array, int choosetype, BaseDialogChooseListener listener) {
        this.dialogchooseListener = listener;

        View.OnClickListener itemListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The tag holds the loop index set when the row was built, so the listener
                    // gets the same index as the array element.
                    int pos = (Integer) v.getTag();
                    dialogchooseListener.OnItemClick(dialog, v, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        TextView itemtv;
        for (int i = 0; i < array.length(); i++) {
            //选择弹框的条目布局
            itemtv = new TextView(context);
            itemtv.setTextColor(Color.parseColor("#575757"));
            itemtv.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            if (chooseItemHeight == 0) {
                itemtv.setHeight(DataDispose.dip2px(context, 50));
            } else {
                itemtv.setHeight(DataDispose.dip2px(context, chooseItemHeight));
            }

            if (i == 0)
                itemtv.setBackgroundResource(R.drawable.dialog_listitem_top);
            else if (i == array.length() - 1)
                itemtv.setBackgroundResource(R.drawable.dialog_listitem_below);
            else
                itemtv.setBackgroundResource(R.drawable.dialog_listitem);

            itemtv.setGravity(Gravity.CENTER);
            itemtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, chooseItemTextSize);
            itemtv.setText(array.optString(i));
            itemtv.setTag(i);
            itemtv.setOnClickListener(itemListener);
            dialog_choose_ll.addView(itemtv);
            if (i < array.length() - 1) {
                View view = new View(context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                view.setLayoutParams(params);
                view.setBackgroundColor(Color.parseColor("#c8c8c8"));
                dialog_choose_ll.addView(view);
            }
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        // Only the bottom white and bottom red styles add tap-to-close on dialog_mainview. A true
        // flag closes through finish, and false removes that handler; other styles keep only the
        // base Dialog behavior.
        super.setCancelable(flag);
        if (STYLE_BOTTOM_WHITE == style_2
                || STYLE_BOTTOM_RED == style_2) {
            if (flag) {
                findViewById(R.id.dialog_mainview).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

    /**
     * 不要背景
     */
    public void setNoBackground() {
        // layoutitem is stretched to fill its parent with a transparent background, so the
        // layout's panel backdrop no longer shows.
        ViewGroup.LayoutParams params = layoutitem.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutitem.setLayoutParams(params);
        layoutitem.setBackgroundResource(R.color.color_transparent);
    }

    /**
     * 没有标题
     */
    public void setNoTitle() {
        dialogtitle.setVisibility(View.GONE);
    }

    /**
     * 设置标题
     */
    public void setTitleText(String text) {
        // In the bottom white style, setting a title also reveals the button bar.
        if (style_2 == STYLE_BOTTOM_WHITE)
            buttonlayout.setVisibility(View.VISIBLE);
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setText(text);
    }

    public void setTitleText_red(String text) {
        // The red bottom style has its own button bar, buttonlayout_red, which is revealed here
        // instead.
        if (style_2 == STYLE_BOTTOM_RED)
            buttonlayout_red.setVisibility(View.VISIBLE);
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setText(text);
    }

    /**
     * 设置标题颜色
     */
    public void setTitleColor(int color) {
        if (style_2 == STYLE_BOTTOM_WHITE)
            buttonlayout.setVisibility(View.VISIBLE);
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setTextColor(color);
    }

    /**
     * 设置标题大小
     */
    public void setTitleSize(int size) {
        if (style_2 == STYLE_BOTTOM_WHITE)
            buttonlayout.setVisibility(View.VISIBLE);
        dialogtitle.setVisibility(View.VISIBLE);
        // TextView.setTextSize with a plain number uses sp units.
        dialogtitle.setTextSize(size);
    }

    /**
     * 设置标题颜色
     */
    public void setTitleColor_red(int color) {
        if (style_2 == STYLE_BOTTOM_RED)
            buttonlayout_red.setVisibility(View.VISIBLE);
        dialogtitle.setVisibility(View.VISIBLE);
        dialogtitle.setTextColor(color);
    }

    /**
     * set the editext hint
     */
    public void setEditTextHint(String hinttext) {
        intput_et.setHint(hinttext);
    }

    /**
     * 编辑框显示键盘
     */
    public void setShowKeyBoard() {
        KeyBoardOper.showKeyBoard(context, intput_et);
    }

    /**
     * 设置进度提示语
     */
    public void setProgressText(String text) {
        progresstextcontent.setText(text);
    }

    /**
     * 设置内容提示语
     */
    public void setContentText(String text) {
        // Content setters reveal the content view themselves, because init hides it outside the
        // base mode.
        content.setVisibility(View.VISIBLE);
        content.setText(text);
    }

    public void setContentTextSize(int size) {
        content.setVisibility(View.VISIBLE);
        content.setTextSize(size);
    }

    /**
     * 设置内容提示语
     */
    @SuppressWarnings("deprecation")
    public void setContentTextHTML(String text) {
        // The text is set as given, without any HTML parsing. The link mask and LinkMovementMethod
        // let link spans in it respond to taps.
        content.setVisibility(View.VISIBLE);
        content.setText(text);
        content.setAutoLinkMask(Linkify.ALL);
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 填写编辑框内容
     */
    public void setIntpuEditText(String text) {
        intput_et.setText(text);
    }

    /**
     * 自定义View
     */
    public void setSelfDefineView(View v) {
        // Views are appended, so repeated calls stack them. They are visible only in the
        // self_define mode, the one mode where init shows dialogcontentlayout.
        dialogcontentlayout.addView(v);
    }

    public void setAllTextSize(int textSize) {
        // Sizes are in sp. The third button is not resized.
        dialogtitle.setTextSize(textSize);
        content.setTextSize(textSize);
        dialogsure.setTextSize(textSize);
        dialogcancel.setTextSize(textSize);
    }

    /**
     * set Button Text
     */
    public void setButtonText(String text1, String text2) {
        // Bottom styles reveal their button bar here, because init may have left it hidden.
        if (style_2 == STYLE_BOTTOM_WHITE
                || style_2 == STYLE_BOTTOM_TRAN_DARK
                || style_2 == STYLE_BOTTOM_TRAN_DARK_FOUR)
            buttonlayout.setVisibility(View.VISIBLE);
        if (style_2 == STYLE_BOTTOM_RED)
            buttonlayout_red.setVisibility(View.VISIBLE);
        // A null or empty label hides that button. The bottom white and red styles use INVISIBLE
        // to keep the space, while the others use GONE so the other button can take the full
        // width.
        if (text1 != null && !text1.isEmpty()) {
            btn_sure_lay.setVisibility(View.VISIBLE);
            dialogsure.setVisibility(View.VISIBLE);
            dialogsure.setText(text1);
        } else {
            // The divider between the two buttons goes whenever either button is hidden.
            if (lineimg != null)
                lineimg.setVisibility(View.GONE);
            if (style_2 == STYLE_BOTTOM_WHITE || style_2 == STYLE_BOTTOM_RED)
                dialogsure.setVisibility(View.INVISIBLE);
            else
                dialogsure.setVisibility(View.GONE);
            btn_sure_lay.setVisibility(View.GONE);
            //白底加白字，改字体加颜色加边框
            if (style_2 >= STYLE_WHITE_COLOR_11ABE9
                    && style_2 < STYLE_WHITE_COLOR_ZPP)
                dialogcancel.setBackgroundResource(R.drawable.dialog_white_btn);
        }
        if (text2 != null && !text2.isEmpty()) {
            btn_cancel_lay.setVisibility(View.VISIBLE);
            dialogcancel.setVisibility(View.VISIBLE);
            dialogcancel.setText(text2);
        } else {
            btn_cancel_lay.setVisibility(View.GONE);
            if (lineimg != null)
                lineimg.setVisibility(View.GONE);
            if (style_2 == STYLE_BOTTOM_WHITE || style_2 == STYLE_BOTTOM_RED)
                dialogcancel.setVisibility(View.INVISIBLE);
            else
                dialogcancel.setVisibility(View.GONE);
            // Example of the band check: STYLE_COLOR_GREEN (170) gets the dialog_white_btn
            // background on the button that remains, while STYLE_WHITE_COLOR_ZPP (200) and
            // STYLE_WHITE_COLOR_3_btn (210) keep their own.
            if (style_2 >= STYLE_WHITE_COLOR_11ABE9
                    && style_2 < STYLE_WHITE_COLOR_ZPP)
                dialogsure.setBackgroundResource(R.drawable.dialog_white_btn);
        }
    }

    public void setButtonText3(String text1, String text2, String text3) {
        // The third button and its divider are reset to GONE first, so they reappear only when
        // text3 is non-empty and the layout has that button.
        lineimg2.setVisibility(View.GONE);
        btn_3_lay.setVisibility(View.GONE);
        if (style_2 == STYLE_BOTTOM_WHITE
                || style_2 == STYLE_BOTTOM_TRAN_DARK
                || style_2 == STYLE_BOTTOM_TRAN_DARK_FOUR)
            buttonlayout.setVisibility(View.VISIBLE);
        if (style_2 == STYLE_BOTTOM_RED)
            buttonlayout_red.setVisibility(View.VISIBLE);
        // The first two labels follow the same show, hide and restyle rules as setButtonText.
        if (text1 != null && !text1.isEmpty()) {
            btn_sure_lay.setVisibility(View.VISIBLE);
            dialogsure.setVisibility(View.VISIBLE);
            dialogsure.setText(text1);
        } else {
            if (lineimg != null)
                lineimg.setVisibility(View.GONE);
            if (style_2 == STYLE_BOTTOM_WHITE || style_2 == STYLE_BOTTOM_RED)
                dialogsure.setVisibility(View.INVISIBLE);
            else
                dialogsure.setVisibility(View.GONE);
            btn_sure_lay.setVisibility(View.GONE);
            //白底加白字，改字体加颜色加边框
            if (style_2 >= STYLE_WHITE_COLOR_11ABE9
                    && style_2 < STYLE_WHITE_COLOR_ZPP)
                dialogcancel.setBackgroundResource(R.drawable.dialog_white_btn);
        }
        if (text2 != null && !text2.isEmpty()) {
            btn_cancel_lay.setVisibility(View.VISIBLE);
            dialogcancel.setVisibility(View.VISIBLE);
            dialogcancel.setText(text2);
        } else {
            btn_cancel_lay.setVisibility(View.GONE);
            if (lineimg != null)
                lineimg.setVisibility(View.GONE);
            if (style_2 == STYLE_BOTTOM_WHITE || style_2 == STYLE_BOTTOM_RED)
                dialogcancel.setVisibility(View.INVISIBLE);
            else
                dialogcancel.setVisibility(View.GONE);
            if (style_2 >= STYLE_WHITE_COLOR_11ABE9
                    && style_2 < STYLE_WHITE_COLOR_ZPP)
                dialogsure.setBackgroundResource(R.drawable.dialog_white_btn);
        }
        // dialog_btn_3 is null for layouts without a third button, so text3 is then ignored.
        if (dialog_btn_3 != null) {
            if (text3 != null && !text3.isEmpty()) {
                lineimg2.setVisibility(View.VISIBLE);
                btn_3_lay.setVisibility(View.VISIBLE);
                dialog_btn_3.setText(text3);
            }
        }
    }

    public void setButtonLayoutVisibility(int visibility) {
        buttonlayout.setVisibility(visibility);
    }

    @Override
    public void show() {
        // The window is set to full screen each time it is shown, replacing the WRAP_CONTENT size
        // from init. The content view, including dialog_mainview, then has the whole screen to lay
        // out in.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.show();
    }

    /**
     * 设置进度条的进度值
     */
    public void setProgressValue(int value) {
        progressBar.setProgress(value);
    }

    /**
     * Bottom styles slide layoutitem down by its current height and dismiss when the slide ends.
     * Other styles dismiss at once, and any exception falls back to a direct dismiss.
     */
    public void finish() {
        try {
            if (STYLE_BOTTOM_WHITE == style_2
                    || STYLE_BOTTOM_RED == style_2
                    || STYLE_BOTTOM_TRAN_DARK == style_2
                    || STYLE_BOTTOM_TRAN_DARK_FOUR == style_2) {
                // Example: a 600 px panel is moved from 0 to 600 px down over 300 ms, so it ends
                // fully below its resting place before dismiss runs.
                rheight = layoutitem.getHeight();
                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, rheight);
                animator.setTarget(layoutitem);
                animator.setDuration(300).start();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // ValueAnimator.ofFloat yields Float values, which are applied directly as
                        // the panel's vertical offset.
                        layoutitem.setTranslationY((Float) animation
                                .getAnimatedValue());
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Dismissal waits for the end of the slide. Exceptions are printed
                            // rather than thrown.
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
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
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        if (STYLE_BOTTOM_WHITE == style_2
                || STYLE_BOTTOM_RED == style_2
                || STYLE_BOTTOM_TRAN_DARK == style_2
                || STYLE_BOTTOM_TRAN_DARK_FOUR == style_2) {

            // Before the first layout pass getHeight returns 0, so the height is measured here
            // with no constraints.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            layoutitem.measure(w, h);
            rheight = layoutitem.getMeasuredHeight();

            // The reverse of finish. The panel starts shifted down by its own measured height, for
            // example 600 px, and returns to 0 over 300 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(rheight, 0.0f);
            animator.setTarget(layoutitem);
            animator.setDuration(300).start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutitem.setTranslationY((Float) animation
                            .getAnimatedValue());
                }
            });
        } else
            mDialogView.startAnimation(mModalInAnim);
        // The entry animations are started before the base onStart runs.
        super.onStart();
    }

    @Override
    public void onStop() {
        try {
            // Any stop of the dialog ends in dismiss. Exceptions are printed, not thrown.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        if (cdListener != null) {
            // The listener receives this dialog, the tapped button and the input field's current
            // text. The text is read in every mode, even when the field is hidden.
            cdListener.OnClick(dialog, v, intput_et.getText().toString());
        }
    }

    /**
     * Grid adapter over the outer dialog's sharetype, list_item_value and resource ids. Each cell
     * shows a label and a background drawable from the same position.
     */
    public class MyGridAdapter extends BaseAdapter {
        LayoutInflater inflater = getLayoutInflater();
        private Context context;
        ArrayList<String> sharetype;

        public MyGridAdapter(Context context, ArrayList<String> sharetype) {
            this.context = context;
            this.sharetype = sharetype;
        }

        @Override
        public int getCount() {
            return sharetype.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the label.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            additem ad;
            // A new cell is inflated from item_layout, and its text and image views are cached in
            // a holder on the tag. Recycled cells reuse that holder instead of searching again.
            if (convertView == null) {
                ad = new additem();
                convertView = LayoutInflater.from(context).inflate(item_layout, null);
                ad.share_item_tv = (TextView) convertView.findViewById(textID);
                ad.share_item_img = (ImageView) convertView.findViewById(imgID);

                convertView.setTag(ad);
            } else {
                ad = (additem) convertView.getTag();
            }
            ad.share_item_tv.setText(sharetype.get(position));
            // The drawable id from list_item_value is applied as the image's background, not its
            // source.
            ad.share_item_img.setBackgroundResource(list_item_value.get(position));
            return convertView;

        }

        /**
         * Holder for one cell's views, stored in the cell's tag.
         */
        class additem {
            TextView share_item_tv;
            ImageView share_item_img;
        }
    }


}

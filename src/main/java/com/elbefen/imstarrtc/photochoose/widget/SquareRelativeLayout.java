/*
 * A RelativeLayout that measures itself and its children with the width constraint in both
 * directions, so when the width is fixed the height follows it and the view comes out square.
 */
package com.elbefen.imstarrtc.photochoose.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The parent's height constraint is dropped entirely; super.onMeasure sees the width spec
     * twice.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度取宽度的测量值，保持正方形
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * Lays out children like a RelativeLayout but always measures itself square, with its height taken
 * from its width.
 */
package com.elbefen.imstarrtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout{

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so an exact 300px width also produces a
        // 300px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

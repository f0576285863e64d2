/*
 * Maps a touch's height to one of 26 equal letter cells, highlights that cell and scrolls the list
 * set by setListView. onDraw lays the letters out in the same cells, so touch and drawing agree.
 */
package com.elbefen.imstarrtc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

/**
 * The A–Z index bar beside a contact list. Touching or dragging over a letter asks the list's
 * SectionIndexer for that letter's position (the section number is the letter's char code) and
 * jumps the list there; letters with no section are skipped.
 */
public class ContentSideBar extends View {
    private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private PinnedSectionListView listView;
    private SectionIndexer sectionIndexer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted letter, or -1 when no finger is down.
     */
    private int touched = -1;

    public ContentSideBar(Context context) {
        super(context);
        init();
    }

    public ContentSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
        // 11 times the scaled density gives 11 sp, so the letters follow the user's font size
        // setting.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListView(PinnedSectionListView listView, SectionIndexer sectionIndexer) {
        this.listView = listView;
        this.sectionIndexer = sectionIndexer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touched = -1;
            invalidate();
            return true;
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing can be mapped before the view has a usable inner height.
        if (height <= 0) {
            return true;
        }
        // With an inner height of 520 px, a touch 130 px below the top padding gives 130 * 26 /
        // 520 = 6.5, truncated to 6, the letter G. The clamp snaps drags above or below the bar to
        // A or Z.
        int index = (int) ((event.getY() - getPaddingTop()) * LETTERS.length / height);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        // The list moves only when the finger enters a new cell, so a drag inside one letter
        // doesn't call setSelection again.
        if (index != touched) {
            touched = index;
            invalidate();
            if (listView != null && sectionIndexer != null) {
                // The char widens to its code, so G asks for section 71.
                int position = sectionIndexer.getPositionForSection(LETTERS[index]);
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        }
        // Returning true for the down event is what keeps the following move events coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touched ? Color.parseColor("#3BACFB") : Color.parseColor("#666666"));
            // Each baseline sits three quarters of the way down its cell: with 20 px cells, letter
            // i is drawn at top padding + 20i + 15.
            canvas.drawText(String.valueOf(LETTERS[i]), x, getPaddingTop() + cell * i + cell * 0.75f, paint);
        }
    }
}

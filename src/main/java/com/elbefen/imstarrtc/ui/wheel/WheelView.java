/*
 * Draws adapter item views as a vertical wheel without adding them as children: a private
 * LinearLayout is measured and laid out by hand, and onDraw shifts the canvas so the current row
 * fills the band between two grey lines. Drags go from the GestureDetector straight into doScroll,
 * which keeps a pixel offset smaller than one row and changes currentItem each time that offset
 * passes half a row. Flings and the final snap are Scroller runs, stepped frame by frame by the
 * animation Runnable, which feeds the same doScroll. A gesture ends in justify, which scrolls the
 * remaining offset to zero and then tells the scroll listeners. Each change of currentItem
 * rebuilds the row stack, reusing the views it held before.
 */
package com.elbefen.imstarrtc.ui.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.elbefen.imstarrtc.ui.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the adapter's item views are stacked, the current item sits in the
 * middle, a drag or fling moves the items and the wheel settles on the nearest one.
 */
public class WheelView extends View {
    /**
     * Index of the row in the middle band; kept within 0..count-1 while the adapter has items, and
     * 0 when it has none.
     */
    private int currentItem = 0;
    /**
     * Number of row heights in the measured height; rebuildItems builds one extra row on each side
     * beyond half of these, so rows that scroll partly into view already have views.
     */
    private int visibleItems = 5;
    private WheelViewAdapter viewAdapter;
    /** Offset in px of the items from the settled position; positive moves earlier items down. */
    private int scrollingOffset = 0;
    /**
     * Set by the first drag or fling and cleared by finishScrolling, so the start and finish
     * listeners are each told once per gesture.
     */
    private boolean isScrollingPerformed = false;
    /**
     * Adapter index of the first child in itemsLayout, equal to currentItem - (visibleItems / 2 +
     * 1); it can be negative, and rows outside the list hold empty items.
     */
    private int firstItem = 0;
    /**
     * Scroller y already applied; each animation frame applies only the change since this value.
     */
    private int lastScrollY = 0;

    /**
     * Never added to the view hierarchy: layoutItems measures and lays it out, and onDraw draws it
     * onto the wheel's canvas.
     */
    private final LinearLayout itemsLayout;
    /**
     * Views taken out by rebuildItems, handed back to the adapter as convert views for the next
     * stack.
     */
    private final List<View> recycled = new ArrayList<>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final Paint linePaint = new Paint();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Clamps when the list shrank, e.g. current 7 with a new count of 5 becomes 4; an
            // empty list gives 0.
            if (currentItem >= getItemsCount()) {
                currentItem = Math.max(0, getItemsCount() - 1);
            }
            rebuildItems();
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled like a change: clamp, rebuild, relayout.
            onChanged();
        }
    };

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            // True while the scroller runs; each frame moves the wheel by the y travelled since
            // the last frame.
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                int delta = y - lastScrollY;
                lastScrollY = y;
                // doScroll returns false when the first or last item stopped the move, so the
                // fling is ended and the next frame goes on to the snap.
                if (delta != 0 && !doScroll(delta)) {
                    scroller.forceFinished(true);
                }
                postOnAnimation(this);
            } else if (scrollingOffset != 0) {
                // A run that ends off-center starts a short justify run; when that run ends the
                // offset is 0 and the next branch finishes the gesture.
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report scrolls and flings for
                // this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the previous y minus the current one, so its negation follows the
                // finger: a downward drag gives a positive delta that moves earlier items down.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // The fling starts at y 0 with bounds of half the int range, so it is unbounded in
                // practice while doScroll enforces the list ends, and y - lastScrollY stays within
                // int range.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                startScrolling();
                // Any pending frame is dropped first so only one animation chain runs.
                removeCallbacks(animation);
                postOnAnimation(animation);
                return true;
            }
        });
        linePaint.setColor(Color.parseColor("#c8c8c8"));
        linePaint.setStrokeWidth(2);
    }

    public void setVisibleItems(int count) {
        // The row count depends on visibleItems, so the stack is rebuilt; the measured height is
        // visibleItems rows, so layout is requested.
        visibleItems = count;
        rebuildItems();
        requestLayout();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        // Old views are dropped instead of recycled so views from the previous adapter are never
        // given to the new one as convert views; onChanged then clamps and rebuilds.
        recycled.clear();
        itemsLayout.removeAllViews();
        dataObserver.onChanged();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves straight to index (clamped to the items); listeners hear of the change. */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // With 10 items, 12 becomes 9 and -3 becomes 0.
        index = Math.max(0, Math.min(count - 1, index));
        // The partial offset is dropped so the chosen row sits exactly in the band; with an
        // unchanged index only a redraw is needed.
        scrollingOffset = 0;
        if (index != currentItem) {
            changeItem(index);
        } else {
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void changeItem(int index) {
        int old = currentItem;
        currentItem = index;
        rebuildItems();
        // The stack is rebuilt before listeners run, and they iterate over a copy so a listener
        // may add or remove listeners during its call.
        for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) {
            l.onChanged(this, old, index);
        }
        invalidate();
    }

    /** Refills the item stack: the visible items plus one on each side, reusing old views. */
    private void rebuildItems() {
        // Children are pushed last to first, so taking from the end of recycled gives the old
        // first child back to the first slot, and so on.
        for (int i = itemsLayout.getChildCount() - 1; i >= 0; i--) {
            recycled.add(itemsLayout.getChildAt(i));
        }
        itemsLayout.removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        // With 5 visible rows half is 3, so currentItem 4 builds indices 1 through 7: seven rows.
        int half = visibleItems / 2 + 1;
        firstItem = currentItem - half;
        int count = getItemsCount();
        for (int i = firstItem; i <= currentItem + half; i++) {
            View cached = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
            // Indices outside the list get an empty item; a null view is not added.
            View v = (i >= 0 && i < count) ? viewAdapter.getItem(i, cached, itemsLayout)
                    : viewAdapter.getEmptyItem(cached, itemsLayout);
            if (v != null) {
                itemsLayout.addView(v);
            }
        }
        // Lays the new rows out at once; before the first layout the width is 0 and layoutItems
        // does nothing.
        layoutItems(getWidth());
    }

    private void layoutItems(int width) {
        if (width <= 0) {
            return;
        }
        // Exact width with unspecified height, so the column takes the full natural height of all
        // its rows.
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
    }

    private int getItemHeight() {
        // The first row's measured height is used for every row; before any row is measured the
        // wheel height is split, e.g. 250 / 5 gives 50, and a result of 0 makes scrolling and
        // drawing do nothing.
        if (itemsLayout.getChildCount() > 0 && itemsLayout.getChildAt(0).getMeasuredHeight() > 0) {
            return itemsLayout.getChildAt(0).getMeasuredHeight();
        }
        return visibleItems > 0 ? getHeight() / visibleItems : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        layoutItems(width);
        // With rows 48 px high and 5 visible the wanted height is 240, then fitted to the parent's
        // spec.
        int height = Math.max(getItemHeight() * visibleItems, getSuggestedMinimumHeight());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutItems(w);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getItemHeight();
        if (h == 0) {
            return;
        }
        layoutItems(getWidth());
        // Top of the middle band, e.g. height 250 and row 50 give 100.
        int top = (getHeight() - h) / 2;
        canvas.save();
        // Child currentItem - firstItem is the current row; with 5 visible rows it is child 3 at
        // 3h, so translating by top - 3h puts it at the band, shifted by scrollingOffset.
        canvas.translate(0, top + scrollingOffset - (currentItem - firstItem) * h);
        itemsLayout.draw(canvas);
        canvas.restore();
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + h, getWidth(), top + h, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while disabled or empty, so they do not reach views
        // behind the wheel.
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch stops any running fling or snap, and the parent is asked not to
            // intercept so an enclosing scroll container does not take the vertical drag.
            scroller.forceFinished(true);
            removeCallbacks(animation);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // On up, the detector returns true when onFling handled it; with the scroller still
        // running, the animation snaps at its end.
        boolean flung = gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP
                && !scroller.isFinished();
        // Any other up or cancel snaps at once.
        if (!flung && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            justify();
        }
        return true;
    }

    /**
     * Moves the items by delta px; each whole item passed makes the next one current. Returns
     * false when the first or last item stopped the move.
     */
    private boolean doScroll(int delta) {
        int h = getItemHeight();
        if (h == 0) {
            return false;
        }
        // E.g. row 50, current 3, count 10, offset 10, delta 70: 80 lies within [-300, 150], steps
        // = round(1.6) = 2, the offset becomes -20 and row 1 becomes current.
        int offset = scrollingOffset + delta;
        // max is the offset that brings item 0 to the band, min the one that brings the last item.
        int max = currentItem * h;
        int min = -(getItemsCount() - 1 - currentItem) * h;
        // Checked before clamping, so false means the move ran into an end.
        boolean free = offset <= max && offset >= min;
        offset = Math.max(min, Math.min(max, offset));
        int steps = Math.round((float) offset / h);
        scrollingOffset = offset - steps * h;
        if (steps != 0) {
            changeItem(currentItem - steps);
        } else {
            invalidate();
        }
        return free;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
                l.onScrollingStarted(this);
            }
        }
    }

    /** Scrolls the rest of the offset away so the nearest item sits exactly in the middle. */
    private void justify() {
        // Any pending frame is dropped; the scroller then travels -scrollingOffset over 200 ms,
        // e.g. an offset of 20 is scrolled back by 20 to land on center.
        removeCallbacks(animation);
        if (scrollingOffset != 0) {
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, -scrollingOffset, 200);
            postOnAnimation(animation);
        } else {
            finishScrolling();
        }
    }

    private void finishScrolling() {
        // Listeners are told only if a gesture had started; the redraw happens in either case.
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) {
                l.onScrollingFinished(this);
            }
        }
        invalidate();
    }
}

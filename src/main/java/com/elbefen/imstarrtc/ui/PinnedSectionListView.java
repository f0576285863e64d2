/*
 * Takes over the list's own scroll listener so each onScroll works out which header applies and
 * how far it is pushed. A laid-out copy of that header is cached and drawn over the children in
 * dispatchDraw. A data change or a new adapter drops the cache, and the copy is rebuilt on the
 * next scroll. A caller's scroll listener is kept aside and called before that work.
 */
package com.elbefen.imstarrtc.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose section header rows stick to the top while their section scrolls by. The adapter
 * tells which view types are headers; the header of the first visible row is drawn over the list,
 * and the next header pushes it up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Takes a view type from getItemViewType, not a position. An adapter that doesn't
         * implement this interface gets no pinned rows.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The caller's listener. It can't be installed directly because the list keeps its own
     * listener from init.
     */
    private OnScrollListener userScrollListener;
    private View pinnedView;
    /**
     * Adapter position of the header row the cached copy was made from, or -1 when nothing is
     * cached.
     */
    private int pinnedPosition = -1;
    /**
     * Vertical shift of the copy, 0 or negative, set while the next header pushes it up.
     */
    private int pinnedOffset;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // After a change the cached copy would show old data, so it is dropped and later
            // rebuilt from the adapter.
            resetPinned();
        }

        @Override
        public void onInvalidated() {
            resetPinned();
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Goes to super so the override below, which only records the caller's listener, can't
        // replace this one.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                updatePinned(firstVisibleItem, visibleItemCount);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter has to be read before super.setAdapter replaces it, or the observer
        // would stay registered on it.
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(dataObserver);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        resetPinned();
        super.setAdapter(adapter);
    }

    /** The position of the header row whose pinned copy is shown, or -1. */
    public int getPinnedPosition() {
        return pinnedPosition;
    }

    private void resetPinned() {
        pinnedView = null;
        pinnedPosition = -1;
        pinnedOffset = 0;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinned(int first, int visibleCount) {
        ListAdapter adapter = getAdapter();
        // No adapter, no visible rows, or a first position past the data leaves nothing to pin.
        if (adapter == null || visibleCount == 0 || first >= adapter.getCount()) {
            resetPinned();
            return;
        }
        int section = first;
        // Walks back from the first visible row to the nearest header: with headers at 0 and 5,
        // first row 3 gives 0 and first row 6 gives 5.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        if (section < 0) {
            resetPinned();
            return;
        }
        // A new copy is built only when the section changes. convertView is null, so the copy is
        // never a recycled row that the list also shows.
        if (section != pinnedPosition || pinnedView == null) {
            View view = adapter.getView(section, null, this);
            if (view == null) {
                resetPinned();
                return;
            }
            int width = getWidth() - getListPaddingLeft() - getListPaddingRight();
            // Measured at the list's inner width and its natural height, then laid out at 0,0.
            // That is why dispatchDraw translates before drawing it.
            view.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
        }
        pinnedOffset = 0;
        int height = pinnedView.getHeight();
        // Looks for the next header among the visible rows. getChildAt takes i - first because
        // child 0 is the first visible row, and only the first header found counts.
        for (int i = first + 1; i < first + visibleCount && i < adapter.getCount(); i++) {
            if (isPinned(adapter, i)) {
                View next = getChildAt(i - first);
                if (next != null && next.getTop() - getListPaddingTop() < height) {
                    // With a 40 px copy and the next header 25 px below the top padding, the
                    // offset is 25 - 40 = -15, so the copy's bottom meets the next header.
                    pinnedOffset = next.getTop() - getListPaddingTop() - height;
                }
                break;
            }
        }
        // Requests a redraw so dispatchDraw uses the new copy and offset.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The copy is drawn after the children so it covers them.
        super.dispatchDraw(canvas);
        View first = getChildAt(0);
        // The header row itself is shown when it sits at the top; the copy only covers the rows below it.
        if (pinnedView != null && !(getFirstVisiblePosition() == pinnedPosition && first != null
                && first.getTop() >= getListPaddingTop())) {
            int saved = canvas.save();
            // The clip stops a pushed-up copy from drawing into the top or side padding, and the
            // translate places it at the padding corner, shifted by the offset.
            canvas.clipRect(getListPaddingLeft(), getListPaddingTop(), getWidth() - getListPaddingRight(), getHeight());
            canvas.translate(getListPaddingLeft(), getListPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}

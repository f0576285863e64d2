/*
 * Swaps one slot in the content view's parent between the content view and three status views
 * built on first use: a progress spinner with a label, and tappable empty and error labels. Each
 * show method builds its view once and keeps it, then replaceWith takes out whichever view holds
 * the slot and puts the target at the same child index with the content view's layout params.
 * current remembers the view in the slot, so showing the same state twice does nothing. Builder
 * takes the content view and an optional tap listener.
 */
package com.elbefen.imstarrtc.utils.statusLayout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a content view or, in its place in the parent, a loading, empty or error layout. The empty
 * and error layouts pass taps to the builder's listener (usually a retry).
 */
public class StatusLayoutManager {
    private final View contentLayout;
    private final DefaultOnStatusChildClickListener listener;
    private View loadingLayout, emptyLayout, errorLayout;
    /**
     * The view that now holds the slot in the parent; starts as the content view.
     */
    private View current;

    private StatusLayoutManager(Builder builder) {
        contentLayout = builder.contentLayout;
        listener = builder.listener;
        current = contentLayout;
    }

    public void showLoadingLayout() {
        if (loadingLayout == null) {
            Context context = contentLayout.getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.addView(new ProgressBar(context));
            layout.addView(text(context, "加载中…"));
            loadingLayout = layout;
        }
        replaceWith(loadingLayout);
    }

    public void showEmptyLayout() {
        if (emptyLayout == null) {
            emptyLayout = text(contentLayout.getContext(), "暂无数据，点击刷新");
            emptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps on the empty label do nothing.
                    if (listener != null) {
                        listener.onEmptyChildClick(v);
                    }
                }
            });
        }
        replaceWith(emptyLayout);
    }

    public void showErrorLayout() {
        if (errorLayout == null) {
            errorLayout = text(contentLayout.getContext(), "加载失败，点击重试");
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onErrorChildClick(v);
                    }
                }
            });
        }
        replaceWith(errorLayout);
    }

    public void showSuccessLayout() {
        replaceWith(contentLayout);
    }

    /**
     * Builds the centered grey label used by all three status views.
     */
    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#666666"));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void replaceWith(View target) {
        // The target already holds the slot, so nothing changes.
        if (current == target) {
            return;
        }
        ViewGroup parent = (ViewGroup) current.getParent();
        // Before the current view is attached nothing is swapped and current stays, so a call made
        // after attachment still works.
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(current);
        parent.removeViewAt(index);
        // Reusing the index keeps the slot's position among its siblings, and the content view's
        // layout params make the status view fill the same space.
        parent.addView(target, index, contentLayout.getLayoutParams());
        current = target;
    }

    public static class Builder {
        private final View contentLayout;
        /**
         * Optional; when null the status views ignore taps.
         */
        private DefaultOnStatusChildClickListener listener;

        public Builder(View contentLayout) {
            this.contentLayout = contentLayout;
        }

        public Builder setOnStatusChildClickListener(DefaultOnStatusChildClickListener listener) {
            this.listener = listener;
            return this;
        }

        public StatusLayoutManager build() {
            return new StatusLayoutManager(this);
        }
    }
}

/*
 * Fills wheel rows from an item layout: getItem reuses the convert view or inflates
 * itemResourceId, finds its TextView, writes getItemText(index) into it and sizes it maxsize for
 * the index given at construction and minsize otherwise. getEmptyItem clears the text for rows
 * beyond the list. Each TextView met on the way is recorded once in textViews, and subclasses
 * supply getItemText and the item count.
 */
package com.elbefen.imstarrtc.ui.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Wheel adapter that shows getItemText(index) in a TextView of an item layout; the item at
 * currentIndex gets the text size maxsize, the others minsize.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    /**
     * Fixed at construction; only the row with this index gets maxsize.
     */
    protected int currentIndex;
    protected int maxsize;
    protected int minsize;
    private final ArrayList<View> textViews = new ArrayList<>();
    private final ArrayList<DataSetObserver> observers = new ArrayList<>();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource, int currentItem,
            int maxsize, int minsize) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        this.currentIndex = currentItem;
        this.maxsize = maxsize;
        this.minsize = minsize;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    /** The item TextViews made so far (each once), for callers that restyle them. */
    public ArrayList<View> getTextViews() {
        return textViews;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // An index outside the list gives null, and the wheel then adds no view for that row.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // Inflating with the parent gives the layout its params; attachToRoot is false because the
        // wheel adds the view itself.
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        TextView text = getTextView(view);
        if (text != null) {
            CharSequence s = getItemText(index);
            text.setText(s == null ? "" : s);
            // The one-argument setTextSize takes the size in sp.
            text.setTextSize(index == currentIndex ? maxsize : minsize);
        }
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        TextView text = getTextView(view);
        if (text != null) {
            text.setText("");
        }
        return view;
    }

    private TextView getTextView(View view) {
        // An id of 0 means the root of the item layout must itself be the TextView; otherwise the
        // row is returned without text.
        View text = itemTextResourceId == 0 ? view : view.findViewById(itemTextResourceId);
        if (!(text instanceof TextView)) {
            return null;
        }
        // Recycled rows bring back the same TextView, so the contains check keeps each one listed
        // once.
        if (!textViews.contains(text)) {
            textViews.add(text);
        }
        return (TextView) text;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}

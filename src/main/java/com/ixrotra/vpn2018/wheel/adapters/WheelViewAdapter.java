/*
 * Declares what a wheel widget needs from its data: an item count, a view per index that may reuse
 * convertView, an empty-slot view, and observer registration.
 */
package com.ixrotra.vpn2018.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    View getEmptyItem(View convertView, ViewGroup parent);
}

package com.elbefen.imstarrtc.ui.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies item views to a wheel, plus a view for empty positions.
 */
public interface WheelViewAdapter {

	public int getItemsCount();

	/**
	 * convertView may be an old view to reuse; index runs from 0 to getItemsCount() - 1.
	 */
	public View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * Gets view for empty wheel item
	 * 
	 * @param convertView
	 *            the old view for reusing if possible or the new created view
	 * @param parent
	 *            the wheel
	 * @return the wheel item view
	 */
	public View getEmptyItem(View convertView, ViewGroup parent);

	public void registerDataSetObserver(DataSetObserver observer);

	public void unregisterDataSetObserver(DataSetObserver observer);
}

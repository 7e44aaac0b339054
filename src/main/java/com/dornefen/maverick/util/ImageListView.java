/*
 * Adapts a string array to simple_list_item_1 rows and puts an icon resource to the left of each
 * title.
 */
package com.dornefen.maverick.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List adapter showing an icon and a title per row; titles and icon resources pair by index.
 */
public class ImageListView extends ArrayAdapter<String> {
	private final Integer[] icons;

	public ImageListView(Context context, String[] titles, Integer[] iconResIds) {
		super(context, android.R.layout.simple_list_item_1, titles);
		icons = iconResIds;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of simple_list_item_1 is a TextView, so the parent's view can be cast and
		// reused.
		TextView tv = (TextView) super.getView(position, convertView, parent);
		// Rows past the end of the icon array get 0, which shows no icon.
		int icon = position < icons.length ? icons[position] : 0;
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		// Leaves an 8 dp gap between the icon and the text.
		tv.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
		return tv;
	}
}

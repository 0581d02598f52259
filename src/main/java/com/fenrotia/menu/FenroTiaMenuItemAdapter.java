/*
 * Feeds the navigation drawer's list one row per entry, in the order of the list it was given,
 * filling each row's icon and title from its entry.
 */
package com.fenrotia.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotia.R;

import java.util.ArrayList;

/**
 * Adapts the drawer's entries to rows of menu_list_item.
 */
public class FenroTiaMenuItemAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<FenroTiaMenuItem> items;

	/**
	 * Instantiates a new adapter.
	 *
	 * @param context the context
	 * @param items the drawer's entries, in their order
	 */
	public FenroTiaMenuItemAdapter(Context context, ArrayList<FenroTiaMenuItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position; no stable ids are kept.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused and only missing ones inflated; both icon and title are set on
		// every call, so a reused row never keeps a previous entry's values.
		if (convertView == null) {
			// Not attached, as the list adds the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.menu_list_item, parent, false);
		}
		FenroTiaMenuItem item = items.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		return convertView;
	}
}

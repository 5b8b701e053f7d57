/*
 * Maps each row's type to one of three layouts and lets only value rows be tapped. The view type
 * ties getView, isEnabled and the list's view recycling together, so all three must agree.
 */
package com.quasarel.messengerpal.signin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quasarel.messengerpal.R;

import java.util.ArrayList;

/**
 * Draws option rows: "desc" as text, "title" as a heading, "select" and "text" as title and value.
 */
public class OptionPlusTypeAdapter<T extends OptionPlusType> extends ArrayAdapter<T> {
	private ArrayList<T> items;

	public OptionPlusTypeAdapter(Context context, int textViewResourceId, ArrayList<T> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 to 2, so that recycled views come back
		// only to rows of the same layout.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		String type = items.get(position).type;
		// Any type other than desc or title, unknown ones included, is drawn as a value row.
		return "desc".equalsIgnoreCase(type) ? 0 : "title".equalsIgnoreCase(type) ? 1 : 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headings and descriptions cannot be tapped.
		return getItemViewType(position) == 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionPlusType item = items.get(position);
		int viewType = getItemViewType(position);
		View v = convertView;
		if (v == null) {
			// Indexed by view type, so this order must match getItemViewType.
			int[] layouts = { R.layout.setting_desc, R.layout.setting_title, R.layout.setting_text };
			v = LayoutInflater.from(getContext()).inflate(layouts[viewType], parent, false);
		}
		if (viewType == 0) {
			((TextView) v.findViewById(R.id.setting_text_desc)).setText(item.title);
		} else if (viewType == 1) {
			((TextView) v.findViewById(R.id.setting_title_title1)).setText(item.title);
		} else {
			((TextView) v.findViewById(R.id.setting_text_title1)).setText(item.title);
			((TextView) v.findViewById(R.id.setting_text_title2)).setText(item.valueName);
		}
		return v;
	}
}

/*
 * Builds a tab indicator in code: a fixed-size frame holds the icon, with a red count badge pinned
 * to its top-right, above a small title. setCount and setCountHidden toggle the badge.
 * changeSelect swaps the icon resource and darkens the title for the selected tab.
 */
package com.quasarel.messengerpal;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab indicator: icon, title and a count badge.
 */
public class MainTabIcon {
	public View view;
	private ImageView icon;
	private TextView title;
	private TextView count;

	public MainTabIcon(Context context) {
		// Sizes below are dp times density, truncated: at density 1.5 the 32 dp icon is 48 px and
		// 4 dp padding is 6 px.
		float dp = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(0, (int) (4 * dp), 0, (int) (4 * dp));
		layout.setBackgroundColor(Color.WHITE);

		FrameLayout frame = new FrameLayout(context);
		icon = new ImageView(context);
		frame.addView(icon, new FrameLayout.LayoutParams((int) (32 * dp), (int) (32 * dp), Gravity.CENTER));
		count = new TextView(context);
		count.setTextColor(Color.WHITE);
		count.setTextSize(10);
		count.setBackgroundColor(Color.RED);
		count.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
		// The badge starts hidden until setCount gets a non-zero value.
		count.setVisibility(View.GONE);
		frame.addView(count, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		layout.addView(frame, new LinearLayout.LayoutParams((int) (48 * dp), (int) (36 * dp)));

		title = new TextView(context);
		title.setTextSize(11);
		title.setTextColor(Color.GRAY);
		title.setGravity(Gravity.CENTER);
		layout.addView(title);
		view = layout;
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	/**
	 * Selected and normal icons are separate resources, so the caller passes the one that matches
	 * selected.
	 */
	public void changeSelect(boolean selected, int resId) {
		icon.setImageResource(resId);
		title.setTextColor(selected ? Color.BLACK : Color.GRAY);
	}

	public void setCount(String value) {
		// null, "" and "0" hide the badge. Any other text, such as "12", is shown as given.
		if (value == null || value.equals("0") || value.equals("")) {
			setCountHidden();
			return;
		}
		count.setText(value);
		count.setVisibility(View.VISIBLE);
	}

	public void setCountHidden() {
		count.setVisibility(View.GONE);
	}
}

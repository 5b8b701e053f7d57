/*
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: a banner that shows a plain
 * grey "Ad" box once an ad is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
	private String adUnitId = "";

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setVisibility(View.GONE);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		setText("Ad " + adUnitId);
		setHeight((int) (50 * getResources().getDisplayMetrics().density));
		setVisibility(View.VISIBLE);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		setVisibility(View.GONE);
	}
}

/*
 * Passes each display request to one DrawableManager; the context argument is not kept.
 */
package com.quasarel.messengerpal;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoader {
	private DrawableManager drawableManager = new DrawableManager();

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView) {
		drawableManager.fetchDrawableOnThread(url, imageView);
	}
}

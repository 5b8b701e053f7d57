/*
 * Starts one thread per request to download and decode a bitmap, then posts it to the main thread.
 * The view's tag records which request the view still wants.
 */
package com.quasarel.messengerpal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image off the main thread and shows it, if the view's tag still names that url.
 */
public class DrawableManager {
	public void fetchDrawableOnThread(final String url, final ImageView imageView) {
		// The tag is set before the thread starts, so a later call for another url on the same
		// view causes this result to be dropped.
		imageView.setTag(url);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					handler.post(new Runnable() {
						public void run() {
							if (bitmap != null && url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

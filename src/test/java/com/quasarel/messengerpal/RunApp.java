/*
 * Launches the app once and reports its first real screen. Launcher runs, the activity it starts
 * is built and set up, and the main looper gets time to apply background results. Then the view
 * tree is printed and drawn. print walks the tree depth first, showing non-empty text views and,
 * for pages loaded from the app's assets, the page text without markup.
 */
package com.quasarel.messengerpal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app the way its launcher icon does, under Robolectric as the Android host, against
 * the replacement server (started here unless it runs already): prints what the first screen
 * shows and writes its picture to target/screen.png. Not part of the test suite; the README names
 * the command.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	@Test
	public void start() throws Exception {
		try {
			// A BindException means the server's port is already taken, which is taken here as a
			// server that already runs, and the run goes on with it.
			StubServer.start();
		} catch (BindException e) {
			System.out.println("Using the replacement server that runs already");
		}
		Activity launcher = Robolectric.setupActivity(Launcher.class);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Twenty rounds of 100 ms, about two seconds in all, each draining the main looper so that
		// work posted from background threads is applied.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		print(root, "  ");

		// An exact 480 by 800 measure and layout give the tree a size before drawing. The native
		// graphics mode makes the draw produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target directory must exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}

	private void print(View view, String indent) throws Exception {
		// Returning here also skips every child of a hidden view.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println(indent + "[page " + url + "]");
			if (url != null && url.startsWith("file:///android_asset/")) {
				// The first 22 characters are the asset prefix, and any query or fragment is cut
				// off so only the asset file name remains.
				try (InputStream in = view.getContext().getAssets().open(url.substring(22).replaceAll("[?#].*", ""))) {
					String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					// Script and style blocks are removed first together with their contents, then
					// every other tag, and then each run of whitespace becomes one space.
					String text = html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
					System.out.println(indent + "  " + text);
				}
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}

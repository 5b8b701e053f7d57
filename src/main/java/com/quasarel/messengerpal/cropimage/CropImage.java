/*
 * Does all the image work once in onCreate and keeps only the scaled result in cropped, which is
 * shown for the user to confirm. save writes that bitmap and returns. Any failure while decoding
 * or cropping finishes the screen without setting a result, so the caller sees it as cancelled.
 */
package com.quasarel.messengerpal.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasarel.messengerpal.R;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the image at the intent's data Uri to aspectX:aspectY around its centre, scales it to
 * outputX x outputY and, once confirmed, writes it as outputFormat to the path in "output".
 */
public class CropImage extends Activity {
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			InputStream is = getContentResolver().openInputStream(intent.getData());
			Bitmap source = BitmapFactory.decodeStream(is);
			is.close();
			int aspectX = intent.getIntExtra("aspectX", 1), aspectY = intent.getIntExtra("aspectY", 1);
			// Takes the widest crop of the given aspect that fits. 800x600 at 1:1 gives width
			// min(800, 600) = 600, height 600, offset (100, 0). 600x800 at 4:3 gives 600 x 450,
			// offset (0, 175). Integer division drops remainders.
			int width = Math.min(source.getWidth(), source.getHeight() * aspectX / aspectY);
			int height = width * aspectY / aspectX;
			Bitmap part = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
			// outputX and outputY default to the crop's own size, so without them the size stays
			// the same.
			cropped = Bitmap.createScaledBitmap(part, intent.getIntExtra("outputX", width), intent.getIntExtra("outputY", height), true);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		ImageView preview = new ImageView(this);
		preview.setImageBitmap(cropped);
		preview.setAdjustViewBounds(true);
		Button cancel = new Button(this);
		cancel.setText(R.string.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button save = new Button(this);
		save.setText(R.string.btn_ok);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(buttons);
		setContentView(layout);
	}

	private void save() {
		Intent intent = getIntent();
		String format = intent.getStringExtra("outputFormat");
		try {
			FileOutputStream out = new FileOutputStream(intent.getStringExtra("output"));
			// outputFormat must name a CompressFormat constant such as "PNG", or valueOf throws
			// and nothing is saved. A missing format means JPEG. Quality 90 has no effect on PNG.
			cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), 90, out);
			out.close();
			// The result carries the input Uri, not the output path.
			setResult(RESULT_OK, new Intent().setData(intent.getData()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Finishes even after a failed write, with no result set.
		finish();
	}
}

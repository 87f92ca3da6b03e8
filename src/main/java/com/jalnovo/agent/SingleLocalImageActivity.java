package com.jalnovo.agent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a local picture full size: the drawable of extra "bitmap_drawable" when it is not 0
 * (SubmitOrderActivity), else the file at extra "bitmap_url" (EditUserInfo). A tap closes it.
 */
public class SingleLocalImageActivity extends Activity {
	private ImageView single_image;
	private String bitmap_url;
	private int bitmap_drawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_image);
		single_image = (ImageView) findViewById(R.id.single_image_view);
		// The caller must pass extras; without them, bundle is null.
		Bundle bundle = getIntent().getExtras();
		bitmap_url = bundle.getString("bitmap_url");
		// getInt gives 0 when the extra is missing, so a caller that passes only "bitmap_url" gets
		// the file branch.
		bitmap_drawable = bundle.getInt("bitmap_drawable");
		if (bitmap_drawable != 0) {
			single_image.setImageResource(bitmap_drawable);
		} else {
			// decodeFile returns null for an unreadable file, which leaves the view empty.
			Bitmap local_bitmap = BitmapFactory.decodeFile(bitmap_url);
			single_image.setImageBitmap(local_bitmap);
		}
		single_image.setOnClickListener(onclicklistener);
	}

	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.single_image_view:
				finish();
				break;
			}
		}
	};
}

package com.jalnovo.agent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows one announcement picture full size; ImageGirdviewAdapter hands the bitmap over in
 * shown_bitmap. A tap on the picture closes the screen.
 */
public class SingleImageActivity extends Activity {
	public static Bitmap shown_bitmap;
	private ImageView single_image;
	private Bitmap current_bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_image);
		single_image = (ImageView) findViewById(R.id.single_image_view);
		// Keeps the bitmap that was current when the screen opened. A null bitmap shows no
		// picture.
		current_bitmap = shown_bitmap;
		single_image.setImageBitmap(current_bitmap);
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

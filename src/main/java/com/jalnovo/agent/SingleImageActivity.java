package com.jalnovo.agent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows one announcement picture full size; ImageGirdviewAdapter passes the bitmap as extra
 * "bitmap". A tap on the picture closes the screen.
 */
public class SingleImageActivity extends Activity {
	private ImageView single_image;
	private Bitmap current_bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_image);
		single_image = (ImageView) findViewById(R.id.single_image_view);
		Bundle bundle = getIntent().getExtras();
		current_bitmap = (Bitmap) bundle.getParcelable("bitmap");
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

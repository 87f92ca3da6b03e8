/*
 * Shows a small chooser between camera and gallery and reports the choice to its caller through
 * the result code itself, 51 for camera or 52 for gallery, rather than through RESULT_OK and
 * extras. Cancel finishes without setting a result, so the caller receives Android's default
 * RESULT_CANCELED.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectImageDialog extends Activity {
	
	public static final int REQUEST_CODE_SELECT_CAMERA=51;
	public static final int REQUEST_CODE_SELECT_GALLERY=52;
	
	private Button btn_capture;
	private Button btn_gallery;
	private Button btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_image);
		btn_capture=(Button) findViewById(R.id.select_image_capture);
		btn_gallery=(Button) findViewById(R.id.select_image_local);
		btn_back=(Button) findViewById(R.id.select_image_cancel_btn);
		btn_capture.setOnClickListener(onclicklistener);
		btn_gallery.setOnClickListener(onclicklistener);
		btn_back.setOnClickListener(onclicklistener);
	}
	
	private View.OnClickListener onclicklistener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.select_image_cancel_btn:
				finish();
				break;
			case R.id.select_image_local:
				// The constant is passed as the result code, so the caller must compare resultCode
				// against these values.
				setResult(REQUEST_CODE_SELECT_GALLERY);
				finish();
				break;
			case R.id.select_image_capture:
				setResult(REQUEST_CODE_SELECT_CAMERA);
				finish();
				break;
			default:
				break;
			}
		}
	};
	
}

package com.jalnovo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The voucher rules, opened from the voucher list.
 */
public class VocherTextActivity extends Activity {
	private TextView text_title;
	private TextView text_content;
	private LinearLayout btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		text_title = (TextView) findViewById(R.id.text_screen_title);
		text_content = (TextView) findViewById(R.id.text_screen_content);
		text_title.setText(R.string.text_screen_vocher_title);
		text_content.setText(R.string.text_screen_vocher_content);
		btn_back = (LinearLayout) findViewById(R.id.btn_text_screen_back);
		btn_back.setOnClickListener(onclicklistener);
	}

	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_text_screen_back:
				finish();
				break;
			}
		}
	};
}

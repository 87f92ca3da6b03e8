package com.jalnovo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain text screen with a back button; each text screen gives its title and content.
 */
public abstract class TextScreenActivity extends Activity {
	private TextView text_title;
	private TextView text_content;
	private LinearLayout btn_back;
	private int title_id;
	private int content_id;

	/**
	 * Subclasses need a public no-argument constructor so the system can create them, and they
	 * pass their resource ids here.
	 */
	protected TextScreenActivity(int title_id, int content_id) {
		this.title_id = title_id;
		this.content_id = content_id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		text_title = (TextView) findViewById(R.id.text_screen_title);
		text_content = (TextView) findViewById(R.id.text_screen_content);
		// These are string resource ids, so setText looks up the text.
		text_title.setText(title_id);
		text_content.setText(content_id);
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

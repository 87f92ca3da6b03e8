/*
 * Shows a two-button prompt and reports the user's choice to the activity that started it for a
 * result. The confirm button returns RESULT_OK and the cancel button returns RESULT_CANCELED, each
 * with an empty Intent, and either one closes the screen.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AskLoginDialog extends Activity{
	private TextView content;
	private Button btn_confirm;
	private Button btn_cancel;
	private String comment_id = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ask_login_dialog);
		content = (TextView)this.findViewById(R.id.login_dialog_content);
		btn_confirm = (Button)this.findViewById(R.id.btn_login_dialog_confirm);
		btn_cancel = (Button)this.findViewById(R.id.btn_login_dialog_cancel);
		btn_confirm.setOnClickListener(onclicklistener);
		btn_cancel.setOnClickListener(onclicklistener);
	}
	/**
	 * One listener serves both buttons and tells them apart by view id. setResult has to run
	 * before finish so that the caller receives the code.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_login_dialog_confirm:
					{
						Intent intent = new Intent();
						AskLoginDialog.this.setResult(RESULT_OK,intent);
						AskLoginDialog.this.finish();
					}
					break;
				case R.id.btn_login_dialog_cancel:
					{
						Intent intent_cancel = new Intent();
						AskLoginDialog.this.setResult(RESULT_CANCELED,intent_cancel);
						AskLoginDialog.this.finish();
					}
					break;
			}

		}
	};
}

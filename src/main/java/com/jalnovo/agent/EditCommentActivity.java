/*
 * Takes a comment from the user and hands it back to the starting activity with RESULT_OK, along
 * with the reply_name and reply_mobile the screen was opened with.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class EditCommentActivity extends Activity {
	private RelativeLayout add_comment_rl;
	private EditText edit_comment;
	private Button btn_send;
	private String reply_name = "";
	private String reply_mobile = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_comment);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply extras with a non-null reply_name, because the extras are read
		// without a check and reply_name.equals is called below.
		reply_name = bundle.getString("reply_name");
		reply_mobile = bundle.getString("reply_mobile");

		add_comment_rl = (RelativeLayout) this.findViewById(R.id.add_comment_rl);
		edit_comment = (EditText) this.findViewById(R.id.add_comment_announce);
		btn_send = (Button) this.findViewById(R.id.btn_send_comment);
		
		// The literal text "null" marks a comment that replies to no one. Any other name becomes
		// part of the input hint.
		if(!reply_name.equals("null")){
			edit_comment.setHint("回复"+reply_name);
		}
		add_comment_rl.setOnClickListener(onclicklistener);
		btn_send.setOnClickListener(onclicklistener);
	}
	
	private View.OnClickListener onclicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.add_comment_rl:
					// Tapping the surrounding layout closes the screen without setResult, so the
					// caller gets the default RESULT_CANCELED.
					EditCommentActivity.this.finish();
					break;
				case R.id.btn_send_comment:{
						String current_comment_content = edit_comment.getText().toString().trim();
						// Input made only of whitespace is trimmed to empty and rejected with a
						// toast.
						if (current_comment_content.length() == 0) {
							Toast.makeText(EditCommentActivity.this, R.string.input_is_null,Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							intent.putExtra("comment_content", current_comment_content);
							intent.putExtra("reply_name", reply_name);
							intent.putExtra("reply_mobile", reply_mobile);
							EditCommentActivity.this.setResult(RESULT_OK,intent);
							EditCommentActivity.this.finish();
						}
					}
				break;
			}
		}
	};
	
}

/*
 * Confirms a comment deletion as a dialog-styled Activity. onCreate reads the "comment_id" extra
 * and wires both buttons to one listener. Confirm returns that id in the result intent with
 * RESULT_OK; cancel only finishes.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Asks before deleting one's own comment; confirming hands the "comment_id" it was given back to
 * AnnounceDetailActivity with RESULT_OK.
 */
public class DeleteCommentDialog extends Activity {
	private Button btn_confirm;
	private Button btn_cancel;
	private String comment_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_comment_dialog);
		Bundle bundle = getIntent().getExtras();
		// This is null when the extra is absent, and that null is what confirm returns.
		comment_id = bundle.getString("comment_id");
		btn_confirm = (Button) this.findViewById(R.id.btn_delete_comment_confirm);
		btn_cancel = (Button) this.findViewById(R.id.btn_delete_comment_cancel);
		btn_confirm.setOnClickListener(onclicklistener);
		btn_cancel.setOnClickListener(onclicklistener);
	}

	/**
	 * Built as a field initializer, so it exists before onCreate passes it to the buttons.
	 */
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_delete_comment_confirm:
				Intent intent = new Intent();
				intent.putExtra("comment_id", comment_id);
				DeleteCommentDialog.this.setResult(RESULT_OK, intent);
				DeleteCommentDialog.this.finish();
				break;
			case R.id.btn_delete_comment_cancel:
				// There is no setResult here, so the caller receives RESULT_CANCELED and no data.
				DeleteCommentDialog.this.finish();
				break;
			}
		}
	};
}

/*
 * Shows the voucher count and total passed in by SubmitOrderActivity, and on confirm returns the
 * same id list with RESULT_OK, which starts the order submission there; leaving without confirming
 * returns no OK result, so nothing is submitted.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 提交订单确认对话框
 */
public class SubmitOrderDialog extends Activity {
	private TextView info_text;
	private String comment_id = "";
	private Button btn_confirm;
	/**
	 * Held from the launching intent so confirm can return it unchanged.
	 */
	private String[] vocher_id_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_order_dialog);
		info_text = (TextView) findViewById(R.id.textview_order_dialog_vocher_amount);
		btn_confirm = (Button) findViewById(R.id.btn_order_dialog_confirm);
		btn_confirm.setOnClickListener(onclicklistener);
		Bundle b = getIntent().getExtras();
		// These keys must match the extras written by check_available_vocher.
		int total_vocher_num = b.getInt("total_vocher_num");
		int total_vocher_money = b.getInt("total_vocher_money");
		vocher_id_list = b.getStringArray("vocher_id_list");
		info_text.setText("现金券"+total_vocher_num+"张，共计奖励"+total_vocher_money+"元");
	}

	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_order_dialog_confirm:
				Intent intent = new Intent();
				// The key "vocher_id_list" is the one onActivityResult reads under
				// REQUEST_VOCHER_DETAIL_INFORMATION.
				intent.putExtra("vocher_id_list", vocher_id_list);
				setResult(RESULT_OK,intent);
				finish();
				break;
			default:
				break;
			}
		};
	};

}

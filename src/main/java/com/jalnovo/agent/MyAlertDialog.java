/*
 * Wraps an AlertDialog that the constructor shows at once and fills with the my_alert_dialog
 * layout. The setters then fill that layout's message and its two buttons.
 */
package com.jalnovo.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 两个按钮的提示框，创建即显示
 */
public class MyAlertDialog {
	private AlertDialog ad;
	private TextView message_view;
	private Button positive_button;
	private Button negative_button;

	public MyAlertDialog(Context context) {
		ad = new AlertDialog.Builder(context).create();
		ad.show();
		Window window = ad.getWindow();
		// The layout is set and its views are looked up only after show(), on the window of the
		// dialog already on screen.
		window.setContentView(R.layout.my_alert_dialog);
		message_view = (TextView) window.findViewById(R.id.my_alert_message);
		positive_button = (Button) window.findViewById(R.id.my_alert_positive);
		negative_button = (Button) window.findViewById(R.id.my_alert_negative);
	}

	public void setMessage(String message) {
		message_view.setText(message);
	}

	/**
	 * Only sets the listener; the dialog stays open unless the listener calls dismiss.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener) {
		positive_button.setText(text);
		positive_button.setOnClickListener(listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negative_button.setText(text);
		negative_button.setOnClickListener(listener);
	}

	public void dismiss() {
		ad.dismiss();
	}
}

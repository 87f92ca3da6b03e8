/*
 * Shows a single-button alert dialog whose title and body text are both the given string. Pressing
 * the confirm button passes the body's current text to the supplied listener and then closes the
 * dialog.
 */
package com.jalnovo.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MySingleButtonDialog extends AlertDialog {
	
	/**
	 * Receives the text read from the dialog body when the confirm button is pressed.
	 */
	public interface OnCustomDialogListener {
        public void back(String name);
    }
	TextView etName;
	private OnCustomDialogListener customDialogListener;
	private String name;

	public MySingleButtonDialog(Context context, String name, OnCustomDialogListener customDialogListener) {
		super(context);
		this.name = name;
		this.customDialogListener = customDialogListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alert_dialog_layout);
		setTitle(name);
		
		etName = (TextView) findViewById(R.id.alert_text);
		Button clickBtn = (Button) findViewById(R.id.alert_confirm);
		clickBtn.setOnClickListener(clickListener);
		etName.setText(name);
	}
	
	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The views are only found in onCreate, so this relies on the dialog having been
            // created before any click.
            customDialogListener.back(String.valueOf(etName.getText()));
            dismiss();
        }
	};
	

}

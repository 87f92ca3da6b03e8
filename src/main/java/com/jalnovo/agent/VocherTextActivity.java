package com.jalnovo.agent;

/**
 * The voucher rules, opened from the voucher list.
 */
public class VocherTextActivity extends TextScreenActivity {
	public VocherTextActivity() {
		super(R.string.text_screen_vocher_title, R.string.text_screen_vocher_content);
	}
}

package com.jalnovo.agent;

/**
 * The legal terms, opened from About us.
 */
public class LawTextActivity extends TextScreenActivity {
	public LawTextActivity() {
		// Passes this screen's title and content string resources to the shared layout.
		super(R.string.text_screen_law_title, R.string.text_screen_law_content);
	}
}

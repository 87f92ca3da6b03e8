package com.jalnovo.agent;

/**
 * Help for agents, opened from About us.
 */
public class HelpTextActivity extends TextScreenActivity {
	public HelpTextActivity() {
		// Passes this screen's title and content string resources to the shared layout.
		super(R.string.text_screen_help_title, R.string.text_screen_help_content);
	}
}

package com.jalnovo.agent;

/**
 * The agent rules, opened from the registration screen.
 */
public class HtaRuleTextActivity extends TextScreenActivity {
	public HtaRuleTextActivity() {
		// Passes this screen's title and content string resources to the shared layout.
		super(R.string.text_screen_hta_rule_title, R.string.text_screen_hta_rule_content);
	}
}

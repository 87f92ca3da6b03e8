package com.jalnovo.agent;

/**
 * How to reach the platform, with the hotline MainActivity dials.
 */
public class ContactUsActivity extends TextScreenActivity {
	/**
	 * Passes this screen's title and content string resources to the shared layout.
	 */
	public ContactUsActivity() {
		super(R.string.text_screen_contact_title, R.string.text_screen_contact_content);
	}
}

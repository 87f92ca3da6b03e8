// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

/** Logs the user in to one platform; its login screen answers with its request code. */
public abstract class UMSsoHandler {

	private final int request_code;

	protected UMSsoHandler(int request_code) {
		this.request_code = request_code;
	}

	public abstract SHARE_MEDIA getPlatform();

	public int getRequestCode() {
		return request_code;
	}

	/** Takes the login screen's result; with no platform behind it there is nothing to finish. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/** Makes this the app's handler for its platform. */
	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}
}

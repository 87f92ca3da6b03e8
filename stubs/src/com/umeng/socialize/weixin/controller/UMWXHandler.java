// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.weixin.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

/** WeChat's handler: for chats, or for the moments circle once setToCircle(true). */
public class UMWXHandler extends UMSsoHandler {

	private boolean to_circle;

	/** No WeChat app answers here, so app id and secret go unused. */
	public UMWXHandler(Activity activity, String app_id, String app_secret) {
		super(0);
	}

	public void setToCircle(boolean to_circle) {
		this.to_circle = to_circle;
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return to_circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}
}

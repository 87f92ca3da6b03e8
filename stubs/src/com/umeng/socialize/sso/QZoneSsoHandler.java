// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {

	/** No login screen answers through the activity here, so app id and key go unused. */
	public QZoneSsoHandler(Activity activity, String app_id, String app_key) {
		super(0);
	}

	@Override
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QZONE;
	}
}

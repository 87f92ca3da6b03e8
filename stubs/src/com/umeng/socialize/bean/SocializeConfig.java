// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.bean;

import java.util.HashMap;
import java.util.Map;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * The share settings: the platforms the panel offers and the login handler of each platform.
 * One for the whole app, as handlers add themselves to it (UMSsoHandler.addToSocialSDK).
 */
public class SocializeConfig {

	private static final SocializeConfig config = new SocializeConfig();

	private SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
	private final Map<SHARE_MEDIA, UMSsoHandler> sso_handlers = new HashMap<SHARE_MEDIA, UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = platforms.clone();
	}

	public SHARE_MEDIA[] getPlatforms() {
		return platforms.clone();
	}

	public void setSsoHandler(UMSsoHandler handler) {
		sso_handlers.put(handler.getPlatform(), handler);
	}

	/** The handler whose login screen answers with this request code, or null. */
	public UMSsoHandler getSsoHandler(int request_code) {
		for (UMSsoHandler handler : sso_handlers.values()) {
			if (handler.getRequestCode() == request_code) {
				return handler;
			}
		}
		return null;
	}
}

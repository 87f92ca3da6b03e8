// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/** One share service per descriptor, so every caller naming the same descriptor shares it. */
public class UMServiceFactory {

	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}
}

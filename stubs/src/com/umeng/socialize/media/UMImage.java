// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.media;

import android.content.Context;

/** An image to share, given by its address. */
public class UMImage {

	private final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}

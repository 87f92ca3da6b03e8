// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.controller;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;

/**
 * The share panel: keeps the content given for each platform and, when opened, lists the
 * configured platforms. Nothing leaves the device, as there is no share cloud.
 */
public class UMSocialService {

	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private List<SHARE_MEDIA> opened_platforms;

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/** Keeps the content for the platform it is meant for, replacing the one before. */
	public void setShareMedia(BaseShareContent content) {
		contents.put(content.getPlatform(), content);
	}

	/** Opens the panel over the activity, listing the configured platforms. */
	public void openShare(Activity activity, boolean arg) {
		SHARE_MEDIA[] platforms = getConfig().getPlatforms();
		opened_platforms = Arrays.asList(platforms);
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].toString();
		}
		// Picking a platform only closes this list, whereas the Umeng panel goes on to share to
		// it.
		new AlertDialog.Builder(activity).setTitle("分享到").setItems(names, null).show();
	}

	/** The content kept for each platform; for tests. */
	public Map<SHARE_MEDIA, BaseShareContent> getShareContents() {
		return contents;
	}

	/** The platforms the panel listed when last opened, null if never opened; for tests. */
	public List<SHARE_MEDIA> getOpenedPlatforms() {
		return opened_platforms;
	}
}

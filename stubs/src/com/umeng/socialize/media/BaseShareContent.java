// Plain stand-in for the outside share SDK, written from the app's callers; no share cloud behind it.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** What is shared to one platform: text, title, image and the address it links to. */
public abstract class BaseShareContent {

	private final SHARE_MEDIA platform;
	private String share_content;
	private String title;
	private String target_url;
	private UMImage image;

	protected BaseShareContent(SHARE_MEDIA platform) {
		this.platform = platform;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	public void setShareContent(String share_content) {
		this.share_content = share_content;
	}

	public String getShareContent() {
		return share_content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTargetUrl(String target_url) {
		this.target_url = target_url;
	}

	public String getTargetUrl() {
		return target_url;
	}

	/** The image is the only media shared here, so both setters set it. */
	public void setShareMedia(UMImage image) {
		this.image = image;
	}

	public void setShareImage(UMImage image) {
		this.image = image;
	}

	public UMImage getShareImage() {
		return image;
	}
}
